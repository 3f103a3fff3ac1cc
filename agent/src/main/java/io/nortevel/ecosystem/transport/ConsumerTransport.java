/*
 * Builds a tracing point signal for a consumer-side message event from the host, topic, tracing
 * identifier and message type fixed at construction. Each getSignal call creates a fresh payload
 * and signal stamped with the current time, so repeated calls yield distinct signals that share
 * the same identifier.
 */
package io.nortevel.ecosystem.transport;

import io.nortevel.ecosystem.Utils;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.MessageType;
import io.nortevel.ecosystem.tracing.dto.payload.ConsumerPayload;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.PointSignal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;

import java.util.Date;

public class ConsumerTransport implements Transport {
    private final String host;
    private final String topic;
    private final TracingId tracingId;
    private final MessageType messageType;

    public ConsumerTransport(
            String host,
            String topic,
            TracingId tracingId,
            MessageType messageType
    ) {
        this.host = host;
        this.topic = topic;
        this.tracingId = tracingId;
        this.messageType = messageType;
    }

    @Override
    public Signal getSignal() {
        ConsumerPayload payload = new ConsumerPayload();
        payload.messageType = this.messageType;
        payload.topic = this.topic;
        payload.host = this.host;
        // The IP is resolved from the host on every call rather than stored, so it reflects
        // whatever Utils.getIP returns at signal time.
        payload.ip = Utils.getIP(this.host);
        payload.tracingIdentifier = this.tracingId;

        PointSignal signal = new PointSignal();
        signal.payload = payload;
        signal.payloadSchema = "tracing/consumer-2020-04-21";
        signal.name = "tracing.consumer";
        signal.source = "nortevel:agent";
        signal.setTime(new Date());

        return signal;
    }
}
