package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.StoredBodyNotifier;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.logging.boot.BootLogger;

/**
 * Wraps the response that the application gets, and tells the listener when the application
 * starts writing the body, through getOutputStream() or getWriter(), and when the body ends: when
 * the application closes the stream or writer, else when the agent closes this wrapper at the end
 * of the request.
 * <p>
 * Injected into the loader of the servlet API by ServletByteBuddyAdviceSupportImpl, which calls
 * the one public constructor: it may use only the JDK, javax.servlet and the boot classes.
 */
public class BodyNotifyingHttpServletResponse extends HttpServletResponseWrapper
        implements Closeable {

    private final StoredBodyNotifier notifier;

    private ServletOutputStreamWrapper outputStream;
    private PrintWriterWrapper writer;

    public BodyNotifyingHttpServletResponse(HttpServletResponse response,
                                            BootLogger logger,
                                            StoredBodyListener listener) {
        super(response);
        this.notifier = new StoredBodyNotifier(listener, logger);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        ServletOutputStream delegate = super.getOutputStream();
        if (outputStream == null || outputStream.delegate != delegate) {
            outputStream = new ServletOutputStreamWrapper(delegate);
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        PrintWriter delegate = super.getWriter();
        if (writer == null || writer.delegate != delegate) {
            writer = new PrintWriterWrapper(delegate);
        }
        return writer;
    }

    /**
     * Ends the body, if it started; the response itself stays open.
     */
    @Override
    public void close() {
        notifier.end();
    }

    class ServletOutputStreamWrapper extends ServletOutputStream {
        final ServletOutputStream delegate;

        ServletOutputStreamWrapper(ServletOutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            notifier.start();
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            notifier.start();
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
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
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            delegate.setWriteListener(writeListener);
        }
    }

    /**
     * Every print, println and append of PrintWriter goes through these write methods, or
     * through println() for the line end.
     */
    class PrintWriterWrapper extends PrintWriter {
        final PrintWriter delegate;

        PrintWriterWrapper(PrintWriter delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        @Override
        public void write(int c) {
            notifier.start();
            super.write(c);
        }

        @Override
        public void write(char[] buf, int off, int len) {
            notifier.start();
            super.write(buf, off, len);
        }

        @Override
        public void write(String s, int off, int len) {
            notifier.start();
            super.write(s, off, len);
        }

        @Override
        public void println() {
            notifier.start();
            super.println();
        }

        @Override
        public void close() {
            try {
                super.close();
            } finally {
                notifier.end();
            }
        }
    }
}
