/*
 * Wraps a caught Throwable, together with an optional rule and free-form extra data, in an object
 * that Jackson serializes as class name, message, backtrace, rule name, infos and creation time.
 * The raw throwable, rule and infos are hidden from JSON. Each getter reads the wrapped objects
 * when it is called, so the throwable must be non-null for the class, message and backtrace
 * getters.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.rule.Rule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NortevelException {
    @JsonIgnore
    private final Throwable t;
    /**
     * Set when the wrapper is constructed, not when the throwable was thrown.
     */
    public final Date time = new Date();
    @JsonIgnore
    public final Rule rule;
    @JsonIgnore
    public final Object originalInfos;

    public NortevelException(Throwable t, Rule rule, Object infos) {
        this.t = t;
        this.rule = rule;
        originalInfos = infos;
    }

    /**
     * With no rule and no infos, getRuleName returns null and getInfos returns an empty map.
     */
    public NortevelException(Throwable t) {
        this(t, null, null);
    }

    @JsonProperty("class")
    public String getKlass() {
        return t.getClass().getName();
    }

    public String getMessage() {
        return t.getMessage();
    }

    public StackTraceElement[] getBacktrace() {
        return t.getStackTrace();
    }

    public String getRuleName() {
        return rule == null ? null : rule.name;
    }

    /**
     * Builds a new map on every call. A Map's entries are copied in as they are, any other
     * non-null object goes under the key "data" (infos "x" gives {data=x}), and null gives an
     * empty map.
     */
    public Map<String, ?> getInfos() {
        HashMap<String, Object> result = Maps.newHashMap();
        if (originalInfos instanceof Map) {
            result.putAll((Map<? extends String, ?>) originalInfos);
        } else if (originalInfos != null) {
            result.put("data", originalInfos);
        }

        return result;
    }

    @Override
    public String toString() {
        // omitNullValues drops the rule entry when there is no rule; infos always appears because
        // getInfos never returns null.
        return MoreObjects.toStringHelper(this)
                .add("t", t)
                .add("time", time)
                .add("rule", rule != null ? rule.name : null)
                .add("infos", getInfos())
                .omitNullValues()
                .toString();
    }
}
