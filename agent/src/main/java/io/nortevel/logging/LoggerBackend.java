package io.nortevel.logging;

import io.nortevel.agent.relocated.com.google.common.base.CharMatcher;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The backend for the logger. Most frequently performs the actual IO without
 * much of the formatting logic.
 */
public interface LoggerBackend {
    /**
     * Receives the finished message text. Backends only prepend time, level and logger name.
     */
    void write(Level level, String name, String message);

    /**
     * The backend that doesn't produce any IO.
     */
    final static class NullBackend implements LoggerBackend {

        @Override
        public void write(Level level, String name, String message) {
            // no-op
        }

    }

    /**
     * The backend that writes to System.err.
     */
    final static class Stderr implements LoggerBackend {
        /**
         * ANSI escape sequences; a console without ANSI support shows them as raw characters.
         */
        private static final String ANSI_RESET = "\u001B[0m";

        private static final String ANSI_RED = "\u001B[1;31m";
        private static final String ANSI_YELLOW = "\u001B[1;33m";
        private static final String ANSI_CYAN = "\u001B[1;36m";

        /**
         * SimpleDateFormat is not thread-safe, hence the synchronized block around format().
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        @Override
        public void write(Level level, String name, String message) {
            String time;
            synchronized (this) {
                time = sdf.format(new Date());
            }
            // %-45s only pads. The class part of the name is never shortened, so a long one widens
            // the column.
            System.err.format("[%s] %s %-45s: %s%n", time, colorLevel(level), getAbbreviatedName(name, 41), message);
        }

        /**
         * INFO and WARN get a trailing space so every level fills five characters, as %-5s does
         * for the rest. ERROR is already five.
         */
        private static String colorLevel(Level level) {
            if (level == Level.INFO) {
                return new StringBuilder()
                        .append(ANSI_CYAN)
                        .append(level.name())
                        .append(' ')
                        .append(ANSI_RESET)
                        .toString();
            } else if (level == Level.WARN) {
                return new StringBuilder()
                        .append(ANSI_YELLOW)
                        .append(level.name())
                        .append(' ')
                        .append(ANSI_RESET)
                        .toString();
            } else if (level == Level.ERROR) {
                return ANSI_RED + level.name() + ANSI_RESET;
            }

            return String.format("%-5s", level.name());
        }

        /**
         * Reduces java class name length for better visualization
         * - from com.nortevel.security.NortevelSecurityEngine
         * - to   c.s.security.NortevelSecurityEngine
         *
         * @param className Class name
         * @param len maximal length
         * @return abbreviated class name
         */
        private static String getAbbreviatedName(String className, int len) {
            if (len <= 0) {
                throw new IllegalArgumentException("len must be > 0");
            }

            if (className == null) {
                return "";
            }

            // Walks the parts from the class name leftwards, charging each part plus its dot
            // against the budget. Once the budget reaches zero, every remaining package is cut to
            // its initial, because the full length is still charged. E.g.
            // com.nortevel.security.NortevelSecurityEngine with len 35 gives 35-21=14, then 14-9=5
            // keeps "security", then 5-7<0 gives "s" and "c": c.s.security.NortevelSecurityEngine.
            int availableSpace = len;
            int packageLevels = CharMatcher.is('.').countIn(className);
            String[] output = new String[packageLevels + 1];
            int endIndex = className.length() - 1;
            for (int level = packageLevels; level >= 0; level--) {
                int startIndex = className.lastIndexOf('.', endIndex);
                String part = className.substring(startIndex + 1, endIndex + 1);
                availableSpace -= part.length();
                if (level > 0) {
                    availableSpace--;
                }

                // The class name itself is always kept whole, even when it alone exceeds len.
                if (level == packageLevels) {
                    output[level] = part;   // write class name
                } else if (availableSpace > 0) {
                    output[level] = part;   // write package with full name
                } else {
                    output[level] = part.substring(0, 1);   // write initial letter ...
                }

                endIndex = startIndex - 1;
            }

            return Joiner.on('.').join(output);
        }
    }

    /**
     * The backend to write to the disk. The primary choice to dump long logs.
     */
    final static class FileOutput implements LoggerBackend, Closeable {
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        private Writer w; // we might want to decide later where we want to close this (or when we roll files)

        public FileOutput(File file) throws IOException {
            // The parent folder must exist before FileOutputStream can create the file.
            Util.createFolderIfRequired(file.getParentFile());
            // we always append
            w = new OutputStreamWriter(new FileOutputStream(file, true), Charsets.UTF_8);
        }

        @Override
        public void write(Level level, String name, String message) {
            String time;
            synchronized (this) {
                time = sdf.format(new Date());
            }
            // Pid and thread name let lines from several processes or threads appending to one
            // file be told apart.
            String line = String.format("[%s] [%d:%s] %s %s: %s%n", time, Util.getPid(), Thread.currentThread().getName(), level.name(), name, message);
            try {
                w.write(line);
                // Flushing per line keeps already written lines when the process dies. Write
                // errors are dropped so logging never throws into the caller.
                w.flush(); // this is pretty expensive, especially with debug messages
            } catch (IOException ignored) { // doesn't really matter at this point
            }
        }

        @Override
        public void close() throws IOException {
            // With true, an IOException from close is logged and swallowed rather than thrown.
            Closeables.close(w, true);
            w = null;
        }
    }

}
