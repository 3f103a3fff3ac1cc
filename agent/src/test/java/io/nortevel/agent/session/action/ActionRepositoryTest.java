/*
 * Parses one actions pack holding a block, a redirect, a user block and an unsupported action,
 * then checks two paths: ActionsReloadCommand reporting the unknown action name, and an
 * ActionRepository answering IP and user lookups. FakeTime replaces the clock so expiry is driven
 * by advancing now rather than by waiting. Supported actions are configured into the repository,
 * and lookups are made before and after 61 seconds pass.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.backend.ActionsPackResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.session.command.ActionsReloadCommand;
import io.nortevel.agent.util.JvmTime;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Security actions as the backend sends them in an actions pack, and the lookups they answer.
 */
class ActionRepositoryTest {

    /**
     * b1 has duration -1 and still matches after the clock advances, while r1 and u1 have duration
     * 60 and no longer match after 61 000 ms; x1 has a name the agent does not support and no
     * parameters.
     */
    private static final String PACK = "{\"actions\": ["
            + "{\"id\": \"b1\", \"name\": \"block_ip\", \"duration\": -1,"
            + "  \"parameters\": {\"ip_cidr\": [\"10.0.0.0/8\"]}},"
            + "{\"id\": \"r1\", \"name\": \"redirect_ip\", \"duration\": 60,"
            + "  \"parameters\": {\"ip_cidr\": [\"10.1.2.3\", \"2001:db8::/32\"],"
            + "  \"url\": \"https://example.invalid/\"}},"
            + "{\"id\": \"u1\", \"name\": \"block_user\", \"duration\": 60,"
            + "  \"parameters\": {\"users\": [{\"email\": \"a@example.invalid\"}]}},"
            + "{\"id\": \"x1\", \"name\": \"frobnicate\", \"duration\": 60}]}";

    private static final class FakeTime extends JvmTime {
        /**
         * Starts at a fixed instant; tests move it forward by adding to now.
         */
        long now = 1_000_000L;

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }

    private final FakeTime time = new FakeTime();

    private static ActionsPackResponse parsePack() throws Exception {
        return ObjectMapperProducer.createLegacyObjectMapper()
                .readValue(PACK, ActionsPackResponse.class);
    }

    @Test
    void reloadListsTheUnknownActionAsUnsupported() throws Exception {
        final ActionsPackResponse pack = parsePack();
        ActionsReloadCommand command = new ActionsReloadCommand();
        // Every backend call answers with the parsed pack, so the reload sees the same four
        // actions.
        command.backendHttpService = (BackendHttpService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BackendHttpService.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return new BackendResponse<>(pack);
                    }
                });
        command.securityResponseService = new SecurityResponseService();
        command.jvmTime = time;

        // Status is false because one action is unsupported; the set lists the name frobnicate,
        // not the id x1.
        assertEquals(ImmutableMap.of("status", false,
                        "unsupported_actions", ImmutableSet.of("frobnicate")),
                command.execute());
    }

    @Test
    void matchesRangesAndUsersUntilExpiry() throws Exception {
        ActionRepository repository = new ActionRepository(time);
        for (Action action : parsePack().actions) {
            // Only supported actions are configured, so x1 never reaches the repository.
            if (action.isSupported()) {
                action.configure(repository);
            }
        }
        Map<String, String> user = ImmutableMap.of("email", "a@example.invalid");

        assertIp(repository, "10.200.0.1", "b1", BlockActionData.class);
        // in both the blocked /8 and the redirect: the block wins
        assertIp(repository, "10.1.2.3", "b1", BlockActionData.class);
        // 2001:db8:0:1::5 falls inside 2001:db8::/32, the IPv6 range of r1.
        assertIp(repository, "2001:db8:0:1::5", "r1", RedirectActionData.class);
        assertFalse(lookup(repository, "11.0.0.1").isPresent());
        assertEquals("u1", repository.lookupUser(user).get().getId());
        // User matching goes by the email value; another address finds nothing.
        assertFalse(repository.lookupUser(ImmutableMap.of("email", "b@example.invalid"))
                .isPresent());

        // 61 000 ms moves the clock past the 60 duration of r1 and u1 but leaves b1 with its -1
        // duration in force.
        time.now += 61_000L;
        assertFalse(lookup(repository, "2001:db8::1").isPresent());
        assertFalse(repository.lookupUser(user).isPresent());
        assertIp(repository, "10.1.2.3", "b1", BlockActionData.class);
    }

    private static Optional<AbstractActionData> lookup(ActionRepository repository, String ip) {
        return repository.lookupInetAddress(InetAddresses.forString(ip));
    }

    private static void assertIp(ActionRepository repository, String ip, String id,
                                 Class<?> type) {
        // get() throws if no action matches, failing the test.
        AbstractActionData data = lookup(repository, ip).get();
        assertEquals(id, data.getId());
        assertTrue(type.isInstance(data), ip + " -> " + data);
    }
}
