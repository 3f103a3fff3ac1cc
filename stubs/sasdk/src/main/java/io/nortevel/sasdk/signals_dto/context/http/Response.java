/*
 * Stand-in for the maker's signals SDK (which can't be had): the response of an HTTP context.
 * Only the members the agent uses.
 */
package io.nortevel.sasdk.signals_dto.context.http;

/**
 * contentLength stays null when the response had no Content-Length header.
 */
public class Response {
    public int status;
    public String contentType;
    public Integer contentLength;
}
