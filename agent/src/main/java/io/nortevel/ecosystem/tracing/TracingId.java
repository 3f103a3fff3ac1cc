/*
 * Identifies a traced request by a prefix and a UUID. toString renders them as "prefix.uuid" and
 * valueOf parses that form back into an equal id, since equality and hashing use both parts.
 */
package io.nortevel.ecosystem.tracing;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracingId {

    private final String prefix;
    private final UUID transportId;

    public static final String TRACING_ID_HEADER = "X-Nortevel-Tracing-Identifier";
    /**
     * Requires lowercase hex in 8-4-4-4-12 groups at the very end, so uppercase UUIDs are
     * rejected. The greedy prefix may hold dots, so "a.b.<uuid>" gives the prefix "a.b".
     */
    private static final Pattern TRACING_ID_REGEX = Pattern.compile("^(.+)\\.([a-f0-9]{8}-[a-f0-9]{4}(-[a-f0-9]{4}){3}[a-f0-9]{8})$");

    public TracingId(String prefix) {
        this.prefix = prefix;
        // Each instance draws a new random UUID, so two ids built from the same prefix are not
        // equal.
        this.transportId = UUID.randomUUID();
    }

    private TracingId(String prefix, UUID transportId) {
        this.prefix = prefix;
        this.transportId = transportId;
    }

    public String getPrefix() {
        return prefix;
    }

    public UUID getTransportId() {
        return transportId;
    }

    public static TracingId valueOf(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given string is null or empty.");
        }
        Matcher matcher = TRACING_ID_REGEX.matcher(value);
        if (matcher.find()) {
            String prefix = matcher.group(1);
            UUID transportId = UUID.fromString(matcher.group(2));

            return new TracingId(prefix, transportId);
        }

        throw new IllegalArgumentException("Given string is not correct tracingId.");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TracingId tracingId = (TracingId) o;
        return Objects.equal(prefix, tracingId.prefix) &&
                Objects.equal(transportId, tracingId.transportId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(prefix, transportId);
    }

    @Override
    public String toString() {
        return prefix + "." + transportId;
    }
}
