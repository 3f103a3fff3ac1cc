/*
 * Models one rule read from JSON. Jackson fills the public fields, then
 * RuleDeserializationPostProcessor builds the callbacks object from the hookpoint and the raw
 * callback definition. When RuleSaveRawDataDeserializer is used, it also keeps the whole parsed
 * tree in rawData. The data and payload getters supply defaults when the JSON left those
 * properties out, and containsPayload tests report sections against that payload list.
 * checkSignatures verifies the rule against the signature for the version the runtime can
 * currently check, and close releases the callback.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.callback.Callback;
import io.nortevel.agent.metric.Metric;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonParser;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.type.TypeReference;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.TreeTraversingParser;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionDeserializer;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listed properties may appear in rule JSON but are skipped rather than bound. The converter
 * named below runs on every bound Rule, so callbacks is assigned before the rule is returned.
 */
@JsonIgnoreProperties(value = {
        "agent_version",
        "dependencies",
        "pre_processing",
        "post_processing",
        "nortevel_alerting",
        "dirname",
        "framework",
        "language",
        "security_plugins",
        "app_select",
})
@JsonDeserialize(converter = RuleDeserializationPostProcessor.class)
public class Rule {
    public static final String DEFAULT_PACK_ID = "0000000000000000000000000000000000000000";
    private static final List<String> PAYLOAD_ALL_SECTIONS =
            ImmutableList.of("request", "local", "params", "rule", "headers", "context");
    /**
     * raw data (with all properties) of the rule
     */
    @JsonIgnore
    public JsonNode rawData;
    @JsonIgnore
    public String rulesPackId = Rule.DEFAULT_PACK_ID;
    @JsonProperty("name")
    public String name;
    @JsonProperty("title")
    public String title;
    @JsonProperty("description")
    public String description;
    /**
     * the type of attack this rule protects against
     */
    @JsonProperty("attack_type")
    public String attackType;
    @JsonProperty("date_created")
    public Date dateCreated;
    // Defaults to true, so a rule whose JSON has no "enabled" property is treated as enabled.
    @JsonProperty("enabled")
    public boolean enabled = true;
    @JsonProperty("beta")
    public boolean beta;
    @JsonProperty("block")
    public boolean block;
    @JsonProperty("test")
    public boolean test;
    @JsonProperty("priority")
    public int priority;
    /**
     * any data attached to the rule
     */
    @JsonProperty("data")
    private Map<String, Object> data;
    @JsonProperty("call_count_interval")
    public int callCountInterval;
    /**
     * Callback may not be directly deserialized, callback is created dynamically based on this
     */
    @JsonProperty("callbacks")
    Map<String, Object> callbackDefinition;
    // Never read from JSON; RuleDeserializationPostProcessor.convert assigns it, and
    // RuleExecutablePayload rejects a rule where it is still null.
    @JsonIgnore
    public io.nortevel.agent.callback.Callback callbacks;
    @JsonProperty("hookpoint")
    public HookPointDefinition hookpoint;
    @JsonDeserialize(contentAs = Condition.class, contentUsing = ConditionDeserializer.class)
    public Map<String, Condition> conditions = ImmutableMap.of();
    // Empty by default, so the post processor's loop over metrics has a list to walk when the JSON
    // omits them.
    @JsonProperty("metrics")
    public List<Metric> metrics = ImmutableList.of();
    /**
     * the payload that should be reported if the rule triggers
     */
    @JsonProperty("payload")
    private List<String> payload;
    @JsonProperty("reactive")
    public Reactive reactive;
    @JsonProperty("signature")
    public Map<String, RuleSignature> signatures;

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    // Never returns null: an absent data map reads as an immutable empty map, so callers must not
    // add entries to the result in that case.
    @JsonProperty("data")
    public Map<String, Object> getData() {
        if (data == null) {
            return Collections.emptyMap();
        } else {
            return data;
        }
    }

    // A null payload means no list was given and reads as all six sections, so every
    // containsPayload check for one of those section names then succeeds.
    @JsonProperty("payload")
    public List<String> getPayload() {
        if (payload == null) {
            return PAYLOAD_ALL_SECTIONS;
        } else {
            return payload;
        }
    }

