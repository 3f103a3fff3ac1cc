/*
 * Builds an HttpReqContext from dynamic proxies of the servlet request and response interfaces for
 * serializer tests. The request proxy answers the method, URI, query string, headers and
 * attributes from its arguments and a private map. The response proxy answers only default values.
 * The untyped request's application data supplies a URI encoding resolver that picks UTF-8 for any
 * request and an IP discovery strategy that returns one fixed address.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.http.ClientIpDiscovery;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request context of one servlet request (proxies of the servlet interfaces) with the
 * application data a registered application gives it: UTF-8 URIs, the client IP 192.0.2.7.
 */
public final class FakeHttpRequests {

    /**
     * Only the static factory is used, so the class is never instantiated.
     */
    private FakeHttpRequests() {
    }

    public static HttpReqContext context(final String method, final String uri,
                                         final String queryString,
                                         final Map<String, String> headers) {
        // Each context gets its own attribute map, captured by the request proxy.
        final Map<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                FakeHttpRequests.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getQueryString":
                            return queryString;
                        case "getRequestURI":
                            return uri;
                        case "getMethod":
                            return method;
                        case "getHeader":
                            return headers.get(args[0]);
                        case "getHeaderNames":
                            return Collections.enumeration(headers.keySet());
                        case "getHeaders":
                            // getHeaders gives a single value when the header is present, and an
                            // empty enumeration otherwise.
                            return Collections.enumeration(headers.containsKey(args[0])
                                    ? Collections.singleton(headers.get(args[0]))
                                    : Collections.<String>emptySet());
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            // setAttribute is void, so the proxy ignores the previous value that
                            // put returns.
                            return attributes.put((String) args[0], args[1]);
                        default:
                            return defaultValue(m);
                    }
                });
        // Every response call gets a default value.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                FakeHttpRequests.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> defaultValue(m));
        UntypedHttpServletRequest untyped = new UntypedHttpServletRequest(request);
        // Both lambdas ignore the request they are passed, so every context built here reports
        // UTF-8 and the same client IP.
        untyped.setApplicationData(ImmutableMap.of(
                "uriEncodingResolver", (ServletFramework.URIEncodingResolver) r -> Charsets.UTF_8,
                "ipDiscoveryStrategy",
                (ClientIpDiscovery.DiscoveryStrategy) r -> InetAddresses.forString("192.0.2.7")));
        return new HttpReqContext(untyped, new UntypedHttpServletResponse(response));
    }

    /**
     * Returns false for boolean, 0 for int and an empty list for Collection return types, and null
     * for everything else.
     */
    private static Object defaultValue(Method m) {
        Class<?> type = m.getReturnType();
        return type == boolean.class ? false : type == int.class ? 0
                : type == Collection.class ? Collections.emptyList() : null;
    }
}
