package io.nortevel.agent.relocated.org.apache.http.protocol;

/**
 * HTTP request handler resolver matches request URIs to
 * request handlers.
 *
 * @deprecated use {@link HttpRequestHandlerMapper}
 */
@Deprecated
public interface HttpRequestHandlerResolver {

    /**
     * Looks up a handler matching the given request URI.
     *
     * @param requestURI the request URI
     * @return HTTP request handler or <code>null</code> if no match
     *     is found.
     */
    HttpRequestHandler lookup(String requestURI);

}
