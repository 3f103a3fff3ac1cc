/*
 * After a Jedis Connection.connect() call, this hook finds the host the connection uses and
 * records a REDIS client transport with a new tracing id in the current request context. The host
 * is looked up on the socket factory first, with a fallback to a field on the connection itself.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.instrumentation.invoker.This;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import io.nortevel.ecosystem.transport.Transport;
import io.nortevel.ecosystem.untyped.Reflect;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;

public class RedisClient {

    private static final Logger logger = LoggerFactory.get(RedisClient.class);

    private final TracingService tracingService;

    public RedisClient(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @HookPost(
            clazz = "redis.clients.jedis.Connection",
            method = "connect()"
    )
    public void clientConnect(@This Object thiz) {
        List<String> fields = tracingService.shouldPropagate("client", ClientTransport.class);
        if (fields.isEmpty()) {
            return;
        }

        try {
            // The nested path jedisSocketFactory.host is tried first. When it is absent, the host
            // property directly on the connection is used, so connection objects that keep the
            // host in either place are handled.
            Reflect ref = Reflect.of(thiz).property("jedisSocketFactory.host");
            if (ref.isAbsent()) {
                ref = Reflect.of(thiz).property("host");
            }
            // If neither path exists, nothing is recorded and nothing is logged.
            if (ref.isPresent()) {
                String host = ref.get(String.class);
                // A host property that is present but holds null also records nothing.
                if (host != null) {
                    String prefix = tracingService.getTracingIdPrefix().or("");
                    TracingId tracingId = new TracingId(prefix);
                    HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
                    Transport transport = new ClientTransport(host, tracingId, TransportType.REDIS);
                    tracingService.propagate(reqCtx, transport);
                }
            }
        } catch (IllegalAccessException e) {
            // Only reflection access failures reach this log; a missing property is handled by the
            // presence checks above.
            logger.error("Can't retrieve host property using reflection. ", e);
        }
    }
}
