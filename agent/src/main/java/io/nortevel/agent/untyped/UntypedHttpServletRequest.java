/*
 * Adapts a servlet request object, reached only by reflection, to the agent's request interface.
 * Simple getters read bean properties or call methods by name through the inherited helpers, while
 * derived values such as URI encoding and client address come from helper objects kept in an
 * application-data map stored as a request attribute. The stored request body comes from a
 * separately registered supplier, so it stays null until one is set.
 */
package io.nortevel.agent.untyped;

import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.http.ClientIpDiscovery;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.untyped.UntypedHttpServletRequestInterface;

import java.io.nortevel.agent.framework.boot.StoredBodySupplier;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class UntypedHttpServletRequest extends UntypedReference
                                        implements UntypedHttpServletRequestInterface, StoredBodySupplier {

    /**
     * Request attribute holding the application-data map that setApplicationData writes and the
     * getters read.
     */
    private static final String APPLICATION_DATA_REQ_ATTR = "io.nortevel.agent.application_data";
    /**
     * Shared parameter-type arrays that select the overload for invokeMethod.
     */
    private static final Class<?>[] PARAM_TYPES_STRING = new Class<?>[] { String.class };
    private static final Class<?>[] PARAM_TYPES_SET_ATTRIBUTE = new Class<?>[] { String.class, Object.class };

    private final AtomicReference<StoredBodySupplier> storedBodySupplierRef = new AtomicReference<>();

    @Deprecated
    public UntypedHttpServletRequest() {
        super(new Object());
    }

    public UntypedHttpServletRequest(Object object) {
        super(object, "javax.servlet.http.HttpServletRequest");
    }
    
    public UntypedHttpServletRequest(Object object, Class<?> httpServletRequestClass) {
        super(object, httpServletRequestClass);
    }

    @Override
    public String getHeader(String name) {
        return (String) invokeMethod("getHeader", PARAM_TYPES_STRING, name);
    }

    @Override
    public boolean isSecure() {
        // The Boolean result is unboxed, so a null property throws NullPointerException; the int
        // getters below behave the same.
        return getProperty("secure", Boolean.class);
    }

    @Override
    public String getMethod() {
        return getProperty("method", String.class);
    }

    @Override
    public int getLocalPort() {
        return (int)getProperty("localPort", Integer.class);
    }

    @Override
    public int getRemotePort() {
        return (int)getProperty("remotePort", Integer.class);
    }

    @Override
    public String getRequestURI() {
        return getProperty("requestURI", String.class);
    }

    @Override
    public Charset getURIEncoding() {
      // Needs a resolver stored under "uriEncodingResolver" in the application data; without it
      // the lookup returns null and this call throws NullPointerException.
      return getURIEncodingResolver().getCharsetFor(this);
    }

    @Override
    public String getQueryString() {
        return getProperty("queryString", String.class);
    }

    @Override
    public String getPathInfo() {
        return getProperty("pathInfo", String.class);
    }

    @Override
    public String getServletPath() {
        return getProperty("servletPath", String.class);
    }

    @Override
    public String getServerName() {
        return getProperty("serverName", String.class);
    }

    @Override
    public String getLocalAddr() {
        return getProperty("localAddr", String.class);
    }

    @Override
    public String getRemoteAddr() {
        return getProperty("remoteAddr", String.class);
    }

    @Override
    public String getUserAgent() {
        return getHeader("User-Agent");
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return (Enumeration<String>) getProperty("headerNames", Enumeration.class);
    }

  @Override
  public Enumeration<String> getHeaders(String header) {
    return (Enumeration<String>) invokeMethod("getHeaders",
        PARAM_TYPES_STRING, header);
  }

    @Override
    public Map<String, String[]> getParameterMap() {
        return (Map<String, String[]>) getProperty("parameterMap", Map.class);
    }

    @Override
    public Object getAttribute(String attributeName) {
      return invokeMethod("getAttribute",
          PARAM_TYPES_STRING, attributeName);
    }

    @Override
    public void setAttribute(String attributeName, Object value) {
      invokeMethod("setAttribute",
          PARAM_TYPES_SET_ATTRIBUTE, attributeName, value);
    }

    @Override
    public void removeAttribute(String attributeName) {
      invokeMethod("removeAttribute",
          PARAM_TYPES_STRING, attributeName);
    }

    public List<UntypedCookie> getCookies() {
        // The array is read through java.lang.reflect.Array because its element type is not known
        // here.
        Object cookies = getProperty("cookies");
        // No cookies yields an empty list rather than null, and null elements are skipped.
        if (cookies == null) {
            return ImmutableList.of();
        }

        int length = Array.getLength(cookies);
        ImmutableList.Builder<UntypedCookie> builder = ImmutableList.builder();
        for (int i = 0; i < length; i++) {
            Object cookie = Array.get(cookies, i);
            if (cookie != null) {
                builder.add(new UntypedCookie(cookie));
            }
        }

        return builder.build();
    }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getApplicationData(String key, Class<T> valueType) {
    // A null key or type fails with IllegalArgumentException.
    Preconditions.checkArgument(key != null);
    Preconditions.checkArgument(valueType != null);

    Object map = getAttribute(APPLICATION_DATA_REQ_ATTR);
    // An absent attribute or one that is not a Map yields null; a stored value of the wrong type
    // makes cast throw ClassCastException, and a missing key returns null.
    if (map instanceof Map) {

      Object value = ((Map<?,?>) map).get(key);
      return valueType.cast(value);

    }
    return null;
  }

  @Override
  public boolean hasApplicationData() {
    // True for any non-null attribute, even one that is not a Map.
    return getAttribute(APPLICATION_DATA_REQ_ATTR) != null;
  }

  private ServletFramework.URIEncodingResolver getURIEncodingResolver() {
    return getApplicationData("uriEncodingResolver", ServletFramework.URIEncodingResolver.class);
  }

  @Override
  public void setApplicationData(Map<String, ?> map) {
    Preconditions.checkArgument(map != null);
    setAttribute(APPLICATION_DATA_REQ_ATTR, map);
  }

  @Override
  public InetAddress getInetAddress() {
      // Requires a strategy under "ipDiscoveryStrategy"; if none was stored, the call on the null
      // strategy throws NullPointerException.
      ClientIpDiscovery.DiscoveryStrategy discoveryStrategy =
          getApplicationData("ipDiscoveryStrategy", ClientIpDiscovery.DiscoveryStrategy.class);
      return discoveryStrategy.discoverFrom(this);
  }

  @Override
  public String getIP() {
    InetAddress addr = getInetAddress();
    if (addr == null) {
      return null;
    }
    // Gives the textual form, e.g. IPv6 in compressed notation, without a host name lookup.
    return InetAddresses.toAddrString(addr);
  }

  @Override
  public TracingId getTracingId() {
    String tracingHeader = getHeader("X-Nortevel-Tracing-Identifier");
    // An empty header is treated as absent, so both give null.
    if (tracingHeader != null && !tracingHeader.isEmpty()) {
      return TracingId.valueOf(tracingHeader);
    }
    return null;
  }

  /**
   * Copies every header except Cookie, matched without regard to case, into a map keyed by
   * lower-cased name with getHeader's value; names differing only in case collapse into one key,
   * e.g. "User-Agent" becomes "user-agent".
   */
  public Map<String, String> getHeadersNoCookies() {
    Map<String, String> headers = new HashMap<String, String>();
    for(Enumeration<String> en = getHeaderNames(); en.hasMoreElements();) {
      String header = en.nextElement();
      if (!"Cookie".equalsIgnoreCase(header)) {
        headers.put(header.toLowerCase(), getHeader(header));
      }
    }
    return headers;
  }

  public String getUnparsedUri() {
    String uri = getRequestURI();
    String query = getQueryString();
    StringBuilder sb = new StringBuilder();
    sb.append(uri);
    // The query is appended only when non-empty: "/a" with "x=1" gives "/a?x=1", with "" gives
    // "/a".
    if (query != null && !query.isEmpty()) {
      sb.append('?').append(query);
    }
    return sb.toString();
  }

  public void setStoredBodySupplier(StoredBodySupplier supplier) {
    // Replaces any earlier supplier; the atomic reference makes the new supplier visible to
    // getStoredBody on other threads.
    storedBodySupplierRef.set(supplier);
  }

  @Override
  public String getStoredBody() {
    StoredBodySupplier storedBodySupplier = storedBodySupplierRef.get();
    // No supplier registered yet means no stored body.
    if (storedBodySupplier == null) {
      return null;
    }
    return storedBodySupplier.getStoredBody();
  }
}
