package io.nortevel.agent.relocated.org.apache.http.protocol;

import io.nortevel.agent.relocated.org.apache.http.HttpRequest;

/**
 * HTTP request handler mapper is used to
 * map requests to request handlers.
 */
public interface HttpRequestHandlerMapper {

    /**
     * Returns {@link HttpRequestHandler} matching the given request or {@code null}
     * if no matching handler found.
     *
     * @param request the request to be matched.
     * @return matching HTTP request handler or {@code null}.
     */
    HttpRequestHandler lookup(HttpRequest request);

}
