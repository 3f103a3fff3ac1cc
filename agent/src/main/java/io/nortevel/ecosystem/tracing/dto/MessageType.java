/*
 * Messaging systems a consumer or producer payload can name. toString gives the wire label, e.g.
 * SQS yields "aws-sqs".
 */
package io.nortevel.ecosystem.tracing.dto;

public enum MessageType {
    @SuppressWarnings("unused")
    AWS_KINESIS("aws-kinesis"),
    KAFKA("kafka"),
    @SuppressWarnings("unused")
    SQS("aws-sqs"),
    @SuppressWarnings("unused")
    AWS_MQ("amqp");

    private final String typeValue;

    MessageType(String typeValue) {
        this.typeValue = typeValue;
    }

    @Override
    public String toString() {
        return typeValue;
    }
}
