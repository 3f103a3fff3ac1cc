package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;

import java.util.Arrays;

/**
 * What the stand-in received from a run, for the rule tests.
 */
final class Reports {

    private Reports() {
    }

    /** The body of the request record (or batch) that carries an attack of the rule and the texts. */
    static String attack(AgentRun run, String rule, String... texts) {
        String[] all = Arrays.copyOf(texts, texts.length + 1);
        all[texts.length] = "\"rule_name\":\"" + rule + "\"";
        return received(run, "the attack of " + rule, all, "nortevel/v0/request_record", "nortevel/v0/batch");
    }

    /** The first body received on one of the paths that contains all the texts, waited for. */
    static String received(AgentRun run, String what, String[] texts, String... paths) {
        String[] body = new String[1];
        run.waitFor(what, () -> {
            for (String path : paths) {
                for (BackendStub.Received received : run.backend.received(path)) {
                    if (Arrays.stream(texts).allMatch(received.body::contains)) {
                        body[0] = received.body;
                        return true;
                    }
                }
            }
            return false;
        });
        return body[0];
    }
}
