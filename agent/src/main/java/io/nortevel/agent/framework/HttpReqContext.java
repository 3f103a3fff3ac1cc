/*
 * Holds one servlet request and response pair behind untyped wrappers and lets hooks record and
 * read data for that request. Status codes, stored response headers and arbitrary properties live
 * as request attributes, so any context that wraps the same request sees them.
 * getGuessedStatusCode combines those attributes, the response state and the exception field into
 * one status code.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.event.ServletSpecVersion;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.collect.ArrayListMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;
import io.nortevel.agent.util.CaseInsensitiveMap;
import io.nortevel.ecosystem.framework.HttpReqContextInterface;

import java.io.nortevel.agent.framework.boot.StoredBodySupplier;
import java.util.Enumeration;
import java.util.Map;

public class HttpReqContext
        implements HttpReqContextInterface {
    private static final String STORED_RESPONSE_STATUS =
            "io.nortevel.http.response.status";
    private static final String NORTEVEL_RESPONSE_STATUS =
            "io.nortevel.http.response.nortevel.status";
    private static final String STORED_RESPONSE_HEADERS =
            "io.nortevel.http.response.headers";

    private static final String ERROR_STATUS_CODE_ATTR =
            "javax.servlet.error.status_code";

    private final UntypedHttpServletRequest request;
    private final UntypedHttpServletResponse response;
    /**
     * Set by outside code when the hooked method threw. When it is non-null and no earlier rule
     * decides, the guessed status is 500.
     */
    public Throwable exception;
    /**
     * Built on the first getRequestHeaderMap call and reused afterwards, so later header changes
     * are not reflected.
     */
    private Map<String, String> cachedHeaderMap;

    public HttpReqContext(UntypedHttpServletRequest request,
                          UntypedHttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Synchronized so that concurrent first calls build the map only once; each name keeps the
     * single value getHeader returns for it.
     */
    public synchronized Map<String, String> getRequestHeaderMap() {
        if (cachedHeaderMap != null) {
            return cachedHeaderMap;
        }
        cachedHeaderMap = new CaseInsensitiveMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String header = headerNames.nextElement();

            cachedHeaderMap.put(
                    header,
                    request.getHeader(header)
            );
        }
        return cachedHeaderMap;
    }

    /**
     * Checked in this order; the first non-null value wins.
     */
    private static final String[] ATTRIBUTES_TO_TRY = {
            "javax.servlet.forward.request_uri",
            "javax.servlet.async.request_uri",
            "javax.servlet.error.request_uri",
    };

    /**
     * Example: a request forwarded from /a to /b carries /a in the forward attribute, so this
     * returns /a rather than /b.
     */
    public String getOriginalRequestURI() {
        for (String attribute : ATTRIBUTES_TO_TRY) {
            String v = (String) request.getAttribute(attribute);
            if (v != null) {
                return v;
            }
        }
        return request.getRequestURI();
    }

    public UntypedHttpServletRequest getRequest() {
        return request;
    }

    public UntypedHttpServletResponse getResponse() {
        return response;
    }

    /**
     * The supplier is kept by this context's request wrapper.
     */
    public void setStoredBodySupplier(StoredBodySupplier supplier) {
        request.setStoredBodySupplier(supplier);
    }

    /**
     * The request body as the application read it so far, or null when it was not captured.
     */
    public String getStoredBody() {
        return request.getStoredBody();
    }

    public void storeResponseStatusCode(int status) {
        // kept as a request attribute
        request.setAttribute(
                STORED_RESPONSE_STATUS,
                status
        );
    }

    private Integer getStoredResponseStatusCode() {
        Object attribute = request.getAttribute(STORED_RESPONSE_STATUS);
        return (Integer) attribute;
    }


    public void setNortevelResponseStatusCode(int status) {
        // records the status code set by nortevel
        request.setAttribute(
                NORTEVEL_RESPONSE_STATUS,
                status
        );
    }

    private Integer getNortevelResponseStatusCode() {
        Object attribute = request.getAttribute(NORTEVEL_RESPONSE_STATUS);
        return (Integer) attribute;
    }


    /**
     * Precedence: a status set by nortevel, then a committed response's status, then the error
     * attribute, then 500 if the hookpoint threw, then the response status.
     */
    @Override
    public int getGuessedStatusCode() {
        // Example: an uncommitted response with status 200, no error attribute and a thrown
        // exception gives 500. If that response was already committed, the response status 200
        // wins instead.
        boolean hookpointExitedWithException =
                exception != null;

        Integer nortevelResponseStatus = getNortevelResponseStatusCode();
        if (nortevelResponseStatus != null) {
            return nortevelResponseStatus;
        }

        if (response.isCommitted()) {
            return getRequestResponseCode();
        }

        Integer errorStatusCode =
                (Integer) request.getAttribute(ERROR_STATUS_CODE_ATTR);
        if (errorStatusCode != null) {
            return errorStatusCode;
        }

        if (hookpointExitedWithException) {
            return 500;
        }

        return getRequestResponseCode();
    }

    private int getRequestResponseCode() {
        // Servlet responses before version 3 have no getStatus, so the code reads the status
        // stored by storeResponseStatusCode and uses 200 when none was stored.
        if (ServletSpecVersion.getMajor() < 3) {
            Integer storedResponseStatusCode = getStoredResponseStatusCode();
            return storedResponseStatusCode != null ? storedResponseStatusCode : 200;
        }

        return getResponse().getStatus();
    }

    /**
     * Appends a value and keeps earlier values for the same name.
     */
    public void addStoredResponseHeader(String name, String value) {
        getOrCreateHeadersMap().put(name, value);
    }

    /**
     * Creates and attaches an ArrayListMultimap on first use; an attribute of another type under
     * this key is replaced.
     */
    private Multimap<String, String> getOrCreateHeadersMap() {
        Object attribute = request.getAttribute(STORED_RESPONSE_HEADERS);
        Multimap<String, String> map;
        if (attribute instanceof Multimap) {
            map = (Multimap<String, String>) attribute;
        } else {
            map = ArrayListMultimap.create();
            request.setAttribute(
                    STORED_RESPONSE_HEADERS,
                    map
            );
        }
        return map;
    }

    /**
     * Replaces all values for the name. Example: add X=1, add X=2, then set X=3 leaves only X=3.
     */
    public void setStoredResponseHeader(String name, String value) {
        Multimap<String, String> map = getOrCreateHeadersMap();
        map.removeAll(name);
        map.put(name, value);
    }


    /**
     * Returns the live stored multimap when one exists, otherwise an empty immutable one, without
     * creating the attribute.
     */
    public Multimap<String, String> getStoredResponseHeaders() {
        Object attribute = request.getAttribute(STORED_RESPONSE_HEADERS);
        Multimap<String, String> result = ImmutableMultimap.of();
        if (attribute instanceof Multimap) {
            result = (Multimap<String, String>) attribute;
        }
        return result;
    }

    public void propPut(String key, Object value) {
        // The prop methods lock on the request wrapper so that their reads and writes do not
        // interleave.
        synchronized (request) {
            request.setAttribute(key, value);
        }
    }

    /**
     * Returns the earlier value, or null when this call stored the given value.
     */
    public Object propPutIfAbsent(String key, Object value) {
        Object prevValue;
        synchronized (request) {
            prevValue = request.getAttribute(key);
            if (prevValue == null) {
                request.setAttribute(key, value);
            }
        }
        return prevValue;
    }

    public Object propGet(String key) {
        Object attribute;
        synchronized (request) {
            attribute = request.getAttribute(key);
        }
        return attribute;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("request", request)
                .add("response", response)
                .add("exception", exception)
                .toString();
    }

    /**
     * Only the request and response count; exception and the cached header map are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpReqContext that = (HttpReqContext) o;
        return Objects.equal(request, that.request) &&
                Objects.equal(response, that.response);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(request, response);
    }
}
