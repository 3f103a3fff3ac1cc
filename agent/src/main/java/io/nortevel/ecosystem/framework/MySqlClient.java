/*
 * After the MySQL driver's ConnectionImpl.getInstance runs, this hook records a MYSQL client
 * transport for the connection's host in the current request context. Each connection gets a new
 * tracing id, and the prefix falls back to an empty string when none is configured.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import io.nortevel.ecosystem.transport.Transport;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;
import java.util.Properties;

public class MySqlClient {

    private static final Logger logger = LoggerFactory.get(MySqlClient.class);

    private final TracingService tracingService;

    public MySqlClient(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @HookPost(
            clazz = "com.mysql.jdbc.ConnectionImpl",
            method = "getInstance(java.lang.String, int, java.util.Properties, java.lang.String, java.lang.String)"
    )
    public void getInstance(String host, int port,
                            Properties info,
                            String database,
                            String url) {
        List<String> fields = tracingService.shouldPropagate("client", ClientTransport.class);
        if (fields.isEmpty()) {
            return;
        }

        // A null or empty host is logged as an error and nothing is recorded; this check runs only
        // after the propagation check passes.
        if (host == null || host.isEmpty()) {
            logger.error("Can't retrieve host from connection.");
            return;
        }
        String prefix = tracingService.getTracingIdPrefix().or("");
        TracingId tracingId = new TracingId(prefix);
        Transport transport = new ClientTransport(host, tracingId, TransportType.MYSQL);
        HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
        tracingService.propagate(reqCtx, transport);
    }
}
