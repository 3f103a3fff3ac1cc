package io.nortevel.agent.logging;

import io.nortevel.agent.relocated.com.google.common.base.CharMatcher;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.io.Closeables;
import io.nortevel.agent.util.SystemInformation;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Must be thread-safe. Performance bottlenecks will stall the calling threads, so if you implement something heavy,
 * consider internal queuing.
 */
public interface LoggerBackend {
    /**
     * Arguments already formatted, stack traces (if any) appended.
     */
    void write(Level level, String loggerName, String message);

    /**
     * Discards every message.
     */
    final class NullBackend implements LoggerBackend {

        @Override
        public void write(Level level, String loggerName, String message) {
        }
    }

    final class Stderr implements LoggerBackend {

        private static final String ANSI_RESET = "\u001B[0m";
        private static final String ANSI_RED = "\u001B[1;31m";
        private static final String ANSI_YELLOW = "\u001B[1;33m";
        private static final String ANSI_CYAN = "\u001B[1;36m";

        // SimpleDateFormat is not thread-safe, so access to it is synchronized.
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        @Override
        public void write(Level level, String loggerName, String message) {
            String time;
            synchronized (this) {
                time = sdf.format(new Date());
            }
            // The logger name is padded to 45 columns. It can still be longer, because the simple
            // class name is never shortened.
            System.err.format("[%s] %s %-45s: %s%n",
                    time, colorLevel(level), getAbbreviatedName(loggerName, 41), message);
        }

        /**
         * Every branch yields five visible characters (INFO and WARN plus a space, ERROR, DEBUG),
         * so the name column lines up.
         */
        private static String colorLevel(Level level) {
            // skip escape chars for DEBUG level
            if (level == Level.INFO) {
                return ANSI_CYAN + level.name() + ' ' + ANSI_RESET;
            } else if (level == Level.WARN) {
                return ANSI_YELLOW + level.name() + ' ' + ANSI_RESET;
            } else if (level == Level.ERROR) {
                return ANSI_RED + level.name() + ANSI_RESET;
            } else {
                return String.format("%-5s", level.name()); // one extra char to align with 'INFO '
            }
        }

        /**
         * Abbreviates the specified string to specified maximum length.
         * <p>For example if the value to abbreviate is "com.foo.string.Someclass" and the maximum length permitted is
         * 11 characters, the value is abbreviated to "c.f.s.Someclass".</p>
         * <p>Only the package portions of the value is abbreviated so if the value provided is "MyVeryLongClass"
         * this method will not abbreviate the value and it will be returned as is.</p>
         *
         * @param className The string which needs to be abbreviated.
         * @param len The maximum length of the string after abbreviation.
         * @return The abbreviated string.
         */
        private static String getAbbreviatedName(String className, final int len) {
            // Packages are kept whole from right to left while space lasts. Once none is left,
            // they and all packages further left become one letter. Example:
            // "io.nortevel.agent.logging.Logger" with len 20 gives "i.s.a.logging.Logger". A part
            // that would leave exactly zero space is still shortened.
            if (len <= 0)
                throw new IllegalArgumentException("len must be > 0");
            if (className == null)
                return "";

            int availableSpace = len; // available spaces for the package name. may become negative
            int packageLevels = CharMatcher.is('.').countIn(className);
            String[] output = new String[packageLevels+1]; // plus one for the trailing simple class name

            int endIndex = className.length()-1;
            for (int level = packageLevels; level >= 0; level--) {
                // At level 0 no dot remains, so this is -1 and the part starts at index 0.
                int startIndex = className.lastIndexOf('.', endIndex);
                String part = className.substring(startIndex+1, endIndex+1);
                availableSpace -= part.length();
                if (level > 0)
                    availableSpace--; // always subtract the '.'

                if (level == packageLevels) { // always add simple class name, regardless how much space left
                    output[level] = part;
                } else if (availableSpace > 0) { // try to add package name, but may become negative
                    output[level] = part;
                } else {
                    output[level] = part.substring(0, 1); // shorten package name and all following
                }
                // Skips the dot so the next search ends on the previous part.
                endIndex = startIndex-1;
            }

            return Joiner.on('.').join(output);
        }
    }

    final class FileOutput implements LoggerBackend, Closeable {

        // SimpleDateFormat is not thread-safe, so access to it is synchronized.
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        private Writer w;

        public FileOutput(File file) throws FileNotFoundException {
            // Opens in append mode with UTF-8, so existing content is kept across restarts.
            w = new OutputStreamWriter(new FileOutputStream(file, true), Charsets.UTF_8);
        }

        @Override
        public void write(Level level, String loggerName, String message) {
            String time;
            // The lock guards only the shared date formatter, not the writer.
            synchronized (this) {
                time = sdf.format(new Date());
            }
            String line = String.format("[%s] [%d:%s] %s %s: %s%n",
                    time, SystemInformation.getPid(), Thread.currentThread().getName(), level.name(), loggerName, message);
            try {
                w.write(line);
                // Flushed on every line so entries reach the file without waiting for close.
                w.flush();
            } catch (IOException e) {
                // ignore write failures
            }
        }

        @Override
        public void close() throws IOException {
            // Passing true swallows an IOException from closing.
            Closeables.close(w, true);
            w = null; // garbage early
        }
    }
}
