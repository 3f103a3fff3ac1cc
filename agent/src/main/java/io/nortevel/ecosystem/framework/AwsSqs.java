/*
 * Hooks that run after calls on the AWS SQS client classes record which SQS queues the application
 * sends to and receives from. Each send hook goes through processSendMessage and each receive hook
 * through processReceiveMessage. Both read the client's endpoint host and the request's queueUrl
 * by reflection, build a producer or consumer transport of type SQS, and hand it to the tracing
 * service with the current request context. Nothing is recorded when the tracing service returns
 * no fields for that transport kind, or when the client has no endpoint property.
 */
package io.nortevel.ecosystem.framework;

import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.instrumentation.invoker.This;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.tracing.dto.MessageType;
import io.nortevel.ecosystem.transport.ConsumerTransport;
import io.nortevel.ecosystem.transport.ProducerTransport;
import io.nortevel.ecosystem.transport.Transport;
import io.nortevel.ecosystem.untyped.Reflect;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.URI;
import java.util.List;

public class AwsSqs {

    private static final Logger logger = LoggerFactory.get(AwsSqs.class);

    private final TracingService tracingService;

    public AwsSqs(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    /**
     * Shared by the single and batch send hooks, so both request types are read through the same
     * queueUrl property. An absent endpoint skips recording without a log entry. A reflection
     * access failure is logged rather than thrown out of the hook.
     */
    private void processSendMessage(Object amazonSQS, Object request) {
        List<String> fields = tracingService.shouldPropagate("producer", ProducerTransport.class);
        if (fields.isEmpty()) {
            return;
        }
        try {
            Reflect ref = Reflect.of(amazonSQS).property("endpoint");
            if (ref.isPresent()) {
                URI uri = ref.get(URI.class);
                String host = uri.getHost();
                String topic = Reflect.of(request).property("queueUrl").get(String.class);
                // The producer transport carries the tracing id prefix, or an empty string when
                // the tracing service has none.
                String prefix = tracingService.getTracingIdPrefix().or("");
                Transport transport = new ProducerTransport(host, topic, prefix, MessageType.SQS);

                HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
                tracingService.propagate(reqCtx, transport);
            }
        } catch (IllegalAccessException e) {
            logger.error("Can't retrieve host property using reflection. ", e);
        }
    }

    /**
     * Mirrors processSendMessage, but builds a consumer transport and uses no prefix.
     */
    private void processReceiveMessage(Object amazonSQS, Object receiveMessageRequest) {
        List<String> fields = tracingService.shouldPropagate("consumer", ConsumerTransport.class);
        if (fields.isEmpty()) {
            return;
        }
        try {
            Reflect ref = Reflect.of(amazonSQS).property("endpoint");
            if (ref.isPresent()) {
                URI uri = ref.get(URI.class);
                String host = uri.getHost();
                String topic = Reflect.of(receiveMessageRequest).property("queueUrl").get(String.class);
                // Null stands where the producer transport takes the prefix.
                Transport transport = new ConsumerTransport(host, topic, null, MessageType.SQS);

                HttpReqContextInterface reqCtx = tracingService.getCurrentRequestContext();
                tracingService.propagate(reqCtx, transport);
            }
        } catch (IllegalAccessException e) {
            logger.error("Can't retrieve property using reflection. ", e);
        }
    }

    /**
     * Runs after the synchronous send, with the client instance as amazonSQS and the request as
     * the second argument.
     */
    @HookPost(clazz = "com.amazonaws.services.sqs.AmazonSQSClient",
            method = "executeSendMessage(com.amazonaws.services.sqs.model.SendMessageRequest)")
    public void executeSendMessage(@This Object amazonSQS, Object sendMessageRequest) {
        processSendMessage(amazonSQS, sendMessageRequest);
    }

    @HookPost(clazz = "com.amazonaws.services.sqs.AmazonSQSClient",
            method = "executeSendMessageBatch(com.amazonaws.services.sqs.model.SendMessageBatchRequest)")
    public void executeSendMessageBatch(@This Object amazonSQS, Object sendMessageBatchRequest) {
        processSendMessage(amazonSQS, sendMessageBatchRequest);
    }

    @HookPost(clazz = "com.amazonaws.services.sqs.AmazonSQSClient",
            method = "executeReceiveMessage(com.amazonaws.services.sqs.model.ReceiveMessageRequest)")
    public void executeReceiveMessage(@This Object amazonSQS, Object receiveMessageRequest) {
        processReceiveMessage(amazonSQS, receiveMessageRequest);
    }

    /**
     * Hooks the async client instead, and takes only the request argument; the AsyncHandler
     * argument of the hooked method is not bound.
     */
    @HookPost(clazz = "com.amazonaws.services.sqs.AmazonSQSAsyncClient",
            method = "receiveMessageAsync(com.amazonaws.services.sqs.model.ReceiveMessageRequest, " +
                    "com.amazonaws.handlers.AsyncHandler)")
    public void receiveMessageAsync(@This Object amazonSQS, Object receiveMessageRequest) {
        processReceiveMessage(amazonSQS, receiveMessageRequest);
    }

}
