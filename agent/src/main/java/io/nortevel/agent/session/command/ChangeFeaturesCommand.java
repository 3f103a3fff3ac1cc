/*
 * Replaces the session's Features with the single Features object carried in the command params.
 * Returns the previous and new values under "was" and "now".
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.SessionInject;

import java.util.List;

/**
 * Command that updates the {@link Features}.
 */
public class ChangeFeaturesCommand extends Command {

    @SessionInject
    private Features.Holder featuresHolder;

    private Features newFeatures;

    @JsonProperty(required = true)
    public void setParams(List<Features> params) {
        Preconditions.checkArgument(params != null);
        // Exactly one element is accepted, and it must be a Features. An empty list, two elements,
        // or a null element throws IllegalArgumentException during deserialisation.
        Preconditions.checkArgument(params.size() == 1 && params.get(0) instanceof Features);
        this.newFeatures = params.get(0);
    }

    @JsonProperty
    public List<Features> getParams() {
        // ImmutableList.of rejects null, so this throws if params was never set.
        return ImmutableList.of(newFeatures);
    }

    @Override
    protected Object doExecute() {
        logger.info("Updating features: %s", newFeatures);
        Features oldFeatures = featuresHolder.getFeatures();
        // The old value is read before the update so it can be returned next to the new one.
        featuresHolder.updateFeatures(newFeatures);
        return ImmutableMap.of(
                "was", oldFeatures,
                "now", newFeatures
        );
    }
}
