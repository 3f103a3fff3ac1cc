/*
 * One sampling rule read from JSON. Its optional conditions (calls, random, maximum duration,
 * target per minute, maximum calls) must all accept a request for the line to collect. Unknown
 * JSON properties are ignored, and null conditions are left out when the line is written back to
 * JSON.
 */
package io.nortevel.agent.tracing.sampling;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.tracing.sampling.primitives.Calls;
import io.nortevel.agent.tracing.sampling.primitives.MaxCalls;
import io.nortevel.agent.tracing.sampling.primitives.MaxDurationMinutes;
import io.nortevel.agent.tracing.sampling.primitives.Random;
import io.nortevel.agent.tracing.sampling.primitives.TargetPerMinute;

/**
 * Conditions that are null are left out of the output, so an unset condition never appears as a
 * null entry.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamplingLine {

    @JsonProperty("calls")
    private Calls calls;

    @JsonProperty("random")
    private Random random;

    @JsonProperty("max_duration_minutes")
    private MaxDurationMinutes maxDurationMinutes;

    @JsonProperty("target_per_minute")
    private TargetPerMinute targetPerMinute;

    @JsonProperty("max_calls")
    private MaxCalls maxCalls;

    /**
     * A null condition places no limit, so a line with no conditions always returns true. The
     * checks run in a fixed order and stop at the first refusal: if random refuses, for example,
     * targetPerMinute and maxCalls are not consulted for that call.
     */
    public boolean shouldCollect() {
        if (calls != null && ! calls.shouldCollect()) {
            return false;
        }
        if (random != null && ! random.shouldCollect()) {
            return false;
        }
        if (maxDurationMinutes != null && ! maxDurationMinutes.shouldCollect()) {
            return false;
        }
        if (targetPerMinute != null && ! targetPerMinute.shouldCollect()) {
            return false;
        }
        if (maxCalls != null && ! maxCalls.shouldCollect()) {
            return false;
        }
        return true;
    }

    /**
     * Compares the five conditions field by field, which lets SamplingInstruction compare its
     * lists of lines by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SamplingLine that = (SamplingLine) o;
        return Objects.equal(calls, that.calls) &&
                Objects.equal(random, that.random) &&
                Objects.equal(maxDurationMinutes, that.maxDurationMinutes) &&
                Objects.equal(targetPerMinute, that.targetPerMinute) &&
                Objects.equal(maxCalls, that.maxCalls);
    }

    /**
     * Uses the same five fields as equals, so equal lines give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(calls, random, maxDurationMinutes, targetPerMinute, maxCalls);
    }
}
