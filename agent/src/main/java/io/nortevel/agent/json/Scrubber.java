package io.nortevel.agent.json;

/**
 * Decides by field name or by value which JSON values are replaced with getReplacementValue().
 */
public interface Scrubber {

    /**
     * Decides whether a field with the given name should be scrubbed.
     *
     * @param fieldName The name of a field
     * @return true iff the entry should be scrubbed
     */
    boolean shouldScrubAttribute(String fieldName);

    /**
     * Decides whether a given string should be scrubbed.
     *
     * @param value The value of a field
     * @return true if the value should be scrubbed
     */
    boolean shouldScrubText(String value);

    /**
     * Returns the string with which scrubbed JSON values should be replaced.
     */
    String getReplacementValue();
}
