/*
 * Gathers the signals raised during one incoming HTTP request into a single Trace and passes that
 * trace to apply, which subclasses implement. Host and runtime details are captured once, when the
 * transaction is built. Signals are added with addSignal. When commit runs, it reads the request
 * context to fill in the HTTP request and response details and the actor, then calls apply.
 */
package io.nortevel.agent.tracing;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Actor;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.LocationInfra;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.context.http.HttpContext;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.context.http.HttpMethod;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.context.http.Request;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.context.http.Response;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.ecosystem.framework.HttpReqContextInterface;

import java.util.Collection;

public abstract class TraceTransaction implements Function<Trace, Void> {
    /**
     * The only Trace this transaction owns. Signals go into it before commit, and commit adds the
     * context and actor to it.
     */
    private final Trace trace = new Trace();

    public TraceTransaction() {
        trace.locationInfra = buildLocationInfra();
    }

    public void addSignal(Signal signal) {
        trace.addSignal(signal);
    }

    /**
     * Context and actor are read at commit time, so they show the response state (guessed status
     * and headers) as it stands then. Calling commit a second time rebuilds both and calls apply
     * again on the same trace, with every signal gathered so far.
     */
    public void commit(HttpReqContextInterface req) {
        trace.context = buildHttpContext(req);
        trace.actor = buildActor(req);

        apply(trace);
    }

    /**
     * TracingServiceImpl.stopIncomingTransaction calls this so that a transaction with no signals
     * is never committed.
     */
    public boolean isEmpty() {
        return trace.getSignals().isEmpty();
    }

    /**
     * Runs once per transaction, from the constructor, with a new SystemInformation each time.
     */
    private LocationInfra buildLocationInfra() {
        SystemInformation pi = new SystemInformation();
        LocationInfra locInf = new LocationInfra();
        locInf.infra = new LocationInfra.Infra();
        locInf.infra.agentType = "java";
        locInf.infra.agentVersion = AgentInformation.getAgentVersion();
        locInf.infra.osType = pi.getOsName();
        locInf.infra.hostname = pi.getHostname();
        locInf.infra.runtimeType = pi.getRuntimeType();
        locInf.infra.runtimeVersion = pi.getRuntimeVersion();
        locInf.infra.libsqreenVersion = "0.7.0";
        return locInf;
    }

    private HttpContext buildHttpContext(HttpReqContextInterface reqCtx) {
        Request request = new Request();
        request.headers = reqCtx.getRequestHeaderMap();
        request.userAgent = reqCtx.getRequest().getUserAgent();
        request.scheme = "http";
        try {
            // valueOf needs an exact match with an enum constant name; any other string throws
            // IllegalArgumentException, which is caught here.
            request.verb = HttpMethod.valueOf(reqCtx.getRequest().getMethod());
        } catch (IllegalArgumentException e) {
            // Methods outside the enum leave verb unset.
        }
        // Host and port are the server's local address and port, not values taken from request
        // headers.
        request.host = reqCtx.getRequest().getLocalAddr();
        request.port = reqCtx.getRequest().getLocalPort();
        request.remoteIp = reqCtx.getRequest().getRemoteAddr();
        request.remotePort = reqCtx.getRequest().getRemotePort();
        request.path = reqCtx.getRequest().getServletPath();

        Response response = new Response();
        response.status = reqCtx.getGuessedStatusCode();

        Collection<String> values = reqCtx.getResponse().getHeaders("Content-Type");
        // getFirst keeps only the first Content-Type value and gives null when the header is
        // missing.
        response.contentType = Iterables.getFirst(values, null);

        values = reqCtx.getResponse().getHeaders("Content-Length");
        String contentLength = Iterables.getFirst(values, null);
        // Set only when the header is present; for example "512" becomes 512, and a missing header
        // leaves the field untouched.
        if (contentLength != null) {
            response.contentLength = Integer.valueOf(contentLength);
        }

        HttpContext context = new HttpContext();
        context.request = request;
        context.response = response;
        return context;
    }

    private Actor buildActor(HttpReqContextInterface reqCtx) {
        Actor actor = new Actor();
        // A one-element array holding the address returned by getRequest().getIP().
        actor.ipAddresses = new String[] {
                reqCtx.getRequest().getIP()
        };
        actor.userAgent = reqCtx.getRequest().getUserAgent();
        return actor;
    }
}
