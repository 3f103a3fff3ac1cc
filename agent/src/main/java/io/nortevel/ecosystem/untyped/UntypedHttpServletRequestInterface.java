/*
 * Declares what a wrapper over an untyped servlet request exposes: header, URI, address and
 * parameter reads, attribute reads and writes, application data, and a tracing id. It offers both
 * raw values, such as getRemoteAddr, and separate ones, such as getIP and getInetAddress; the
 * interface sets no relation between them.
 */
package io.nortevel.ecosystem.untyped;

import io.nortevel.ecosystem.tracing.TracingId;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Map;

/**
 * Interface that allows access to the properties of an untyped request
 */
public interface UntypedHttpServletRequestInterface {
    String getHeader(String s);

    boolean isSecure();

    String getMethod();

    int getLocalPort();

    int getRemotePort();

    String getRequestURI();

    Charset getURIEncoding();

    String getQueryString();

    String getPathInfo();

    String getServletPath();

    String getServerName();

    String getLocalAddr();

    String getRemoteAddr();

    String getUserAgent();

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String name);

    Map<String, String[]> getParameterMap();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    <T> T getApplicationData(String name, Class<T> clazz);

    boolean hasApplicationData();

    void setApplicationData(Map<String, ?> ctx);

    InetAddress getInetAddress();

    String getIP();

    TracingId getTracingId();
}
