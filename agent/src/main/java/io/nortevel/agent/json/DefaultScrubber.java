/*
 * Decides which JSON attributes and text values get scrubbed, and supplies the replacement string.
 * A Builder collects lowercased field names, an optional value pattern and the replacement.
 * build() then hands the builder to the private constructor, which takes over the builder's field
 * set. Attribute checks are case-insensitive name lookups, and text checks search for the pattern
 * anywhere in the value.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultScrubber implements Scrubber {

    private final Set<String> fieldsToRemove;
    private final Pattern valueRegex;
    private final String replacementValue;

    private DefaultScrubber(Builder b) {
        // The builder's own set is kept, not copied, so scrubField calls made on the builder after
        // build() still change this scrubber.
        this.fieldsToRemove = b.fieldsToRemove;
        Preconditions.checkArgument(fieldsToRemove != null);
        this.valueRegex = b.valueRegex;
        this.replacementValue = b.replacementValue;
    }

    /**
     * Same as {@code builder().build()}. Disables scrubbing: no field is
     * scrubbed
     */
    public static Scrubber disabled() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String replacementValue;
        private Pattern valueRegex;
        private final Set<String> fieldsToRemove = new HashSet<String>();

        private Builder() {
            // prevent instantiation outside enclosing class
        }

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
            // Names are lowercased with a fixed English locale here and in shouldScrubAttribute,
            // so "Password" and "PASSWORD" both match the stored "password" whatever the default
            // locale is.
            this.fieldsToRemove.add(field.toLowerCase(Locale.ENGLISH));
            return this;
        }

        public Builder scrubFields(Collection<String> fields) {
            Preconditions.checkArgument(fields != null);
            for (String field : fields) {
                this.scrubField(field);
            }
            return this;
        }

        /**
         * Builds a scrubber; values not set explicitly in the builder keep
         * their defaults, that is the scrubber only enables scrubbing of the
         * fields set explicitly via one of the scrubField* methods
         */
        public Scrubber build() {
            return new DefaultScrubber(this);
        }
    }

    @Override
    public boolean shouldScrubAttribute(String attributeName) {
        return attributeName != null
                && fieldsToRemove.contains(attributeName.toLowerCase(
                        Locale.ENGLISH));
    }

    @Override
    public boolean shouldScrubText(String text) {
        if (valueRegex == null) {
            return false; // scrubbing not enabled
        }
        Matcher matcher = valueRegex.matcher(text);
        // find() accepts a match anywhere in the text: the pattern \d{4} scrubs "card 1234 end"
        // even though the whole string does not match it.
        return matcher.find();
    }

    @Override
    public String getReplacementValue() {
        // Stays null unless replacementValue was called on the builder.
        return replacementValue;
    }

}