    public void setPayload(List<String> payload) {
        this.payload = payload;
    }

    public boolean containsPayload(String section) {
        return getPayload().contains(section);
    }

    // True if the whole section is listed or its dotted "section.subsection" form is. For example,
    // with payload ["headers.x"], the call ("headers", "x") is true while
    // containsPayload("headers") alone is false.
    public boolean containsPayload(String section, String subsection) {
        return containsPayload(section) || getPayload().contains(section + '.' + subsection);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("block", block).toString();
    }

    /**
     * Verifies the signature of the currently available signature version, throwing if it is missing or
     * doesn't match.
     */
    void checkSignatures() throws RuleSignatureVerificationCheckedException {
        // Every failure path throws the checked exception carrying this rule: no signatures at
        // all, no version available, no signature for that version, a false result or an error
        // during verification.
        if (signatures == null) {
            throw new RuleSignatureVerificationCheckedException("Rule has no signatures", this);
        }
        String sigKey;
        try {
            // The version depends on what the runtime can verify; a GeneralSecurityException here
            // becomes the checked exception with the same message.
            sigKey = RuleSignature.getAvailableSignatureVersion();
        } catch (GeneralSecurityException e) {
            throw new RuleSignatureVerificationCheckedException(e.getMessage(), this);
        }
        if (!signatures.containsKey(sigKey)) {
            throw new RuleSignatureVerificationCheckedException("Rule has no signature with version " + sigKey, this);
        }

        RuleSignature sig = signatures.get(sigKey);

        try {
            // The version key is passed along with the rule so the signature is checked the way
            // that version defines; a false result is logged as a mismatch before throwing.
            boolean result = sig.verifyRule(sigKey, this);
            if (!result) {
                LoggerFactory.get(getClass()).warn("Signature mismatch for rule %s", this);
                throw new RuleSignatureVerificationCheckedException("Signature mismatch", this);
            }
        } catch (RuleSignatureVerificationException rsve) {
            // Errors raised inside verification are logged and wrapped, keeping the original
            // exception as the cause.
            LoggerFactory.get(getClass()).warn(rsve, "Error verifying signature for rule %s", this);
            throw new RuleSignatureVerificationCheckedException(rsve, this);
        }

    }

    // Any exception from closing the callback is logged rather than thrown, so closing a rule does
    // not fail its caller.
    public void close() {
        try {
            callbacks.close();
        } catch (Exception e) {
            LoggerFactory.get(getClass()).warn(
                    e, "Error closing callback %s for rule %s", callbacks, this);
        }
    }

    // Wraps Jackson's default Rule deserializer so that the JSON tree the rule was built from is
    // kept in rawData.
    public static class RuleSaveRawDataDeserializer extends JsonDeserializer<Rule> {
        private final JsonDeserializer<Object> defaultDeserializer;

        public RuleSaveRawDataDeserializer(JsonDeserializer<Object> defaultDeserializer) {
            this.defaultDeserializer = defaultDeserializer;
        }

        @Override
        public Rule deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole rule object is read into a tree first so it can be both replayed and
            // stored; this consumes the object from the original parser.
            JsonNode jsonNode = p.getCodec().readTree(p);

            try (TreeTraversingParser treeParser = new TreeTraversingParser(jsonNode)) {
                // A new parser has no current token; advancing it to the object start lets the
                // default deserializer read it as if from the original stream.
                treeParser.nextToken();
                Rule rule = (Rule) defaultDeserializer.deserialize(treeParser, ctxt);
                // Set after binding because rawData is ignored during binding; the tree holds
                // every property, including those listed in JsonIgnoreProperties.
                rule.rawData = jsonNode;
                return rule;
            }
        }
    }

    public static class RuleListTypeReference extends TypeReference<List<Rule>> {
    }

    public static class Reactive {
        @JsonProperty("authorized_addresses")
        public Set<String> authorizedAddresses;
    }

    // Fields bind through the mapper's snake case naming (callbackClass is "callback_class");
    // "arguments_options" is ignored.
    @JsonIgnoreProperties("arguments_options")
    public static class HookPointDefinition {
        public String callbackClass;
        public String klass;
        public String method;
    }
}
