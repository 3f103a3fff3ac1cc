/*
 * Drives backend commands through one agent run whose tests must run in @Order. The BackendStub
 * serves a temporary copy of served-v1.json; queue builds a command with a unique uuid, and
 * resultOf waits for that uuid in the app-beat bodies and cuts its JSON object out of them. For
 * request events, records and record read the request_record and batch bodies, and
 * requestThenFence sends a second request so that a missing event can be asserted. State carries
 * across tests: the whitelists, the feature set, the performance budget, the backend's action list
 * and the served rules file all persist. The last test relies on the first one's whitelisted
 * requests.
 */
package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "backend commands", "whitelists", "security actions" and "SDK calls" on one run of the
 * example application: each command is queued on the stand-in, reaches the agent in an app-beat
 * answer, and its result comes back under its uuid in a later beat. The stand-in serves the rules
 * of examples/rules/commands (seen-v1 records every request with its parameters, sdk-auth counts
 * the SDK's authTrack calls); the local rule blocked-page renders the blocked answer. The checks
 * share one run because the whitelisted metric is only sent once its 60 s sample is over: the
 * whitelists come first and that metric last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackendCommandsTest {

    static final String FEATURES = "{\"heartbeat_delay\":1,\"batch_size\":1,\"rules_signature\":false}";
    static final String LOCAL_RULES = "rules/commands/local";

    static BackendStub backend;
    static AgentRun run;
    /**
     * A temporary copy, so rulesReloadActivatesTheNewPack can overwrite it with served-v2.json
     * without touching the rules directory; stop deletes it.
     */
    static File servedRules;
    /**
     * Numbers every queued command across the class, so queue("features_get", null) might give
     * "features_get-5", and two queued commands never share a uuid.
     */
    static final AtomicInteger uuids = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        servedRules = File.createTempFile("served-rules", ".json");
        Files.copy(new File("rules/commands/served-v1.json").toPath(), servedRules.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        backend = new BackendStub().token(AgentRun.TOKEN).features(FEATURES).rules(servedRules).start(0);
        run = new AgentRun(backend, "-Dnortevel.rules=" + new File(LOCAL_RULES).getAbsolutePath())
                .awaitStarted(true);
        // the stand-in's instrumentation_enable at login hooks the rules
        resultOf("login");
    }

    @AfterAll
    static void stop() {
        // The run is closed before the backend stops.
        run.close();
        backend.stop();
        servedRules.delete();
    }

    /** Queues a command on the stand-in; answers its uuid. */
    static String queue(String name, String paramsJson) {
        // The counter suffix keeps repeated commands apart, e.g. the several paths_whitelist and
        // actions_reload calls.
        String uuid = name + "-" + uuids.incrementAndGet();
        // Builds the command JSON by concatenation, so name and paramsJson must already be valid
        // JSON text with no unescaped quotes; with null params the "params" member is left out,
        // giving {"name":"features_get","uuid":"features_get-5"}.
        backend.queueCommand(null, "{\"name\":\"" + name + "\",\"uuid\":\"" + uuid + "\""
                + (paramsJson == null ? "" : ",\"params\":" + paramsJson) + "}");
        return uuid;
    }

    /** Waits for the result of the command in an app-beat and answers it as JSON text. */
    static String resultOf(String uuid) {
        // The key ends in "{", so it matches only where the uuid is an object key holding a
        // result, not the uuid quoted elsewhere.
        String key = "\"" + uuid + "\":{";
        // Searches all app-beats received so far, joined by newlines, so a result sent in any
        // earlier beat satisfies the wait.
        run.waitFor("the result of " + uuid, () -> bodies("nortevel/v1/app-beat").contains(key));
        String beats = bodies("nortevel/v1/app-beat");
        // Points at the "{" that ends the key, taking the first occurrence. A uuid reused in
        // several beats, such as "login", therefore always yields its earliest result;
        // rulesReloadActivatesTheNewPack relies on that for the old pack id.
        int start = beats.indexOf(key) + key.length() - 1;
        int depth = 0;
        boolean inString = false;
        // Matches braces and brackets outside strings; a backslash skips the next character and a
        // quote toggles the string state. For "x-1":{"status":true,"output":{"a":"}"}} the "}"
        // inside the string is ignored and {"status":true,"output":{"a":"}"}} is returned. The
        // loop ends only by returning, or by charAt throwing if the text ends first.
        for (int i = start; ; i++) {
            char c = beats.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return beats.substring(start, i + 1);
            }
        }
    }

    /**
     * Queues and waits in one step; tests that need two commands in flight at once call queue and
     * resultOf separately.
     */
    static String command(String name, String paramsJson) {
        return resultOf(queue(name, paramsJson));
    }

    /**
     * Concatenates every body received on the path, each followed by a newline; the text covers
     * the whole class's run, not only the current test.
     */
    static String bodies(String path) {
        StringBuilder all = new StringBuilder();
        for (BackendStub.Received r : backend.received(path)) {
            all.append(r.body).append('\n');
        }
        return all.toString();
    }

    /** The request events, sent one by one or in batches. */
    static String records() {
        // Events arrive on either endpoint depending on batch_size, so both are searched.
        return bodies("nortevel/v0/request_record") + bodies("nortevel/v0/batch");
    }

    /** Waits for the event of the request marked with the parameter mark=... and answers it. */
    static String record(String mark) {
        // Matches the JSON pair "mark":"…" in the event's parameters. Only request_record is
        // searched, so callers must run while batch_size is 1.
        String query = "\"mark\":\"" + mark + "\"";
        run.waitFor("the event of " + mark, () -> bodies("nortevel/v0/request_record").contains(query));
        for (BackendStub.Received r : backend.received("nortevel/v0/request_record")) {
            if (r.body.contains(query)) {
                return r.body;
            }
        }
        throw new IllegalStateException(mark);
    }

    /** Sends a request marked with a parameter, then waits for the event of a second marked one. */
    static void requestThenFence(String path, String mark, String fence) throws Exception {
        assertEquals("200", run.request(path + (path.contains("?") ? "&" : "?") + "mark=" + mark, null, null)[0]);
        // The fence request is sent after the marked one; once its event has arrived, the callers'
        // assertions that the marked request's event is absent are made.
        assertEquals("200", run.request("/echo?mark=" + fence, null, null)[0]);
        run.waitFor("the event of " + fence, () -> records().contains(fence));
    }

    @Test
    @Order(1)
    void whitelistedPathsAndIpsAreNotCheckedByTheRules() throws Exception {
        // The params are a list holding one list of paths, and the command answers
        // {"status":true,"output":true}.
        assertEquals("{\"status\":true,\"output\":true}", command("paths_whitelist", "[[\"/sdk\"]]"));
        requestThenFence("/sdk", "wl-path", "fence-path");
        // The new list holds "/page/" and "/page/about"; "/page/home" is in neither, so its
        // missing event shows whitelisting by the "/page/" prefix.
        command("paths_whitelist", "[[\"/page/\", \"/page/about\"]]");
        requestThenFence("/page/home", "wl-prefix", "fence-prefix");

        String ips = queue("ips_whitelist", "[[\"127.0.0.1\"]]");
        String paths = queue("paths_whitelist", "[[]]");
        assertEquals("{\"status\":true,\"output\":true}", resultOf(ips));
        assertEquals("{\"status\":true,\"output\":true}", resultOf(paths));
        assertEquals("200", run.request("/echo?mark=wl-ip", null, null)[0]);

        // With both lists empty, /sdk is checked again, so the not-wl event carries the seen-v1
        // rule.
        command("ips_whitelist", "[[]]");
        requestThenFence("/sdk", "not-wl", "fence-ip");
        String records = records();
        assertTrue(records.contains("\"rule_name\":\"seen-v1\"") && records.contains("not-wl"), records);
        assertFalse(records.contains("wl-path") || records.contains("wl-prefix") || records.contains("wl-ip"), records);
        // the whitelisted metric ("/sdk" and "127.0.0.1") is checked in the last test
    }

    @Test
    @Order(2)
    void instrumentationRemoveAndEnableTakeTheRulesHooksAwayAndBack() throws Exception {
        // The login result recorded at start, whose output is the pack id "stub-" followed by hex
        // digits.
        String packId = resultOf("login");
        assertTrue(packId.matches("\\{\"status\":true,\"output\":\"stub-[0-9a-f]+\"}"), packId);
        // instrumentation_remove and instrumentation_enable both answer the same result as the
        // login, pack id included.
        assertEquals(packId, command("instrumentation_remove", null));
        // No fence here; the fence after the hooked request also covers the unhooked one.
        assertEquals("200", run.request("/echo?mark=unhooked", null, null)[0]);
        assertEquals(packId, command("instrumentation_enable", null));
        requestThenFence("/echo", "hooked", "fence-hooked");
        assertTrue(records().contains("hooked"));
        assertFalse(records().contains("unhooked"));
    }

    @Test
    @Order(3)
    void featuresGetAndUnknownCommandsAreNotImplemented() {
        String get = queue("features_get", null);
        String unknown = queue("no_such_command", "[1]");
        assertEquals("{\"status\":true,\"output\":\"not implemented\"}", resultOf(get));
        assertEquals("{\"status\":true,\"output\":\"not implemented\"}", resultOf(unknown));
    }

    @Test
    @Order(4)
    void featuresChangeSwitchesToBatchesAndBackWithoutLosingEvents() throws Exception {
        String result = command("features_change",
                "[{\"heartbeat_delay\":1,\"batch_size\":3,\"rules_signature\":false}]");
        // The result holds the old features under "was" and the new ones under "now", with
        // batch_size going from 1 to 3.
        assertTrue(result.matches(".*\"was\":\\{[^}]*\"batch_size\":1,.*\"now\":\\{[^}]*\"batch_size\":3,.*"), result);
        // the first event of its kind goes at once, the next waits for a full batch
        int batches = backend.received("nortevel/v0/batch").size();
        assertEquals("200", run.request("/echo?mark=batch-first", null, null)[0]);
        run.waitFor("the first batch", () -> bodies("nortevel/v0/batch").contains("batch-first"));
        assertEquals("200", run.request("/echo?mark=batch-held", null, null)[0]);

        command("features_change", "[" + FEATURES + "]");
        // the held event goes out when the batches end
        run.waitFor("the held event", () -> bodies("nortevel/v0/batch").contains("batch-held"));
        // Exactly two new batch posts, one carrying batch-first and one carrying the held
        // batch-held event, so the switch back lost no event.
        assertEquals(batches + 2, backend.received("nortevel/v0/batch").size());
        // Back at batch_size 1, events arrive as single request_records again.
        requestThenFence("/echo", "single", "fence-single");
        assertTrue(bodies("nortevel/v0/request_record").contains("single"));
    }

    @Test
    @Order(5)
    void getBundlePostsTheDependencies() {
        // Bundle count before the command, so the new bundle is found at this index.
        int bundles = backend.received("nortevel/v0/bundle").size();
        String result = command("get_bundle", null);
        // The output is a bare number: digits, dots, "E" and "-" are allowed.
        assertTrue(result.matches("\\{\"status\":true,\"output\":[0-9.E-]+}"), result);
        assertEquals(bundles + 1, backend.received("nortevel/v0/bundle").size());
        String bundle = backend.received("nortevel/v0/bundle").get(bundles).body;
        assertTrue(bundle.contains("\"name\":\"org.apache.tomcat-embed-core\",\"version\":\"9.0.123\""), bundle);
    }

    @Test
    @Order(6)
    void performanceBudgetSkipsTheRulesOfARequestOverBudget() throws Exception {
        // 1 ns: the first measured callback (sdk-auth) uses it up, seen-v1 is then skipped
        assertEquals("{\"status\":true,\"output\":true}", command("performance_budget", "[0.000001]"));
        // A request over budget still gets a 200: only its rules are skipped, so no event with
        // over-budget is expected.
        assertEquals("200", run.request("/sdk?user=a@example.com&login=ok&mark=over-budget", null, null)[0]);
        // A null budget removes the limit, so the in-budget request is recorded again.
        assertEquals("{\"status\":true,\"output\":true}", command("performance_budget", "[null]"));
        requestThenFence("/sdk?user=a@example.com&login=ok", "in-budget", "fence-budget");
        assertTrue(records().contains("in-budget"));
        assertFalse(records().contains("over-budget"));
        assertTrue(run.log().contains("over budget, skipping"));
    }

    @Test
    @Order(7)
    void sdkCallsAreRecordedInTheRequestsEvent() throws Exception {
        // Element 1 is the response body, in which the servlet prints each SDK call with its
        // return value and then "done".
        String[] answer = run.request("/sdk?user=alice@example.com&event=checkout&login=fail&mark=sdk-calls", null, null);
        assertEquals("200", answer[0]);
        // the agent recorded identify and track: the SDK alone answers false, as authTrack does
        assertEquals("identify true\ntrack true\nauthTrack false\ndone\n", answer[1]);
        String record = record("sdk-calls");
        assertTrue(record.contains("\"name\":\"identify\",\"args\":[{\"email\":\"alice@example.com\"},{\"plan\":\"gold\"}]"), record);
        assertTrue(record.contains("\"name\":\"track\",\"args\":[\"checkout\",{"), record);
        assertTrue(record.contains("\"source\":\"sdk-servlet\""), record);
        // the track call has the identity of the identify call
        assertTrue(record.contains("\"user_identifiers\":{\"email\":\"alice@example.com\"}"), record);
        // authTrack is counted by the rule sdk-auth, in the same event
        assertTrue(record.contains("\"observations\":[{\"category\":\"sdk-login-fail\""), record);
    }

    @Test
    @Order(8)
    void actionsBlockARangeForTheirDurationAndListUnknownActions() throws Exception {
        backend.setActions("[{\"id\":\"a-block\",\"name\":\"block_ip\",\"duration\":4,"
                + "\"parameters\":{\"ip_cidr\":[\"10.0.0.0/8\",\"127.0.0.0/24\"]}},"
                + "{\"id\":\"a-tarpit\",\"name\":\"tarpit_ip\",\"duration\":-1,\"parameters\":{}}]");
        assertEquals("{\"status\":true,\"output\":{\"status\":false,\"unsupported_actions\":[\"tarpit_ip\"]}}",
                command("actions_reload", null));
        String[] blocked = run.request("/echo?mark=ip-blocked", null, null);
        assertEquals("403", blocked[0]);
        assertTrue(blocked[1].contains("<h1>Request blocked</h1>") && !blocked[1].contains("param"), blocked[1]);
        String record = record("ip-blocked");
        assertTrue(record.contains("\"name\":\"track\",\"args\":[\"sq.action.block_ip\""), record);
        assertTrue(record.contains("\"action_id\":\"a-block\""), record);
        assertTrue(record.contains("\"output\":{\"ip\":\"127.0.0.1\"}"), record);
        // the block ends after its duration
        run.waitFor("the end of the block", () -> {
            try {
                return run.request("/echo", null, null)[0].equals("200");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(9)
    void actionsRedirectAnIp() throws Exception {
        backend.setActions("[{\"id\":\"a-redirect\",\"name\":\"redirect_ip\",\"duration\":-1,"
                + "\"parameters\":{\"ip_cidr\":[\"127.0.0.1\"],\"url\":\"https://example.invalid/moved\"}}]");
        assertEquals("{\"status\":true,\"output\":{\"status\":true}}", command("actions_reload", null));
        // Uses a raw connection with redirects off, so the 303 and its Location header can be read
        // directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.getPort()
                + "/echo?mark=redirected").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(303, c.getResponseCode());
        assertEquals("https://example.invalid/moved", c.getHeaderField("Location"));
        String record = record("redirected");
        assertTrue(record.contains("\"sq.action.redirect_ip\""), record);
        assertTrue(record.contains("\"action_id\":\"a-redirect\""), record);
    }

    @Test
    @Order(10)
    void actionsBlockAUserThroughTheSdk() throws Exception {
        backend.setActions("[{\"id\":\"a-user\",\"name\":\"block_user\",\"duration\":-1,"
                + "\"parameters\":{\"users\":[{\"email\":\"mallory@example.com\"}]}}]");
        assertEquals("{\"status\":true,\"output\":{\"status\":true}}", command("actions_reload", null));
        // alice is not in the action's users, so her request runs through to "done".
        assertEquals("identify true\ndone\n", run.request("/sdk?user=alice@example.com", null, null)[1]);
        String[] blocked = run.request("/sdk?user=mallory@example.com&mark=user-blocked", null, null);
        assertEquals("403", blocked[0]);
        assertTrue(blocked[1].contains("<h1>Request blocked</h1>") && !blocked[1].contains("done"), blocked[1]);
        String record = record("user-blocked");
        assertTrue(record.contains("\"name\":\"track\",\"args\":[\"sq.action.block_user\""), record);
        assertTrue(record.contains("\"action_id\":\"a-user\""), record);
        assertTrue(record.contains("\"output\":{\"user\":{\"email\":\"mallory@example.com\"}}"), record);
    }

    @Test
    @Order(11)
    void rulesReloadActivatesTheNewPack() throws Exception {
        // The earliest login result, i.e. the pack id before reload.
        String oldPackId = resultOf("login");
        // Overwrites the file the backend serves, so rules_reload fetches the v2 pack.
        Files.copy(new File("rules/commands/served-v2.json").toPath(), servedRules.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String result = command("rules_reload", null);
        assertTrue(result.matches("\\{\"status\":true,\"output\":\"stub-[0-9a-f]+\"}"), result);
        assertNotEquals(oldPackId, result);
        assertEquals("200", run.request("/echo?mark=reloaded", null, null)[0]);
        String record = record("reloaded");
        // Only the new pack's rule seen-v2 may fire.
        assertTrue(record.contains("\"rule_name\":\"seen-v2\"") && !record.contains("seen-v1"), record);
    }

    @Test
    @Order(12)
    void tracingEnableAnswersItsResult() {
        assertEquals("{\"status\":true,\"output\":true}",
                command("tracing_enable", "[\"e2e-\",{\"server\":{\"enabled\":false}}]"));
    }

    @Test
    @Order(13)
    void forceLogoutLogsOutAndInAgain() {
        // Login count before the logout, so the wait below needs a fresh login.
        int logins = backend.received("nortevel/v1/app-login").size();
        String result = command("force_logout", null);
        assertEquals("{\"status\":true,\"output\":true}", result);
        // get(0) is the first logout the backend received, and it must have answered 200.
        assertEquals(200, backend.received("nortevel/v0/app-logout").get(0).status);
        run.waitFor("a new login", () -> backend.received("nortevel/v1/app-login").size() > logins);
    }

    @Test
    @Order(14)
    void theWhitelistedMetricIsSent() {
        // The wait covers the 60 s sample the first test started.
        run.waitFor("the whitelisted metric", () -> bodies("nortevel/v1/app-beat").contains("\"name\":\"whitelisted\""));
        String beats = bodies("nortevel/v1/app-beat");
        int name = beats.indexOf("\"name\":\"whitelisted\"");
        // Takes the text from the last {"observation" before the first "name":"whitelisted" up to
        // that name, which is that metric's observation part.
        String metric = beats.substring(beats.lastIndexOf("{\"observation\"", name), name);
        assertTrue(metric.contains("\"/sdk\":1.0") && metric.contains("\"127.0.0.1\":1.0"), metric);
    }
}
