/*
 * Payload of the app beat call: metric samples, plus command results keyed by string.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.session.CommandResult;

import java.util.List;
import java.util.Map;

/**
 * Null or empty fields are left out of the JSON, so a beat with nothing to report sends neither
 * field.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AppBeatRequest {
    public List<MetricSample> metrics;
    public Map<String, CommandResult> commandResults;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("metrics", metrics)
                .add("commandResults", commandResults).toString();
    }
}
