/*
 * Stand-in for the maker's signals SDK (which can't be had): the HTTP methods, looked up by name
 * with valueOf.
 */
package io.nortevel.sasdk.signals_dto.context.http;

/**
 * The methods of HTTP/1.1 and PATCH.
 */
public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
}
