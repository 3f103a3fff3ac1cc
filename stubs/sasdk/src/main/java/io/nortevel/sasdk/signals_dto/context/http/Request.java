/*
 * Stand-in for the maker's signals SDK (which can't be had): the request of an HTTP context. Only
 * the members the agent uses.
 */
package io.nortevel.sasdk.signals_dto.context.http;

import java.util.Map;

/**
 * Written with snake_case names by the agent's ingestion mapper (user_agent, remote_ip...).
 */
public class Request {
    public Map<String, String> headers;
    public String userAgent;
    public String scheme;
    public HttpMethod verb;
    public String host;
    public int port;
    public String remoteIp;
    public int remotePort;
    public String path;
}
