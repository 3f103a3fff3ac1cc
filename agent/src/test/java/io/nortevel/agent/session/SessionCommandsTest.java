/*
 * Checks that commands parsed from an app-beat response are run by a Session and that their
 * results travel in the command_results of the next app-beat request, keyed by each command's
 * uuid. newSession wires a SessionContext with a dynamic-proxy BackendHttpService driven by
 * FakeBackend, a proxy Application whose calls all return null, and real metrics, dependency and
 * whitelisting services, then reads the session from it. processCommands must run before
 * heartBeat, since the request FakeBackend captures is only set once heartBeat calls appBeat.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.AppBeatRequest;
import io.nortevel.agent.backend.AppBeatResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.LoginResponse;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.runner.WhitelistingService;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.util.JvmTime;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Commands as the backend sends them in an app-beat response, run by the session, and their
 * results as they go out with the next app-beat.
 */
class SessionCommandsTest {

    /**
     * The legacy mapper reads the app-beat JSON into AppBeatResponse and turns the captured
     * request back into a tree, so the assertion sees the serialized field names such as
     * command_results.
     */
    private final ObjectMapper mapper = ObjectMapperProducer.createLegacyObjectMapper();

    /**
     * Answers bundle with a backend error and records the app-beat request.
     */
    private static final class FakeBackend implements InvocationHandler {
        /**
         * Last AppBeatRequest seen; it stays null until appBeat is called, so the test reads it
         * only after heartBeat.
         */
        AppBeatRequest appBeatRequest;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Every bundle call fails, which is why the get_bundle command u4 reports status false
            // with the exception message backend down as its reason.
            if (method.getName().equals("bundle")) {
                return new BackendResponse<>(new IOException("backend down"));
            }
            if (method.getName().equals("appBeat")) {
                // The request is the second argument of appBeat; the first is not inspected.
                appBeatRequest = (AppBeatRequest) args[1];
                return new BackendResponse<>(new AppBeatResponse());
            }
            // Any other backend method returns null; a proxy returning null for a primitive return
            // type throws NullPointerException, so the session must not call such methods in this
            // test.
            return null;
        }
    }

    @Test
    void resultsOfTheCommandsGoWithTheNextAppBeatUnderTheirUuid() throws Exception {
        FakeBackend backend = new FakeBackend();
        Session session = newSession(backend);

        // Four commands: u1 a known name without params, u2 a name the agent does not know, u3
        // whitelisting one path given as a nested array, u4 a bundle fetch that meets the failing
        // backend.
        AppBeatResponse beat = mapper.readValue("{\"commands\": ["
                + "{\"name\": \"features_get\", \"uuid\": \"u1\"},"
                + "{\"name\": \"no_such_command\", \"uuid\": \"u2\", \"params\": [1]},"
                + "{\"name\": \"paths_whitelist\", \"uuid\": \"u3\", \"params\": [[\"/admin\"]]},"
                + "{\"name\": \"get_bundle\", \"uuid\": \"u4\"}]}", AppBeatResponse.class);
        session.processCommands(beat.getCommands());
        session.heartBeat();

        JsonNode results = mapper.valueToTree(backend.appBeatRequest).get("command_results");
        // features_get and the unknown name both yield status true with output not implemented,
        // paths_whitelist yields output true, and get_bundle yields status false with the
        // IOException message as reason.
        assertEquals(mapper.readTree("{"
                + "\"u1\": {\"status\": true, \"output\": \"not implemented\"},"
                + "\"u2\": {\"status\": true, \"output\": \"not implemented\"},"
                + "\"u3\": {\"status\": true, \"output\": true},"
                + "\"u4\": {\"status\": false, \"reason\": \"backend down\"}}"), results);
    }

    private static Session newSession(FakeBackend backend) {
        LoginResponse login = new LoginResponse();
        login.setSessionId("s1");
        // Session id s1 and an empty rule set suffice; the services are assigned to the context's
        // fields afterwards.
        SessionContext context = SessionContext.create(login, RuleSet.empty(),
                new Features.Holder(new Features()));
        context.backendHttpService = (BackendHttpService) Proxy.newProxyInstance(
                SessionCommandsTest.class.getClassLoader(),
                new Class<?>[]{BackendHttpService.class}, backend);
        context.application = (Application) Proxy.newProxyInstance(
                SessionCommandsTest.class.getClassLoader(),
                new Class<?>[]{Application.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        context.metricsService = new MetricsService(JvmTime.get());
        context.dependencyService = new DependencyService();
        // The whitelisting callback ignores each MetricObservation it is given.
        context.whitelistingService = new WhitelistingService(
                new Function<MetricObservation, Void>() {
                    @Override
                    public Void apply(MetricObservation input) {
                        return null;
                    }
                });
        // Called only once every service field is set; context.session is read afterwards.
        context.afterPropertiesSet();
        return context.session;
    }
}
