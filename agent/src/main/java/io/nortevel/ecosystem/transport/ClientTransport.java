package io.nortevel.ecosystem.transport;

import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.PointSignal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.ecosystem.Utils;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.tracing.dto.payload.ClientPayload;

import java.util.Date;

/**
 * An outgoing call. Its signal carries the tracing id the caller also sent to the remote side (in
 * the tracing header for HTTP), so both ends can be matched.
 */
public class ClientTransport implements Transport {
    private final String host;
    private final TracingId tracingId;
    private final TransportType transportType;

    public ClientTransport(String host, TracingId tracingId, TransportType transportType) {
        this.host = host;
        this.tracingId = tracingId;
        this.transportType = transportType;
    }

    @Override
    public Signal getSignal() {

        ClientPayload payload = new ClientPayload();
        payload.transport = transportType;
        payload.host = host;
        // A lookup runs on every getSignal call. If it fails, ip stays null and the signal is
        // still returned.
        payload.ip = Utils.getIP(host);
        payload.tracingIdentifier = tracingId;

        PointSignal signal = new PointSignal();
        signal.payload = payload;
        signal.payloadSchema = "tracing/client-2020-04-21";
        signal.name = "tracing.client";
        signal.source = "nortevel:agent";
        signal.setTime(new Date());

        return signal;
    }
}
