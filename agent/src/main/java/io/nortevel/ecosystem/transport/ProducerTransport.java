/*
 * Builds a tracing point signal for a producer-side message event. Unlike the consumer variant, it
 * creates its own tracing identifier from a prefix once in the constructor and exposes it through
 * a getter, so the caller can obtain the identifier attached to every signal this instance emits.
 * Each getSignal call builds a new payload and signal timestamped at call time.
 */
package io.nortevel.ecosystem.transport;

import io.nortevel.ecosystem.Utils;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.MessageType;
import io.nortevel.ecosystem.tracing.dto.payload.ProducerPayload;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.PointSignal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;

import java.util.Date;

public class ProducerTransport implements Transport {
    private final String host;
    private final String topic;
    private final TracingId tracingIdentifier;
    private final MessageType messageType;

    public ProducerTransport(
            String host,
            String topic,
            String prefix,
            MessageType messageType
    ){
        this.host = host;
        this.topic = topic;
        // Created once here, so all signals from this instance carry the same identifier object.
        this.tracingIdentifier = new TracingId(prefix);
        this.messageType = messageType;
    }

    public TracingId getTracingIdentifier(){
        return this.tracingIdentifier;
    }

    @Override
    public Signal getSignal() {
        ProducerPayload payload = new ProducerPayload();
        payload.host = this.host;
        payload.ip = Utils.getIP(this.host);
        payload.topic = this.topic;
        payload.messageType = this.messageType;
        payload.tracingIdentifier = this.tracingIdentifier;

        PointSignal signal = new PointSignal();
        signal.payload = payload;
        signal.payloadSchema = "tracing/producer-2020-04-21";
        signal.name = "tracing.producer";
        signal.source = "nortevel:agent";
        signal.setTime(new Date());

        return signal;
    }
}
