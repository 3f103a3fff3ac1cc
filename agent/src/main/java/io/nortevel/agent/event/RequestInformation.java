/*
 * Snapshots the reportable parts of a servlet request: request line and connection details, a
 * filtered list of headers, and form, framework and query parameters. All values are read once, in
 * the constructor. A null request yields null fields and an empty header list. getParameters
 * groups the three parameter maps under form, other and query, with single-value query parameters
 * unwrapped to plain values.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.json.JsonScrubbed;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.Collections2;
import io.nortevel.agent.relocated.com.google.common.collect.ForwardingMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.util.GuavaMaps;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RequestInformation {
    /**
     * Lower-case names; request header names are lower-cased before lookup, so matching ignores
     * case.
     */
    private static final Set<String> RELEVANT_HEADERS =
            ImmutableSet.of("x-client-ip",
                    "x-real-ip",
                    "x-forwarded",
                    "x-cluster-client-ip",
                    "forwarded-for",
                    "via",
                    "user-agent",
                    "content-type",
                    "content-length",
                    "x-requested-with",
                    "host",
                    "x-forwarded-for",
                    "client-ip",
                    "forwarded");

    public final String scheme;
    public final String verb;
    public final String path;
    public final String host;
    /**
     * Boxed so that the null-request case can hold null instead of a zero port.
     */
    public final Integer port;
    public final String remoteIp;
    public final Integer remotePort;
    public final String userAgent;
    public final String requestId;
    public final String referer;
    @JsonScrubbed(saveOriginalValues = true)
    public final List<List<String>> headers;
    private final Map<String, String[]> formParameters;
    private final Map<String, Collection<String>> otherParameters;
    private final Map<String, Collection<String>> queryParameters;

    public RequestInformation(UntypedHttpServletRequest req) {
        this(req, false);
    }

    public RequestInformation(UntypedHttpServletRequest req, boolean suppressBody) {
        this.headers = calculateHeaders(req);
        if (req != null) {
            // The parameter map is copied only when RequestUtils reports the parameters as already
            // read and suppressBody is false; otherwise an empty map is kept.
            this.formParameters = suppressBody || !RequestUtils.haveParamsBeenRead(req) ?
                    Collections.<String, String[]>emptyMap() :
                    GuavaMaps.immutableCopyOf(req.getParameterMap());
            this.otherParameters = RequestUtils.getWebFrameworkParameters(req).asMap();
            this.queryParameters = RequestUtils.parseQueryStringParams(req.getQueryString(), req.getURIEncoding()).asMap();
            this.verb = req.getMethod();
            this.path = req.getRequestURI();
            this.port = req.getLocalPort();
            this.remotePort = req.getRemotePort();
            this.remoteIp = req.getIP();
            this.requestId = req.getHeader("X-Request-Id");
            // Taken from isSecure, not from the request's own scheme value.
            this.scheme = req.isSecure() ? "https" : "http";
            this.host = req.getHeader("Host");
            this.userAgent = req.getHeader("User-Agent");
            this.referer = req.getHeader("Referer");
        } else {
            this.formParameters = null;
            this.otherParameters = null;
            this.queryParameters = null;
            this.verb = null;
            this.path = null;
            this.remoteIp = null;
            this.requestId = null;
            this.scheme = null;
            this.host = null;
            this.userAgent = null;
            this.port = null;
            this.remotePort = null;
            this.referer = null;
        }
    }

    /**
     * Each kept header value becomes a [name, value] pair, with the name in the case the request
     * gave it. A header sent twice, such as X-Forwarded-For with two values, yields two pairs.
     */
    private static List<List<String>> calculateHeaders(UntypedHttpServletRequest req) {
        if (req == null) {
            return Collections.emptyList();
        }

        ImmutableList.Builder<List<String>> builder =
                new ImmutableList.Builder<List<String>>();
        @SuppressWarnings("unchecked")
        Enumeration<String> headerNames = req.getHeaderNames();

        while (headerNames.hasMoreElements()) {
            String header = headerNames.nextElement();

            // Locale.ENGLISH keeps lower-casing the same whatever the default locale.
            if (!RELEVANT_HEADERS.contains(header.toLowerCase(Locale.ENGLISH))) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Enumeration<String> headerValues = req.getHeaders(header);
            while (headerValues.hasMoreElements()) {
                String headerValue = headerValues.nextElement();
                builder.add(ImmutableList.of(header, headerValue));
            }
        }

        return builder.build();
    }

    @JsonScrubbed(safeKeys = true, saveOriginalValues = true)
    public Map<String, Object> getParameters() {
        // Null maps are skipped because ImmutableMap.Builder rejects null values; with a null
        // request the result is an empty map.
        ImmutableMap.Builder<String, Object> builder =
                new ImmutableMap.Builder<String, Object>();
        if (formParameters != null) {
            builder.put("form", formParameters);
        }
        if (otherParameters != null) {
            builder.put("other", otherParameters);
        }
        if (queryParameters != null) {
                // Unwrap collections and arrays that hold a single element
                builder.put("query", new SingleElementUnwrapMap((Map) queryParameters));
        }
        return builder.build();
    }

    /**
     * Only get, values and entrySet unwrap values; every other call goes to the delegate
     * unchanged.
     */
    private static class SingleElementUnwrapMap extends ForwardingMap<String, Object> {
        private final Map<String, Object> delegate;

        private SingleElementUnwrapMap(Map<String, Object> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Map<String, Object> delegate() {
            return delegate;
        }

        @Override
        public Object get(Object key) {
            return unwrap(super.get(key));
        }

        @Override
        public Collection<Object> values() {
            return Collections2.transform(super.values(), new Function<Object, Object>() {
                @Override
                public Object apply(Object input) {
                    return unwrap(input);
                }
            });
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Builds a new immutable set on each call; entries whose value is unchanged are reused
            // as they are.
            return ImmutableSet.copyOf(
                    Iterables.transform(super.entrySet(),
                            new Function<Entry<String, Object>, Entry<String, Object>>() {
                        @Override
                        public Entry<String, Object> apply(Entry<String, Object> input) {
                            Object newObj = unwrap(input.getValue());
                            if (newObj == input.getValue()) {
                                return input;
                            }
                            return new AbstractMap.SimpleEntry<>(input.getKey(), newObj);
                        }
                    }));
        }

        /**
         * A collection or array of exactly one element is replaced by that element, and anything
         * else is returned as is. For {a: ["1"], b: ["1", "2"]}, a reads as "1" and b stays ["1",
         * "2"]; an empty collection also stays as it is.
         */
        static Object unwrap(Object o) {
            if (o == null) {
                return null;
            }
            if (o instanceof Collection) {
                Collection c = (Collection) o;
                if (c.size() == 1) {
                    return c.iterator().next();
                }
                return c;
            }
            if (o.getClass().isArray()) {
                if (Array.getLength(o) == 1) {
                    return Array.get(o, 0);
                }
                return o;
            }
            return o;
        }
    }
}
