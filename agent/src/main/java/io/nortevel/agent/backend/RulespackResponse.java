/*
 * Rules pack response: a pack ID and the list of rules. After binding, the class-level converter
 * drops null rule entries, makes the list immutable and copies the pack ID into each rule, so
 * every rule knows which pack it came from.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.StdConverter;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;

import java.util.Collections;
import java.util.List;

/**
 * POJO for the Nortevel Rulespack response
 */
@JsonDeserialize(converter = RulespackResponse.RulespackResponsePostProcessor.class)
public class RulespackResponse extends AbstractRequestResponse {

    private String packId;
    /**
     * Stays an empty list when the JSON has no "rules" key, which keeps the converter away from a
     * null list.
     */
    private List<Rule> rules = Collections.emptyList();

    public List<Rule> getRules() {
        return rules;
    }

    @JsonProperty("rules")
    public void setRules(List<Rule> rules) {
        // Rejects a JSON null for "rules" with an IllegalArgumentException during deserialization,
        // so the converter always gets a list to filter.
        Preconditions.checkArgument(rules != null);
        this.rules = rules;
    }

    public String getPackId() {
        return packId;
    }

    @JsonProperty("pack_id")
    public void setPackId(String packId) {
        this.packId = packId;
    }

    public static class RulespackResponsePostProcessor extends StdConverter<RulespackResponse, RulespackResponse> {

        @Override
        public RulespackResponse convert(RulespackResponse value) {
            // drop null entries from the rules list
            value.rules = ImmutableList.copyOf(Iterables.filter(value.rules, Predicates.notNull()));;

            // additionally, set back the rules pack ID for each rule
            for (Rule rule : value.rules) {
                // Done after binding, so the pack ID is already set whatever order the keys came
                // in.
                rule.rulesPackId = value.packId;
            }

            return value;
        }
    }

}
