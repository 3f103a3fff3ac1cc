/*
 * Builds the point signal that describes an incoming HTTP request, from the request context it
 * wraps. getSignal reads the client IP and tracing id from the request and puts them in a server
 * payload with HTTP as its transport. It then stamps the signal with the server schema, name,
 * source and the current time. Each call builds a fresh signal.
 */
package io.nortevel.ecosystem.transport;

import io.nortevel.agent.logging.slf4jshim.Logger;
import io.nortevel.agent.logging.slf4jshim.LoggerFactory;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.PointSignal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.ecosystem.framework.HttpReqContextInterface;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.tracing.dto.payload.ServerPayload;
import io.nortevel.ecosystem.untyped.UntypedHttpServletRequestInterface;

import java.util.Date;

/**
 * Transport class built from HTTP request. It's responsible for creating signal
 * which should be send over the platform.
 *
 */
public class ServerTransport implements Transport {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final HttpReqContextInterface reqCtx;

    public ServerTransport(HttpReqContextInterface reqCtx) {
        this.reqCtx = reqCtx;
    }

    @Override
    public Signal getSignal() {
        UntypedHttpServletRequestInterface request = reqCtx.getRequest();

        ServerPayload payload = new ServerPayload();
        payload.transport = TransportType.HTTP;
        payload.clientIp = request.getIP();

        // If reading the tracing id throws IllegalArgumentException, as TracingId.valueOf does for
        // bad input, the error is logged. The signal is still returned, but without an identifier.
        try {
            TracingId tracingId = request.getTracingId();
            if (tracingId != null) {
                payload.tracingIdentifier = tracingId;
            }
        } catch (IllegalArgumentException e) {
            logger.error("Unable to get Tracing Identifier from the HTTP Headers.", e);
        }

        PointSignal signal = new PointSignal();
        signal.payload = payload;
        signal.payloadSchema = "tracing/server-2020-04-21";
        signal.name = "tracing.server";
        signal.source = "nortevel:agent";
        signal.setTime(new Date());

        return signal;
    }
}
