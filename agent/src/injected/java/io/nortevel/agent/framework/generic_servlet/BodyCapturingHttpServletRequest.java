package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.StoredBodyNotifier;
import io.nortevel.agent.framework.StoredByteBody;
import io.nortevel.agent.framework.StoredCharBody;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.framework.boot.StoredBodySupplier;
import java.io.nortevel.agent.logging.boot.BootLogger;
import java.nio.charset.Charset;

/**
 * Wraps the request that the application gets, and keeps a copy of the body as the application
 * reads it, through getInputStream() or getReader(), up to {@link #MAX_STORED_BODY} bytes or
 * characters. The listener is told when the application starts reading the body and when it
 * reaches its end (or closes it).
 * <p>
 * Injected into the loader of the servlet API by ServletByteBuddyAdviceSupportImpl, which calls
 * the one public constructor: it may use only the JDK, javax.servlet, the boot classes and the
 * other injected classes.
 */
public class BodyCapturingHttpServletRequest extends HttpServletRequestWrapper
        implements StoredBodySupplier {

    static final int MAX_STORED_BODY = 64 * 1024;

    /**
     * For a body read as bytes, when the request names no valid character encoding.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private final BootLogger logger;
    private final StoredBodyNotifier notifier;

    private StoredByteBody byteBody;
    private StoredCharBody charBody;
    private ServletInputStreamWrapper inputStream;
    private BufferedReaderWrapper reader;

    public BodyCapturingHttpServletRequest(HttpServletRequest request,
                                           BootLogger logger,
                                           StoredBodyListener listener) {
        super(request);
        this.logger = logger;
        this.notifier = new StoredBodyNotifier(listener, logger);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        ServletInputStream delegate = super.getInputStream();
        if (inputStream == null || inputStream.delegate != delegate) {
            if (byteBody == null) {
                byteBody = new StoredByteBody(MAX_STORED_BODY);
            }
            inputStream = new ServletInputStreamWrapper(delegate);
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        BufferedReader delegate = super.getReader();
        if (reader == null || reader.delegate != delegate) {
            if (charBody == null) {
                charBody = new StoredCharBody(MAX_STORED_BODY);
            }
            reader = new BufferedReaderWrapper(delegate);
        }
        return reader;
    }

    /**
     * The body read so far, or null if the application has not asked for it. Bytes are decoded
     * with the request's character encoding, else as UTF-8.
     */
    @Override
    public String getStoredBody() {
        if (charBody != null) {
            return charBody.toString();
        }
        if (byteBody != null) {
            return byteBody.toString(byteBodyCharset());
        }
        return null;
    }

    private Charset byteBodyCharset() {
        String encoding = getCharacterEncoding();
        if (encoding != null) {
            try {
                return Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                logger.log("DEBUG", e, "Unknown request encoding %s", encoding);
            }
        }
        return DEFAULT_CHARSET;
    }

    /**
     * Copies what is read into the stored byte body.
     */
    class ServletInputStreamWrapper extends ServletInputStream {
        final ServletInputStream delegate;
        private int markedLength;

        ServletInputStreamWrapper(ServletInputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            notifier.start();
            int b = delegate.read();
            if (b == -1) {
                notifier.end();
            } else {
                byteBody.write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            notifier.start();
            int n = delegate.read(b, off, len);
            if (n == -1) {
                notifier.end();
            } else {
                byteBody.write(b, off, n);
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public void close() throws IOException {
            try {
                delegate.close();
            } finally {
                notifier.end();
            }
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override
        public synchronized void mark(int readLimit) {
            delegate.mark(readLimit);
            markedLength = byteBody.length();
        }

        @Override
        public synchronized void reset() throws IOException {
            delegate.reset();
            byteBody.truncate(markedLength);
        }

        /**
         * With non-blocking reads the application may stop at isFinished() instead of reading
         * the end of the stream.
         */
        @Override
        public boolean isFinished() {
            boolean finished = delegate.isFinished();
            if (finished) {
                notifier.end();
            }
            return finished;
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            delegate.setReadListener(readListener);
        }
    }

    /**
     * Copies what is read into the stored char body. Every read goes to the delegate: the buffer
     * of this BufferedReader is not used.
     */
    class BufferedReaderWrapper extends BufferedReader {
        final BufferedReader delegate;
        private int markedLength;

        BufferedReaderWrapper(BufferedReader delegate) {
            super(delegate, 1);
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            notifier.start();
            int c = delegate.read();
            if (c == -1) {
                notifier.end();
            } else {
                charBody.write(c);
            }
            return c;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            notifier.start();
            int n = delegate.read(cbuf, off, len);
            if (n == -1) {
                notifier.end();
            } else {
                charBody.write(cbuf, off, n);
            }
            return n;
        }

        /**
         * The line end that readLine drops is stored as '\n'.
         */
        @Override
        public String readLine() throws IOException {
            notifier.start();
            String line = delegate.readLine();
            if (line == null) {
                notifier.end();
            } else {
                charBody.writeLine(line);
            }
            return line;
        }

        /**
         * Skipped characters are not stored.
         */
        @Override
        public long skip(long n) throws IOException {
            notifier.start();
            return delegate.skip(n);
        }

        @Override
        public boolean ready() throws IOException {
            return delegate.ready();
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override
        public void mark(int readAheadLimit) throws IOException {
            delegate.mark(readAheadLimit);
            markedLength = charBody.length();
        }

        @Override
        public void reset() throws IOException {
            delegate.reset();
            charBody.truncate(markedLength);
        }

        @Override
        public void close() throws IOException {
            try {
                delegate.close();
            } finally {
                notifier.end();
            }
        }
    }
}
