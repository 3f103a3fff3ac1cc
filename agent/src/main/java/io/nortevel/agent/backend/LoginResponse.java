/*
 * Login response holding the session ID, features, commands and a rules pack. Deserializing it
 * runs in two steps. First, each rule element goes through NullIfExceptionRuleDeserializer, which
 * turns a rule that fails to parse into null and reports the error. Then the class-level converter
 * removes those nulls, makes the list immutable and copies packId into every remaining rule.
 * getRuleSet then wraps the rules in a RuleSet.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonParser;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JavaType;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.type.TypeFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.StdConverter;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.command.Command;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * POJO for the Nortevel login response
 */
@JsonDeserialize(converter = LoginResponse.LoginResponsePostProcessor.class)
public class LoginResponse extends AbstractRequestResponse {

    private String sessionId;
    private Features features;
    /**
     * Default values used when the JSON has no such key; for a missing "rules" key the converter
     * still produces an empty immutable list.
     */
    private List<Command> commands = Collections.emptyList();
    private List<Rule> rules = Collections.emptyList();

    @JsonProperty("pack_id") public String packId;

    public String getSessionId() {
        return sessionId;
    }

    @JsonProperty("session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Features getFeatures() {
        return features;
    }

    @JsonProperty("features")
    public void setFeatures(Features features) {
        this.features = features;
    }

    public List<Command> getCommands() {
        return commands;
    }

    @JsonProperty("commands")
    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public List<Rule> getRules() {
        return rules;
    }

    @JsonProperty("rules")
    @JsonDeserialize(contentUsing = NullIfExceptionRuleDeserializer.class)
    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    @JsonIgnore
    public RuleSet getRuleSet() {
        // The rule set takes packId as its ID only when there is at least one rule and packId is
        // set; otherwise it is named "empty". For example, an empty rules list with pack_id "p1"
        // gives "empty".
        return new RuleSet(!rules.isEmpty() && null != packId ? packId : "empty", rules);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sessionId", sessionId)
                .add("packId", packId)
                .add("features", features)
                .add("commands", commands)
                .add("rules", rules)
                .toString();
    }

    /**
     * Runs after the whole response has been bound, so packId is known by the time it is copied
     * into each rule, whatever order the JSON keys came in.
     */
    public static class LoginResponsePostProcessor extends StdConverter<LoginResponse, LoginResponse> {

        @Override
        public LoginResponse convert(LoginResponse resp) {
            // drop the rules that failed to deserialize (null entries)
            resp.rules = ImmutableList.copyOf(Iterables.filter(resp.rules, Predicates.notNull()));;

            // additionally, set back the rules pack ID for each rule
            for (Rule rule : resp.rules) {
                // Rules carry their pack ID themselves, so a single rule still shows which pack it
                // came from once it is taken out of this response.
                rule.rulesPackId = resp.packId;
            }

            return resp;
        }
    }

    /**
     * Ignores invalid rules, but report them
     */
    public static class NullIfExceptionRuleDeserializer
            extends JsonDeserializer<Rule>
            implements ErrorReportingAware {

        /**
         * Built once and shared, because the Rule type is the same for every element being
         * deserialized.
         */
        private static final JavaType RULE_TYPE = TypeFactory.defaultInstance().constructType(Rule.class);

        private final Logger logger = LoggerFactory.get(getClass());

        /**
         * Set through ErrorReportingAware; it must be set before an invalid rule shows up, because
         * the failure path calls it without a null check.
         */
        private ErrorReporter errorReporter;

        @SuppressWarnings("unchecked")
        @Override
        public Rule deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {

            // Gets the usual deserializer for Rule from the context, so valid rules are parsed
            // exactly as they would be without this wrapper; the double cast only changes the
            // generic type.
            JsonDeserializer<Rule> rootRuleDeserializer = (JsonDeserializer<Rule>) (JsonDeserializer) ctxt.findRootValueDeserializer(RULE_TYPE);

            try {
                return rootRuleDeserializer.deserialize(p, ctxt);
            } catch (Exception e) {
                logger.warn(e, "Ignoring invalid rule (parser at " + p.getCurrentLocation() + ")");
                errorReporter.reportError(e);
                // A null here stands for a rule that was dropped; LoginResponsePostProcessor later
                // removes it, so the final list holds only rules that parsed.
                return null;
            }
        }

        @Override
        public void setErrorReporter(ErrorReporter reporter) {
            this.errorReporter = reporter;
        }
    }

}
