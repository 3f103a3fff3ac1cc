/*
 * Records one rule match as an attack: the rule, its detail data, the rules pack id and a
 * timestamp, plus the filtered call stack and any Datadog trace and span ids current at
 * construction. Only infos, time and rulespack_id are written to JSON, and null values among them
 * are left out. The rule, stack and trace ids are kept on the object but never serialized.
 */
package io.nortevel.agent.event;

import datadog.trace.api.GlobalTracer;

import io.nortevel.agent.json.JsonScrubbed;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeName;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.util.GuavaMaps;
import io.nortevel.agent.util.StrackTraceManipulation;

import java.util.Date;
import java.util.Map;

@JsonTypeName("attack")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Attack {
    @JsonIgnore
    public final Rule rule;

    /**
     * A Map given to the constructor is stored as an immutable copy; any other value is stored as
     * passed.
     */
    @JsonProperty("infos")
    @JsonScrubbed(safeKeys = true)
    public final Object infos;
    @JsonProperty("time")
    public final Date time;
    @JsonProperty("rulespack_id")
    public final String rulesPackId;

    /**
     * Captured when the field initializer runs, so it is the stack of the thread constructing the
     * Attack, with frames filtered by StrackTraceManipulation.
     */
    @JsonIgnore
    public final StackTraceElement[] stackTrace = StrackTraceManipulation.filterFrames(Thread.currentThread().getStackTrace());

    @JsonIgnore
    public final Long datadogTraceId;

    @JsonIgnore
    public final Long datadogSpanId;

    public Attack(Rule rule, Object infos, String rulesPackId, Date time) {
        this.rule = Preconditions.checkNotNull(rule, "rule is required");
        this.rulesPackId = Preconditions.checkNotNull(rulesPackId, "rulesPackId is required");

        if (infos instanceof Map) {
            this.infos = GuavaMaps.immutableCopyOf((Map) infos);
        } else {
            this.infos = infos;
        }

        this.time = time;

        // The tracer returns ids as strings; an id of zero or below is stored as null.
        long traceId = Long.parseLong(GlobalTracer.get().getTraceId());

        datadogTraceId = traceId > 0 ? traceId : null;

        long spanId = Long.parseLong(GlobalTracer.get().getSpanId());

        datadogSpanId = spanId > 0 ? spanId : null;
    }

    public Attack(Rule rule, Object infos, String rulesPackId) {
        this(rule, infos, rulesPackId, new Date());
    }

    public String getRuleName() {
        // Returns null unless the rule's payload holds rule.name, so an absent name is told apart
        // from a default value.
        if (!rule.containsPayload("rule", "name")) {
            return null;
        }
        return rule.name;
    }

    /**
     * Boxed Boolean: null when the rule's payload has no rule.test entry.
     */
    public Boolean isTest() {
        if (!rule.containsPayload("rule", "test")) {
            return null;
        }
        return rule.test;
    }

    public StackTraceElement[] getBacktrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("rule", rule.name)
            .add("infos", infos)
            .toString();
    }

}
