/*
 * Removes or masks sensitive parts of a Jackson JSON tree in place. A Builder collects field
 * names, stored lowercase, along with an optional value regex and an optional replacement text.
 * scrubNode then walks the tree depth first: it drops or masks fields whose name matches, masks or
 * drops strings in which the regex finds a match, and recurses into arrays and objects. Without a
 * replacement, anything that matches is removed rather than masked.
 */
package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ArrayNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.TextNode;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Utility class that removes sensitive data from a json node</p>
 * <h3>Example</h3>
 * <pre>
 * JsonNode node = ...;
 * Scrubber scrubber = Scrubber.builder()
 *                              .replacementValue("[SECRET]")
 *                              .scrubField("driver_license_number")
 *                              .scrubValuesRegex(Pattern.compile("1\\d{2}[0-1]\\d(2[A-B]|\\d{2})\\d{6}\\d{2}"))
 *                              .build();
 * JsonNode scrubbedNode = scrubber.scrubJson(node);
 * </pre>
 */
public class Scrubber {

    /**
     * Lowercased by scrubField, so name matching ignores case: configuring "SSN" matches a field
     * named "Ssn".
     */
    private final Set<String> fieldsToRemove;

    private final Pattern valueRegex;

    /**
     * When null, matching fields and values are removed instead of replaced.
     */
    private final String replacementValue;

    private Scrubber(Builder builder) {
        this.fieldsToRemove = builder.fieldsToRemove;
        Preconditions.checkArgument(fieldsToRemove != null);
        this.valueRegex = builder.valueRegex;
        this.replacementValue = builder.replacementValue;
    }

    /**
     * With no fields and no regex, scrubJson returns the node unchanged.
     */
    public static Scrubber disabled() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Set<String> fieldsToRemove = new HashSet<String>();

        private Pattern valueRegex;

        private String replacementValue;

        private Builder() {}

        public Builder replacementValue(String replacementValue) {
            Preconditions.checkArgument(replacementValue != null);
            this.replacementValue = replacementValue;
            return this;
        }

        public Builder scrubValuesRegex(Pattern regex) {
            this.valueRegex = regex;
            return this;
        }

        public Builder scrubField(String field) {
            Preconditions.checkArgument(field != null);
            fieldsToRemove.add(field.toLowerCase());
            return this;
        }

        public Builder scrubFields(Collection<String> fields) {
            Preconditions.checkArgument(fields != null);
            for (String field : fields) {
                scrubField(field);
            }
            return this;
        }

        public Scrubber build() {
            return new Scrubber(this);
        }

    }

    /**
     *
     * @param node the node to scrub
     * @return if node itself matches the scrubbing conditions, null or the replacement value is returned,
     * otherwise the node itself is returned with its object fields scrubbed
     */
    public JsonNode scrubJson(JsonNode node) {
        // The root has no field name, so only the regex can replace or drop it; a null return
        // means the whole input was scrubbed.
        return scrubNode(null, node);
    }

    private JsonNode scrubNode(String attributeName, JsonNode node) {
        // A named field is masked only when it holds text and a replacement is set; objects,
        // arrays and numbers under that name, or any value when there is no replacement, are
        // dropped. With field "ssn" and "[X]", {"ssn":"1","card":{"ssn":[1]}} becomes
        // {"ssn":"[X]","card":{}}.
        if (shouldScrubAttribute(attributeName)) {
            if (node.isTextual() && replacementValue != null) {
                return new TextNode(replacementValue);
            } else {
                return null;
            }
        }
        if (valueRegex != null && node.isTextual()) {
            final Matcher matcher = valueRegex.matcher(node.asText());

            if (matcher.find()) {
                if (replacementValue == null) {
                    return null;
                } else {
                    // Only the matched parts are replaced: "id 123" with \d+ and "[X]" gives "id
                    // [X]". The replacement is quoted, so "$" and "\" in it are taken literally.
                    return TextNode.valueOf(matcher.replaceAll(Matcher.quoteReplacement(replacementValue)));
                }
            }
        }

        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            // Walks backwards so that removing index i does not shift elements not yet visited.
            // Elements have no field name, so only the regex applies to them directly.
            for (int i = array.size() - 1; i >= 0; i--) {
                JsonNode scrubbedElement = scrubNode(null, array.get(i));
                if (scrubbedElement == null) {
                    array.remove(i);
                } else {
                    array.set(i, scrubbedElement);
                }
            }
        }

        // fields() yields nothing for non-object nodes, so arrays and scalars pass through this
        // loop untouched; removal goes through the iterator to keep the iteration valid.
        Iterator<Map.Entry<String, JsonNode>> children = node.fields();
        while (children.hasNext()) {
            Map.Entry<String, JsonNode> child = children.next();
            String key = child.getKey();
            JsonNode childNode = child.getValue();
            JsonNode scrubbedNode = scrubNode(key, childNode);
            if (scrubbedNode == null) {
                children.remove();
            } else if (node instanceof ObjectNode) {
                ((ObjectNode) node).replace(key, scrubbedNode);
            }
        }

        // Containers are changed in place and returned as the same instance.
        return node;
    }

    private boolean shouldScrubAttribute(String attributeName) {
        return attributeName != null && fieldsToRemove.contains(attributeName.toLowerCase());
    }

}
