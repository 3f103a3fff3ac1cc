/*
 * After the JDK HTTP protocol handler opens a connection, this hook creates a new tracing id and
 * sets it as a request header on the returned connection. It then records a client transport of
 * type HTTP for the URL's host in the current request context. A new id is made on each call, and
 * the prefix falls back to an empty string when none is configured.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.instrumentation.invoker.Return;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import io.nortevel.ecosystem.transport.Transport;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class HttpOutgoing {

    private final TracingService tracingService;

    public HttpOutgoing(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @HookPost(
            clazz = "sun.net.www.protocol.http.Handler",
            method = "openConnection(java.net.URL, java.net.Proxy)"
    )
    public void openConnection(@Return URLConnection connection, URL url, Proxy proxy) {
        List<String> fields = tracingService.shouldPropagate("client", ClientTransport.class);
        if (fields.isEmpty()) {
            return;
        }
        String prefix = tracingService.getTracingIdPrefix().or("");
        TracingId tracingId = new TracingId(prefix);
        // The same tracingId object goes into the header and into the recorded transport, which
        // ties this outgoing call to the id the remote side receives.
        connection.setRequestProperty("X-Nortevel-Tracing-Identifier", tracingId.toString());

        // Only the host is kept; the URL's port and path are not part of the transport.
        Transport transport = new ClientTransport(url.getHost(), tracingId, TransportType.HTTP);

        HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
        tracingService.propagate(reqCtx, transport);
    }
}
