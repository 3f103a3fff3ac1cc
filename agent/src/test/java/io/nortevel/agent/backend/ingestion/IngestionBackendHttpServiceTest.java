/*
 * Checks the ingestion backend service end to end against a BackendStub HTTP server. A session id
 * is first obtained by posting to the stub's app-login route. A mixed batch, an agent message, an
 * app beat and a trace report then go through the service, and the test inspects what the stub
 * recorded and what the service returned. The service shares the test's Apache client and writes
 * through a scrubbing writer with scrubbing disabled, so the recorded bodies read back unchanged
 * with the same ingestion mapper. The stub is started before its URL is used, and the client and
 * stub are closed after each test.
 */
package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.backend.AgentMessage;
import io.nortevel.agent.backend.AppBeatRequest;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.BatchRequest;
import io.nortevel.agent.backend.StatusResponse;
import io.nortevel.agent.config.GlobalConfigurationImpl;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.SignalEvent;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.metric.SumMetric;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.IngestionHttpClientBuilder;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.exception.AuthenticationException;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.relocated.org.apache.http.client.methods.CloseableHttpResponse;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpPost;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.relocated.org.apache.http.impl.client.HttpClients;
import io.nortevel.agent.relocated.org.apache.http.util.EntityUtils;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.runner.DeliveryStrategy;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.util.JvmEnv;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.ecosystem.tracing.TracingId;
import io.nortevel.ecosystem.tracing.dto.TransportType;
import io.nortevel.ecosystem.transport.ClientTransport;
import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ingestion backend, built as EntrypointFactories builds it, against the stand-in backend.
 */
class IngestionBackendHttpServiceTest {

    /**
     * The same ingestion mapper feeds the service's writer and parses the recorded bodies, so
     * assertions see the ingestion schema exactly as it was sent.
     */
    private final ObjectMapper mapper =
            ObjectMapperProducer.createObjectMapperForIngestion(new SystemInformation());
    /**
     * One client serves both the login post and the service, which receives it through
     * withExplicitHttpClient; it is closed in stop.
     */
    private final CloseableHttpClient client = HttpClients.createDefault();
    private final BackendStub stub = new BackendStub();

    /**
     * The token property set here is what the session-less agentMessage call later carries in
     * X-Api-Key. The URL passed in is the base under which the stub records the ingestion/batches
     * and ingestion/signals calls.
     */
    private IngestionBackendHttpService service(String ingestionUrl) {
        Properties props = new Properties();
        props.setProperty("token", "t");
        return new IngestionBackendHttpService(null, new IngestionHttpClientBuilder()
                .withAlternativeIngestionURL(ingestionUrl)
                .withExplicitHttpClient(client)
                .withCustomObjectWriter(
                        new ScrubbingMapper(mapper, DefaultScrubber.disabled()).getObjectWriter())
                .createWithoutAuthentication(),
                new GlobalConfigurationImpl(JvmEnv.get(), props));
    }

    /**
     * Default features and empty rule sets are enough here; the calls under test only need the id,
     * which the batch check finds in X-Session-Key.
     */
    private static Session session(String id) {
        return new Session(id, new Features.Holder(new Features()), RuleSet.empty(), RuleSet.empty());
    }

    /** A session of the stand-in, from a login. */
    private Session login() throws Exception {
        // The route is joined straight onto getUrl, which therefore already ends with a separator,
        // as the ingestion URL built in the test also does.
        HttpPost post = new HttpPost(stub.getUrl() + "nortevel/v1/app-login");
        post.setHeader("X-Api-Key", "t");
        try (CloseableHttpResponse response = client.execute(post)) {
            // The try-with-resources closes the response after its body is read, returning the
            // connection to the shared client before the service uses it.
            return session(mapper.readTree(EntityUtils.toString(response.getEntity())).path("session_id").asText());
        }
    }

    /**
     * Runs after each test: the client is closed first, then the stub server is stopped.
     */
    @AfterEach
    void stop() throws Exception {
        client.close();
        stub.stop();
    }

    @Test
    void eventsArePostedAsSignalsAndErrorsBecomeResponses() throws Exception {
        // The stub is started before anything reads getUrl, so the service and the login are built
        // only after this line.
        stub.start(0);
        IngestionBackendHttpService service = service(stub.getUrl() + "ingestion/");
        Session session = login();
        // One sample for the window 0 to 60000 ms with a single observation; it is added twice to
        // the batch below.
        MetricSample sample = new MetricSample(new SumMetric("calls", 60), 0L, 60_000L,
                ImmutableMap.of("k", 1.0));
        // Three events that expand to four signals: one from the signal event, two from the two
        // samples, and one from the exception.
        BatchRequest batch = new BatchRequest(ImmutableList.<Event>of(
                new SignalEvent(new ClientTransport("localhost", new TracingId("p"),
                        TransportType.MYSQL).getSignal()),
                new DeliveryStrategy.MetricSamplesIngestionEvent(ImmutableList.of(sample, sample)),
                ExceptionEvent.fromException(new IllegalStateException("boom"))));

        assertFalse(service.batch(session, batch).isError());
        // The first request the stub recorded on the batches route; the session key header must
        // match the id returned by login.
        BackendStub.Received received = stub.received("ingestion/batches").get(0);
        assertEquals(session.getSessionId(), received.header("X-Session-Key"));
        JsonNode signals = mapper.readTree(received.body);
        // 1 signal + 2 samples + 1 exception = 4. Index 1 is the second copy of the sample, so it
        // is not checked separately.
        assertEquals(4, signals.size());
        assertEquals("tracing.client", signals.path(0).path("signal_name").asText());
        assertEquals("sq.agent.metric.calls", signals.path(2).path("signal_name").asText());
        assertEquals("sq.agent.exception", signals.path(3).path("signal_name").asText());

        // session-less: authenticated by the configured token
        assertFalse(service.agentMessage(new AgentMessage("warn", "m")).isError());
        // The configured token, not a session, authenticates this call.
        assertEquals("t", stub.received("ingestion/signals").get(0).header("X-Api-Key"));

        // no legacy service for the control calls (global reporter)
        assertTrue(service.appBeat(session, new AppBeatRequest()).isError());

        // ingestion answers 401 to an unknown session
        BackendResponse<StatusResponse> refused = service.reportTrace(session("unknown"), new Trace());
        // The 401 does not propagate as an exception; it is carried inside the response and read
        // back with fetchError.
        assertTrue(refused.fetchError() instanceof AuthenticationException);
    }
}
