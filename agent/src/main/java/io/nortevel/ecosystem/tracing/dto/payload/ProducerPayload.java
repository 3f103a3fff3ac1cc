package io.nortevel.ecosystem.tracing.dto.payload;

import io.nortevel.ecosystem.tracing.dto.MessageType;

/**
 * This payload is prepared for messages which are produced (i.e., Kafka, SQS).
 *
 */
public class ProducerPayload extends TracingPayload {

    /**
     * Public fields are set directly, and any of them may stay null.
     */
    public MessageType messageType;
    public String host;
    public String ip;
    public String topic;
}
