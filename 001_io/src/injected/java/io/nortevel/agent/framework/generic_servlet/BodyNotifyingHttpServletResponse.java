package io.nortevel.agent.framework.generic_servlet;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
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

    private final BootLogger logger;
    private final StoredBodyListener listener;

    private ServletOutputStreamWrapper outputStream;
    private PrintWriterWrapper writer;
    private boolean bodyStarted;
    private boolean bodyEnded;

    public BodyNotifyingHttpServletResponse(HttpServletResponse response,
                                            BootLogger logger,
                                            StoredBodyListener listener) {
        super(response);
        this.logger = logger;
        this.listener = listener;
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
        bodyEnd();
    }

    private void bodyStart() {
        if (!bodyStarted) {
            bodyStarted = true;
            notifyListener(true);
        }
    }

    /**
     * Only a started body ends.
     */
    private void bodyEnd() {
        if (bodyStarted && !bodyEnded) {
            bodyEnded = true;
            notifyListener(false);
        }
    }

    /**
     * A block raised by a rule goes on to the application (and up to the servlet advice); other
     * failures of the listener are logged.
     */
    private void notifyListener(boolean start) {
        try {
            if (start) {
                listener.onBodyStart();
            } else {
                listener.onBodyEnd();
            }
        } catch (BlockedByNortevelAdviceException e) {
            throw e;
        } catch (RuntimeException e) {
            logger.log("WARN", e, "Failure notifying the body listener");
        }
    }

    class ServletOutputStreamWrapper extends ServletOutputStream {
        final ServletOutputStream delegate;

        ServletOutputStreamWrapper(ServletOutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            bodyStart();
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            bodyStart();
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
                bodyEnd();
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
            bodyStart();
            super.write(c);
        }

        @Override
        public void write(char[] buf, int off, int len) {
            bodyStart();
            super.write(buf, off, len);
        }

        @Override
        public void write(String s, int off, int len) {
            bodyStart();
            super.write(s, off, len);
        }

        @Override
        public void println() {
            bodyStart();
            super.println();
        }

        @Override
        public void close() {
            try {
                super.close();
            } finally {
                bodyEnd();
            }
        }
    }
}
