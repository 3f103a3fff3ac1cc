/*
 * Runs the legacy backend client against a BackendStub server on a free port. BeforeAll prepares
 * one stub, one configuration and one HTTP client shared by every test, and each service() call
 * wraps them with a legacy object mapper and an error reporter that appends to the shared reported
 * list. sessionLifecycle walks login, app-beat, exception, batch and logout in order, since each
 * step needs the session from the login.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.config.GlobalConfigurationImpl;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.CommandResult;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.util.JvmEnv;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The legacy backend client, built as EntrypointFactories builds it, against the stand-in backend.
 */
class BackendHttpServiceImplTest {

    static BackendStub stub;
    static GlobalConfiguration config;
    static CloseableHttpClient client;
    static final List<Exception> reported = new ArrayList<Exception>();

    @BeforeAll
    static void start(@TempDir File dir) throws Exception {
        File rules = new File(dir, "rules.json");
        Files.write(rules.toPath(), "[42]".getBytes("UTF-8")); // one invalid rule
        // The stub expects token t, reports request compression as enabled at login and serves the
        // rules file, and start(0) picks any free port.
        stub = new BackendStub().token("t").features("{\"request_compression\":true}")
                .rules(rules).start(0);
        Properties props = new Properties();
        props.setProperty("token", "t");
        config = new GlobalConfigurationImpl(JvmEnv.get(), props);
        // Timeouts come from the configuration built just above from the token property and the
        // JVM environment.
        client = new CloseableHttpClientBuilder(null)
                .withConnectTimeoutMs(config.getBackendConnectTimeout())
                .withReadTimeoutMs(config.getBackendReadTimeout())
                .createHttpClient();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        stub.stop();
    }

    static BackendHttpService service(String url) {
        return BackendHttpServiceImpl.builder(client, config, URI.create(url))
                .objectMapper(ObjectMapperProducer.createLegacyObjectMapper(), DefaultScrubber.disabled(),
                        new ErrorReportingAware.ErrorReporter() {
                            @Override
                            public void reportError(Exception e) {
                                reported.add(e);
                            }
                        })
                .build();
    }

    @Test
    void sessionLifecycle() {
        BackendHttpService service = service(stub.getUrl());
        // A token the stub does not expect gives an error response rather than a thrown exception.
        assertTrue(service.login(new LoginRequest(), "bad", null).isError());

        BackendResponse<LoginResponse> login = service.login(new LoginRequest(), "t", null);
        assertFalse(login.isError(), String.valueOf(login.fetchError()));
        LoginResponse resp = login.getResponse();
        assertTrue(resp.getFeatures().requestCompression);
        // the invalid rule is dropped and reported through the reader's error reporter
        assertTrue(resp.getRules().isEmpty());
        assertEquals(1, reported.size());
        // The session takes the login's session id, features and rule set, with an empty second
        // rule set.
        Session session = new Session(resp.getSessionId(), new Features.Holder(resp.getFeatures()),
                resp.getRuleSet(), RuleSet.empty());

        // The queued command is handed back in the next app-beat response, so its uuid u1 shows as
        // the first command.
        stub.queueCommand(null, "{\"name\":\"features_get\",\"uuid\":\"u1\"}");
        BackendResponse<AppBeatResponse> beat = service.appBeat(session, new AppBeatRequest());
        assertEquals("u1", beat.getResponse().getCommands().get(0).getUuid());

        AppBeatRequest withResults = new AppBeatRequest();
        withResults.commandResults = ImmutableMap.<String, CommandResult>of(
                "u1", new CommandResult.CommandSuccess("done"));
        assertFalse(service.appBeat(session, withResults).isError());
        // Index 1 is the second app-beat, the one carrying results; it is gzip-compressed because
        // login turned request compression on, and CommandSuccess is written as status true with
        // its output.
        BackendStub.Received received = stub.received("nortevel/v1/app-beat").get(1);
        assertTrue(received.gzip);
        assertTrue(received.body.contains("\"command_results\":{\"u1\":{\"status\":true,\"output\":\"done\"}}"),
                received.body);

        ExceptionEvent event = ExceptionEvent.fromException(new IllegalStateException("boom"));
        assertFalse(service.nortevelException(session, event).isError());
        assertFalse(service.batch(session, new BatchRequest(ImmutableList.<Event>of(event))).isError());
        // The exception endpoint receives the event with its event_type, and the batch carries the
        // same event, found by its message boom.
        assertTrue(stub.received("nortevel/v0/nortevel_exception").get(0).body
                .contains("\"event_type\":\"nortevel_exception\""));
        assertTrue(stub.received("nortevel/v0/batch").get(0).body.contains("boom"));

        assertFalse(service.logout(session).isError());
        // the session is gone: 401 with an error body
        BackendResponse<AppBeatResponse> after = service.appBeat(session, new AppBeatRequest());
        // After logout the stub answers 401 with a JSON error body, which the client turns into
        // FalseStatusException.
        assertEquals(401, after.getStatus());
        assertTrue(after.fetchError() instanceof FalseStatusException);
    }

    @Test
    void errorWithoutJsonBodyIsBadHttpStatus() {
        // The extra path segment makes the stub answer 404 without a JSON error body, so the error
        // is some exception other than FalseStatusException.
        BackendResponse<LoginResponse> resp = service(stub.getUrl() + "elsewhere/")
                .login(new LoginRequest(), "t", null);
        assertEquals(404, resp.getStatus());
        assertFalse(resp.fetchError() instanceof FalseStatusException);
    }

    @Test
    void globalReporterSendsWithTokenAtMostOncePerMinute() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Built on the real JVM clock, so both reports fall within the same minute: the first
        // future yields true because it was sent, the second false because it was held back.
        GlobalExceptionReporter reporter = new GlobalExceptionReporter(service(stub.getUrl()),
                JvmTime.get(), executor);
        assertTrue(reporter.report(new RuntimeException("first")).get());
        assertFalse(reporter.report(new RuntimeException("second")).get());
        executor.shutdown();

        List<BackendStub.Received> sent = stub.received("nortevel/v0/nortevel_exception");
        // sessionLifecycle may already have posted to this path, so only the last request is
        // checked; it carries the configured token in X-Api-Key.
        BackendStub.Received last = sent.get(sent.size() - 1);
        assertEquals("t", last.header("X-Api-Key"));
        assertTrue(last.body.contains("first"));
        // No request to this path may contain the second message.
        for (BackendStub.Received r : sent) {
            assertFalse(r.body.contains("second"));
        }
    }
}
