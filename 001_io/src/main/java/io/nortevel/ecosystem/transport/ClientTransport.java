package io.nortevel.ecosystem.transport;

import io.nortevel.agent.logging.slf4jshim.Logger;
import io.nortevel.agent.logging.slf4jshim.LoggerFactory;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.PointSignal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.tracing.dto.payload.ClientPayload;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class ClientTransport implements Transport {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final String host;
    private final String prefix;
    private final TransportType transportType;

    public ClientTransport(String host, String prefix, TransportType transportType) {
        this.host = host;
        this.prefix = prefix;
        this.transportType = transportType;
    }

    @Override
    public Signal getSignal() {

        ClientPayload payload = new ClientPayload();
        payload.transport = transportType;
        payload.host = host;
        try {
            // A lookup runs on every getSignal call. If it fails, ip stays null and the signal is
            // still returned.
            InetAddress address = InetAddress.getByName(payload.host);
            payload.ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            logger.warn("Can't get ip address for host {}", payload.host, e);
        }

        // A random UUID is drawn on every call, so each signal from the same transport carries a
        // different identifier.
        payload.tracingIdentifier = new TracingId(prefix);

        PointSignal signal = new PointSignal();
        signal.payload = payload;
        signal.payloadSchema = "tracing/client-2020-04-21";
        signal.name = "tracing.client";
        signal.source = "nortevel:agent";
        signal.setTime(new Date());

        return signal;
    }
}
