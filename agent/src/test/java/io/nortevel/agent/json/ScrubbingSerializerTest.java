/*
 * Checks that a ScrubbingMapper built on the legacy object mapper scrubs the values of fields
 * marked JsonScrubbed as it writes them. The expected JSON shows that Java names such as apiKey
 * come out as api_key. It also shows that only values under a matching key are replaced, with "R".
 */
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
        /**
         * The declared type is Object, so the value is written according to its runtime class,
         * Credentials.
         */
        @JsonScrubbed
        public Object value = new Credentials();
    }

    static class Logins {
        @JsonScrubbed
        public List<Object> value = Arrays.<Object>asList(new Login("n"), new Login("m"));
    }

    static class Login {
        public String name;
        public String apiKey = "k";

        Login(String name) {
            this.name = name;
        }
    }

    static class Credentials {
        public String name = "n";
        public List<String> apiKey = Arrays.asList("k1", "k2");
        public String other = "x";
    }

    @Test
    void sensitiveBeanPropertyScrubsItsWholeValue() throws Exception {
        // The scrubbed field name "api_key" matches the written property name, not the Java field
        // name apiKey.
        Scrubber scrubber = DefaultScrubber.builder().scrubField("api_key").replacementValue("R").build();
        String json = new ScrubbingMapper(ObjectMapperProducer.createLegacyObjectMapper(), scrubber)
                .getObjectWriter().writeValueAsString(new Holder());
        // A list under a sensitive key keeps its shape, with each element replaced: ["k1","k2"]
        // becomes ["R","R"]. name and other stay as they are.
        assertEquals("{\"value\":{\"name\":\"n\",\"api_key\":[\"R\",\"R\"],\"other\":\"x\"}}", json);
    }

    @Test
    void aSensitiveLastKeyLeavesTheNextObjectAsItIs() throws Exception {
        Scrubber scrubber = DefaultScrubber.builder().scrubField("api_key").replacementValue("R").build();
        String json = new ScrubbingMapper(ObjectMapperProducer.createLegacyObjectMapper(), scrubber)
                .getObjectWriter().writeValueAsString(new Logins());
        // api_key is the last key of the first Login. The second Login is still written in full
        // and scrubbed only at its own api_key.
        assertEquals("{\"value\":[{\"name\":\"n\",\"api_key\":\"R\"},{\"name\":\"m\",\"api_key\":\"R\"}]}", json);
    }
}
