/*
 * Methods that let tracing code read a request's headers, original URI, untyped request and
 * response, a status code and stored response headers. Further methods put and get named
 * properties on the request context.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.ecosystem.untyped.UntypedHttpServletRequestInterface;
import io.nortevel.ecosystem.untyped.UntypedHttpServletResponseInterface;

import java.util.Map;

// Abstraction between app server.
public interface HttpReqContextInterface {
    Map<String, String> getRequestHeaderMap();

    String getOriginalRequestURI();

    UntypedHttpServletRequestInterface getRequest();

    UntypedHttpServletResponseInterface getResponse();

    int getGuessedStatusCode();

    Multimap<String, String> getStoredResponseHeaders();

    void propPut(String key, Object value);

    Object propPutIfAbsent(String key, Object value);

    Object propGet(String key);
}
