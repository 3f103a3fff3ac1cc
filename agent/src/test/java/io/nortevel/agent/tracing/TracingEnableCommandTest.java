package io.nortevel.agent.tracing;

import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.session.command.Command;
import io.nortevel.agent.session.command.TracingEnableCommand;
import io.nortevel.agent.tracing.sampling.SamplingLine;
import io.nortevel.agent.tracing.sampling.SamplingManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The tracing_enable command as the backend sends it, and the sampling it sets up.
 */
class TracingEnableCommandTest {

    @Test
    void commandSetsPrefixAndSamplingScopes() throws Exception {
        String json = "{\"name\":\"tracing_enable\",\"uuid\":\"u1\",\"params\":[\"app1\",{"
                + "\"server\":{\"enabled\":true,\"sampling\":[{\"calls\":2}]},"
                + "\"client\":{\"enabled\":true,\"sampling\":[{\"random\":1.0},{\"max_calls\":1}]},"
                + "\"producer\":{\"enabled\":true},"
                + "\"*\":{\"enabled\":true,\"sampling\":[{\"random\":0.0}, {\"max_calls\":1}]}}]}";
        TracingEnableCommand command = (TracingEnableCommand) ObjectMapperProducer
                .createLegacyObjectMapper().readValue(json, Command.class);
        command.appProperties = new AppProperties(null);
        command.execute();

        assertEquals("app1", command.appProperties.getTracingIdPrefix());
        SamplingManager sampling = command.appProperties.getSamplingManager();
        // calls: every 2nd call
        assertNull(sampling.shouldCollectAndTick("server"));
        assertNotNull(sampling.shouldCollectAndTick("server"));
        assertNull(sampling.shouldCollectAndTick("server"));
        // the last accepting line wins: the max_calls line once, then the random 1.0 line
        SamplingLine first = sampling.shouldCollectAndTick("client");
        SamplingLine later = sampling.shouldCollectAndTick("client");
        assertNotNull(later);
        assertNotSame(first, later);
        assertSame(later, sampling.shouldCollectAndTick("client"));
        // enabled without sampling lines: nothing, and no fallback to "*"
        assertNull(sampling.shouldCollectAndTick("producer"));
        // an unlisted scope falls back to "*": random 0 never, max_calls once
        assertNotNull(sampling.shouldCollectAndTick("consumer"));
        assertNull(sampling.shouldCollectAndTick("consumer"));
    }
}
