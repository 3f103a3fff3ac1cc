/*
 * Holds a raw JSON string of WAF findings and serializes it through a custom Jackson serializer
 * that parses the string, masks values the scrubbing machinery has already seen, and writes the
 * result back out as text. When a scrubber is present, each filter object's resolved_value is
 * compared case-insensitively with the values collected on the provider, and on a match both
 * resolved_value and match_status are set to the scrubber's replacement text. Unparseable input,
 * or a tree that does not have the expected shape while a scrubber is present, is written as an
 * empty array instead.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ArrayNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.TextNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;

import io.nortevel.agent.json.NoRedactionString;
import io.nortevel.agent.json.Scrubber;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.json.ScrubbingSerializer;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

@JsonSerialize(using = WafData.WafDataSerializer.class)
public class WafData {

    /**
     * Raw JSON text, not checked here; malformed content is only handled when serialized.
     */
    public final String jsonData;

    public WafData(String jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("jsonData", jsonData).toString();
    }

    static class WafDataSerializer extends StdSerializer<WafData> {
        private final Logger logger = LoggerFactory.get(WafDataSerializer.class);
        private static final Function<String, String> TO_LOWERCASE = new Function<String, String>() {
            @Override
            public String apply(String input) {
                return input.toLowerCase(Locale.ENGLISH);
            }
        };
        private static final ObjectMapper MAPPER = new ObjectMapper();

        protected WafDataSerializer() {
            super(WafData.class);
        }

        @Override
        public void serialize(WafData value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            JsonNode tree;
            try {
                tree = MAPPER.readTree(value.jsonData);
            } catch (IOException e) {
                logger.info(e, "Replacing unrecognized WAF data with []");
                tree = new ArrayNode(MAPPER.getNodeFactory());
            }
            // Values recorded on this provider by ScrubbingSerializer's collector; these are the
            // strings that must not appear in the output.
            Set<String> strings = ScrubbingSerializer.OriginalValueCollector.collectedValues(provider);
            strings = processFoundSensitiveData(strings);
            Scrubber scrubber = ScrubbingMapper.fetchScrubber(provider);
            // Without a scrubber the parsed tree is written unchanged, with no masking.
            if (scrubber != null) {
                String replacementValue = scrubber.getReplacementValue();
                // A null replacement becomes the empty string, so matched fields are written as
                // "".
                if (replacementValue == null) {
                    replacementValue = "";
                }
                TextNode replacementNode = new TextNode(replacementValue);
                boolean res = transformTree(tree, strings, replacementNode);
                // transformTree edits the tree in place and stops at the first bad node, so
                // earlier filters may already be masked while later ones were never checked;
                // dropping the whole tree avoids writing that half-processed result.
                if (!res) {
                    // unexpected format
                    logger.info("Replacing unrecognized WAF data with []: %s", tree);
                    tree = new ArrayNode(MAPPER.getNodeFactory());
                }
            }
            // The tree is written back to text and handed to the provider wrapped in
            // NoRedactionString.
            NoRedactionString result = new NoRedactionString(MAPPER.writeValueAsString(tree));
            provider.defaultSerializeValue(result, gen);
        }

        private Set<String> processFoundSensitiveData(Set<String> original) {
            // Nulls are removed first because TO_LOWERCASE would fail on them; case variants
            // collapse, so "Secret" and "SECRET" both become "secret".
            return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(original, Predicates.notNull()), TO_LOWERCASE));
        }

        /**
         * An empty root array returns true. findPath also searches nested objects, and a missing
         * "filter" yields a missing node, which is not an array and so returns false.
         */
        private boolean transformTree(JsonNode node, Set<String> foundValues, TextNode replacementValue) {
            if (!node.isArray()) {
                return false;
            }
            for (int i = 0; i < node.size(); i++) {
                JsonNode el = node.get(i);

                if (!el.isObject()) {
                    return false;
                }

                JsonNode filter = el.findPath("filter");
                if (!filter.isArray()) {
                    return false;
                }

                for (int j = 0; j < filter.size(); j++) {
                    JsonNode fel = filter.get(j);
                    if (!fel.isObject()) {
                        return false;
                    }
                    transformFilterObject((ObjectNode) fel, foundValues, replacementValue);
                }
            }
            return true;
        }

        private void transformFilterObject(ObjectNode fel, Set<String> foundValues, TextNode replacementValue) {
            // textValue is null when the field is missing or not a string, so numeric resolved
            // values are never masked.
            String resolvedValueText = fel.findPath("resolved_value").textValue();
            if (resolvedValueText == null) {
                return;
            }
            String resolvedValue = resolvedValueText.toLowerCase(Locale.ENGLISH);
            // Example: resolved_value "Admin@X" becomes "admin@x", which matches a collected
            // "ADMIN@x", so both fields are replaced.
            if (foundValues.contains(resolvedValue)) {
                fel.replace("resolved_value", replacementValue);
                fel.replace("match_status", replacementValue);
            }
        }
    }
}
