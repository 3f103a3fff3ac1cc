/*
 * After a MongoClientDelegate is constructed, this hook reads the cluster's settings.hosts list by
 * reflection. It records one MONGO client transport per server address in the current request
 * context. All transports from one construction share a single tracing id.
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

public class MongoClient {

    private static final Logger logger = LoggerFactory.get(MongoClient.class);

    private final TracingService tracingService;

    public MongoClient(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @HookPost(
            clazz = "com.mongodb.client.internal.MongoClientDelegate",
            method = "<init>"
    )
    public void mongoDbConstructor(Object cluster) {
        List<String> fields = tracingService.shouldPropagate("client", ClientTransport.class);
        if (fields.isEmpty()) {
            return;
        }

        try {
            String prefix = tracingService.getTracingIdPrefix().or("");
            // Made once, before the loop. For example, a cluster with two hosts produces two
            // transports that carry the same id.
            TracingId tracingId = new TracingId(prefix);
            HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
            // Each list element must expose a host property. An access failure at any step ends
            // the method through the catch, so hosts after the failing one are not recorded.
            List<Object> serverAddresses = Reflect.of(cluster)
                    .property("settings")
                    .property("hosts").get(List.class);
            for (Object serverAddress : serverAddresses) {
                String host = Reflect.of(serverAddress).property("host").get(String.class);
                Transport transport = new ClientTransport(host, tracingId, TransportType.MONGO);
                tracingService.propagate(reqCtx, transport);
            }
        } catch (IllegalAccessException e) {
            logger.error("Can't retrieve host property using reflection. ", e);
        }
    }
}
