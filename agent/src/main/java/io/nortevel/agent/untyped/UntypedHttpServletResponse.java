/*
 * Wraps a servlet response object without compiling against the servlet API, forwarding each call
 * by name through UntypedReference's cached reflective lookup on the HttpServletResponse type.
 * Getters read named bean properties; methods are found by name plus one of the shared
 * parameter-type arrays. Checked failures come back wrapped in UndeclaredThrowableException, and
 * the stream, writer and flush methods unwrap an IOException cause so callers see their declared
 * IOException.
 */
package io.nortevel.agent.untyped;

import io.nortevel.ecosystem.untyped.UntypedHttpServletResponseInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;

/**
 * Untyped wrapper of a javax.servlet.http.HttpServletResponse.
 */
public class UntypedHttpServletResponse extends UntypedReference
        implements UntypedHttpServletResponseInterface {
    /**
     * Arrays select the overload; int.class, not Integer.class, is needed to find setStatus(int).
     */
    private static final Class<?>[] PARAM_TYPES_EMPTY = new Class[] { };
    private static final Class<?>[] PARAM_TYPES_STRING = new Class[] { String.class };
    private static final Class<?>[] PARAM_TYPES_STRING_STRING = new Class[] { String.class,
                                                                              String.class };
    private static final Class<?>[] PARAM_TYPES_INT = new Class[] { int.class };

    public UntypedHttpServletResponse(Object object) {
        // The class name is resolved through the response object's own loader; an unloadable name
        // or a non-instance throws IllegalArgumentException.
        super(object, "javax.servlet.http.HttpServletResponse");
    }

    public UntypedHttpServletResponse(Object object, Class<?> httpServletResponseClass) {
        super(object, httpServletResponseClass);
    }

    @Override
    public void addHeader(String headerName, String value) {
        invokeMethod("addHeader", PARAM_TYPES_STRING_STRING, headerName, value);
    }

    public boolean isCommitted() {
        return getProperty("committed", Boolean.class);
    }

    public void resetBuffer() {
        invokeMethod("resetBuffer", PARAM_TYPES_EMPTY);
    }

    public void setStatus(int statusCode) {
        invokeMethod("setStatus", PARAM_TYPES_INT, statusCode);
    }

    public int getStatus() {
        return getProperty("status", Integer.class);
    }

    /**
     * Replaces any existing values of the header, unlike addHeader.
     */
    public void setHeader(String location, String redirectionUrl) {
        invokeMethod("setHeader", PARAM_TYPES_STRING_STRING, location, redirectionUrl);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return getProperty("headerNames", Collection.class);
    }

    @Override
    public Collection<String> getHeaders(String header) {
        return (Collection<String>) invokeMethod("getHeaders", PARAM_TYPES_STRING,
                header);
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            // handleException turns a checked failure into UndeclaredThrowableException, caught
            // here to recover it.
            return getProperty("outputStream", OutputStream.class);
        } catch (UndeclaredThrowableException ute) {
            throwsIOException(ute);
            // Never reached, since throwsIOException always throws, but Java requires a return on
            // this path.
            return null;
        }
    }

    public PrintWriter getWriter() throws IOException {
        try {
            return getProperty("writer", PrintWriter.class);
        } catch (UndeclaredThrowableException ute) {
            throwsIOException(ute);
            return null;
        }
    }

    public void flushBuffer() throws IOException {
        try {
            invokeMethod("flushBuffer", PARAM_TYPES_EMPTY);
        } catch (UndeclaredThrowableException ute) {
            throwsIOException(ute);
        }
    }

    public String getContentType() {
        return getProperty("contentType", String.class);
    }

    private void throwsIOException(RuntimeException e) throws IOException {
        // Only an IOException cause is unwrapped; any other runtime exception is rethrown
        // unchanged.
        if (e instanceof UndeclaredThrowableException && e.getCause() instanceof IOException) {
            throw (IOException)e.getCause();
        } else {
            throw e;
        }
    }
}
