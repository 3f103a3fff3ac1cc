/*
 * Stand-in for the maker's signals SDK (which can't be had): the HTTP context of a trace. Only the
 * members the agent uses.
 */
package io.nortevel.sasdk.signals_dto.context.http;

/**
 * The request and the response of a traced HTTP exchange.
 */
public class HttpContext {
    public Request request;
    public Response response;
}
