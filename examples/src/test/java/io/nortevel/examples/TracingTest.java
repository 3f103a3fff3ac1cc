package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Job "call tracing": after tracing_enable, a request that the sampling selects gives one trace,
 * committed at the end of the request, holding the incoming request and the calls the application
 * made in it: an outgoing HTTP call, JDBC connections to PostgreSQL and MariaDB (servers that
 * .ci/run starts and gives as NORTEVEL_TEST_PG_URL and NORTEVEL_TEST_MYSQL_URL) and a Mongo client.
 */
class TracingTest {

    static final String INCOMING_ID = "back.0f8fad5b-d9cb-469f-a165-70867728950e";
    /** Every second request is traced; the calls are collected whenever a request is. */
    static final String TRACING_ENABLE = "{\"name\":\"tracing_enable\",\"uuid\":\"t\",\"params\":[\"front\","
            + "{\"server\":{\"enabled\":true,\"sampling\":[{\"calls\":2}]},\"*\":{\"enabled\":true,\"sampling\":[{}]}}]}";

    @Test
    void theSampledRequestGivesOneTraceOfItsCalls() throws Exception {
        String pg = System.getenv("NORTEVEL_TEST_PG_URL");
        String mysql = System.getenv("NORTEVEL_TEST_MYSQL_URL");
        assumeTrue(pg != null && mysql != null, "NORTEVEL_TEST_PG_URL and NORTEVEL_TEST_MYSQL_URL are not set:"
                + " .ci/run starts PostgreSQL and MariaDB and sets them");
        BackendStub backend = AgentRun.backend("{\"heartbeat_delay\":1,\"batch_size\":1,\"use_signals\":true}");
        try (AgentRun run = new AgentRun(backend).awaitStarted(true)) {
            backend.queueCommand(null, TRACING_ENABLE);
            run.waitFor("tracing on", () -> run.log().contains("Tracing with prefix front"));
            String query = "/trace?url=" + enc(backend.getUrl() + "ping") + "&pg=" + enc(pg)
                    + "&mysql=" + enc(mysql) + "&mongo=" + enc("mongodb://127.0.0.1:1/");
            for (int i = 1; i <= 3; i++) {
                assertEquals("http 200\npg 1\nmysql 1\nmongo client\n", get(run.getPort(), query, i));
            }
            // the untraced requests' calls are sent one by one
            run.waitFor("the trace and the other requests' calls", () -> batches(backend, "trace").size() == 1
                    && batches(backend, "point").stream().filter(b -> b.contains("\"signal_name\":\"tracing.client\"")
                    && b.contains("\"transport\":\"postgres\"")).count() == 2);
            String trace = batches(backend, "trace").get(0);
            assertTrue(trace.contains("\"x-request-number\":\"2\""), trace);
            assertTrue(trace.contains("\"path\":\"/trace\"") && trace.contains("\"status\":200"), trace);
            assertTrue(trace.contains("\"signal_name\":\"tracing.server\"")
                    && trace.contains("\"transport_id\":\"0f8fad5b-d9cb-469f-a165-70867728950e\""), trace);
            for (String transport : new String[]{"http", "postgres", "mysql", "mongo"}) {
                assertTrue(trace.contains("\"transport\":\"" + transport + "\""), transport + " in " + trace);
            }
            // the outgoing HTTP call carried the id of its client signal
            List<BackendStub.Received> pings = backend.received("ping");
            assertEquals(3, pings.size());
            String id = pings.get(1).header("X-Nortevel-Tracing-Identifier");
            assertTrue(id != null && id.startsWith("front.") && trace.contains(id.substring(6)), id + " in " + trace);
        } finally {
            backend.stop();
        }
    }

    /** The bodies of the one-signal batches of the given type ("trace" or "point"). */
    static List<String> batches(BackendStub backend, String type) {
        return backend.received("ingestion/batches").stream().map(r -> r.body)
                .filter(b -> b.endsWith("\"type\":\"" + type + "\"}]")).collect(Collectors.toList());
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A GET with the header X-Request-Number (and the incoming tracing id on request 2). */
    static String get(int port, String pathAndQuery, int n) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        c.setRequestProperty("X-Request-Number", Integer.toString(n));
        if (n == 2) {
            c.setRequestProperty("X-Nortevel-Tracing-Identifier", INCOMING_ID);
        }
        int status = c.getResponseCode();
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String body = s.hasNext() ? s.next() : "";
            assertEquals(200, status, body);
            return body;
        }
    }
}
