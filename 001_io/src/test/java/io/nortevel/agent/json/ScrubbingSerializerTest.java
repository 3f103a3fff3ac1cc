package io.nortevel.agent.json;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Scrubbing of a {@link JsonScrubbed} value as the backend client writes it.
 */
class ScrubbingSerializerTest {

    static class Holder {
        @JsonScrubbed
        public Object value = new Credentials();
    }

    static class Credentials {
        public String name = "n";
        public List<String> apiKey = Arrays.asList("k1", "k2");
        public String other = "x";
    }

    @Test
    void sensitiveBeanPropertyScrubsItsWholeValue() throws Exception {
        Scrubber scrubber = DefaultScrubber.builder().scrubField("api_key").replacementValue("R").build();
        String json = new ScrubbingMapper(ObjectMapperProducer.createLegacyObjectMapper(), scrubber)
                .getObjectWriter().writeValueAsString(new Holder());
        assertEquals("{\"value\":{\"name\":\"n\",\"api_key\":[\"R\",\"R\"],\"other\":\"x\"}}", json);
    }
}
