/*
 * After the PostgreSQL driver's ConnectionFactory.openConnection runs, this hook records a
 * POSTGRES client transport for each host spec in the current request context. All transports from
 * one call share one tracing id, and the prefix falls back to an empty string when none is
 * configured.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import io.nortevel.ecosystem.transport.Transport;
import io.nortevel.ecosystem.untyped.Reflect;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;
import java.util.Properties;

public class PostgresqlClient {

    private static final Logger logger = LoggerFactory.get(PostgresqlClient.class);

    private final TracingService tracingService;

    public PostgresqlClient(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @HookPost(
            clazz = "org.postgresql.core.ConnectionFactory",
            method = "openConnection"
    )
    public void openConnection(Object[] hostSpecs, String user, String database, Properties info) {
        List<String> fields = tracingService.shouldPropagate("client", ClientTransport.class);
        if (fields.isEmpty()) {
            return;
        }

        try {
            String prefix = tracingService.getTracingIdPrefix().or("");
            // Created once per openConnection call. For example, three host specs yield three
            // transports that all carry this id.
            TracingId tracingId = new TracingId(prefix);
            HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
            for (Object hostSpec : hostSpecs) {
                // Each host spec is read through its host property. An access failure jumps to the
                // catch, so specs after it are skipped and only the error is logged.
                String host = Reflect.of(hostSpec).property("host").get(String.class);
                Transport transport = new ClientTransport(host, tracingId, TransportType.POSTGRES);
                tracingService.propagate(reqCtx, transport);
            }
        } catch (IllegalAccessException e) {
            logger.error("Can't retrieve host property using reflection. ", e);
        }
    }
}
