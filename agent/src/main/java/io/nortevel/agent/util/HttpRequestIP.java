package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

import java.util.List;

public class HttpRequestIP {
    private static final List<String> HEADERS_TO_TRY = ImmutableList.of(
            "X-Forwarded-For",
            "Client-IP"
    );

    /**
     * Returns the IP address for an incoming HTTP request, taken from the first
     * present header in {@link #HEADERS_TO_TRY}, else from the remote address.
     *
     * @return the IP for the request
     */
    public static String ipForRequest(UntypedHttpServletRequest req) {
        String ip = null;
        for (String header : HEADERS_TO_TRY) {
            ip = req.getHeader(header);
            if (ip != null) {
                break;
            }
        }
        if (ip == null) {
            ip = req.getRemoteAddr();
        }
        return ip;
    }
}
