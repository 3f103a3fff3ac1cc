/*
 * Serializes a tracing client signal wrapped in a SignalEvent inside a BatchRequest using the
 * legacy mapper, then reads back the first element of batch. Unlike the ingestion mapper, the
 * legacy one writes the event_type discriminator signal next to the signal's own point fields.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.backend.BatchRequest;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A tracing signal queued as an event and sent in a legacy batch.
 */
class SignalEventTest {

    @Test
    void signalInLegacyBatchCarriesEventTypeAndTheTransportId() throws Exception {
        ObjectMapper mapper = ObjectMapperProducer.createLegacyObjectMapper();
        TracingId tracingId = new TracingId("app1");
        SignalEvent event = new SignalEvent(
                new ClientTransport("localhost", tracingId, TransportType.REDIS).getSignal());

        // Scrubbing is disabled, so every value reaches the JSON unchanged.
        String json = new ScrubbingMapper(mapper, DefaultScrubber.disabled()).getObjectWriter()
                .writeValueAsString(new BatchRequest(ImmutableList.<Event>of(event)));

        // The legacy batch wraps its events in an array under batch.
        JsonNode written = mapper.readTree(json).path("batch").path(0);
        assertEquals("signal", written.path("event_type").asText());
        assertEquals("point", written.path("type").asText());
        assertEquals("tracing.client", written.path("signal_name").asText());
        // The REDIS transport type is written in lower case.
        assertEquals("redis", written.path("payload").path("transport").asText());
        // the id sent to the remote side is the one of the signal
        assertEquals(tracingId.getTransportId().toString(),
                written.path("payload").path("tracing_identifier").path("transport_id").asText());
    }
}
