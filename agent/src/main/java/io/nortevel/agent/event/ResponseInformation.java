/*
 * Snapshots the status code, Content-Type and Content-Length of the response tied to a request
 * context, for serialization as three JSON fields. Headers come from the context's stored copy
 * when the detected servlet spec major version is below 3, and otherwise from the live response
 * through getHeaderNames and getHeaders, which the Servlet 3.0 response API provides. Header names
 * are matched without regard to case.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.relocated.com.google.common.primitives.Longs;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;

import java.util.Collection;
import java.util.Map;

public class ResponseInformation {

    @JsonProperty
    public final int status;

    @JsonProperty
    public final String contentType;

    @JsonProperty
    public final Long contentLength;

    public ResponseInformation(HttpReqContext ctx) {
        // A null context fails with IllegalArgumentException before any field is read.
        Preconditions.checkArgument(ctx != null);
        status = ctx.getGuessedStatusCode();
        Multimap<String, String> headers = getHeaders(ctx);
        contentType = getHeader(headers.asMap(), "content-type");
        // Longs.tryParse returns null for text that is not a number, so "512" gives 512 and "abc"
        // gives a null length instead of an exception.
        String contentLength = getHeader(headers.asMap(), "content-length");
        this.contentLength = contentLength == null ?
                null : Longs.tryParse(contentLength);
    }

    /**
     * Returns the first value of the first entry whose name matches case-insensitively and has at
     * least one value. For example, "Content-Type" with [text/html] matches "content-type" and
     * gives "text/html"; it returns null when nothing matches.
     */
    private static String getHeader(Map<String, Collection<String>> headers,
                                   String name) {
        String value = null;

        for (Map.Entry<String, Collection<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                Collection<String> collection = entry.getValue();
                if (!collection.isEmpty()) {
                    value = collection.iterator().next();
                    break;
                }
            }
        }
        return value;
    }

    private static Multimap<String, String> getHeaders(HttpReqContext ctx) {
        // The major version stays 0 until a Servlet init has been hooked, so stored headers are
        // also used before that point.
        if (ServletSpecVersion.getMajor() < 3) {
            return ctx.getStoredResponseHeaders();
        }

        // Copies every header name with all of its values into an immutable multimap, so getHeader
        // can treat both sources in the same way.
        ImmutableMultimap.Builder<String, String> map = ImmutableMultimap.builder();
        UntypedHttpServletResponse response = ctx.getResponse();
        for (String h : response.getHeaderNames()) {
            map.putAll(h, response.getHeaders(h));
        }
        return map.build();
    }
}
