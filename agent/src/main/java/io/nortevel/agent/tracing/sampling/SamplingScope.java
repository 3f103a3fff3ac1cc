/*
 * JSON-bound pair of an enabled flag and an optional sampling instruction, read by
 * SamplingManager.updateSamplingScope.
 */
package io.nortevel.agent.tracing.sampling;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;

public class SamplingScope {
    @JsonProperty("enabled")
    private boolean enabled;
    @JsonProperty("sampling")
    private SamplingInstruction sampling;

    public boolean isEnabled() {
        return enabled;
    }

    public SamplingInstruction getSampling() {
        return sampling;
    }

}
