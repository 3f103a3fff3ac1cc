/*
 * Hooks the agent's requestStart and requestEnd points to trace incoming server requests. Before
 * requestStart, it opens an incoming transaction for the request context and records a
 * ServerTransport built from that context. After requestEnd, it stops the transaction. The start
 * is skipped when no server fields are returned, but requestEnd calls stopIncomingTransaction
 * every time.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.instrumentation.HookPre;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.transport.ServerTransport;
import io.nortevel.ecosystem.transport.Transport;

import java.util.List;

public class HttpIncoming {

    private final TracingService tracingService;

    @HookPre(
            clazz = "io.nortevel.agent.HookPoints",
            method = "requestStart"
    )
    public void requestStart(HttpReqContextInterface reqCtx) {
        List<String> fields = tracingService.shouldPropagate("server", ServerTransport.class);
        if (fields.isEmpty()) {
            return;
        }
        // The transaction is started before propagate, so the transport is recorded inside it.
        tracingService.startIncomingTransaction(reqCtx);
        Transport transport = new ServerTransport(reqCtx);
        tracingService.propagate(reqCtx, transport);
    }

    @HookPost(
            clazz = "io.nortevel.agent.HookPoints",
            method = "requestEnd"
    )
    public void requestEnd(HttpReqContextInterface reqCtx) {
        // Also reached for requests whose start was skipped, so stopIncomingTransaction then
        // receives a context where no transaction was started.
        tracingService.stopIncomingTransaction(reqCtx);
    }

    public HttpIncoming(TracingService tracingService) {
        this.tracingService = tracingService;
    }
}
