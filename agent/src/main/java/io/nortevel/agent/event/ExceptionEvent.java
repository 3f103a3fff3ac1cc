/*
 * Wraps a throwable, with the rule, rules pack, request, method call and extra details under which
 * it was raised, as a nortevel_exception event. Instances are made through the Builder, which
 * checks each argument and uses the current time if none was set. The constructor walks the cause
 * chain once to find its last element, guarding against cycles. getCausing then yields one event
 * per cause, each sharing all other fields, until that last element is reached.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.json.JsonScrubbed;
import io.nortevel.agent.json.SafeTypesSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeName;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonTypeName("nortevel_exception")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExceptionEvent implements Event {

    private final Throwable t;
    private final Throwable lastThrowable;
    /**
     * Epoch milliseconds; getTime hands out a new Date on each call.
     */
    private final long time;
    private final String ruleName;
    private final String rulesPackId;
    private final RequestInformation reqInfo;
    private final String method;
    private final List<Object> args;
    private final Map<String, Object> extraInfo;

    private ExceptionEvent(Builder b) {
        t = b.t;
        time = b.time;
        ruleName = b.ruleName;
        rulesPackId = b.rulesPackId;
        // Request details are kept only when both the context and its request are present.
        reqInfo = b.reqContext != null && b.reqContext.getRequest() != null
                ? new RequestInformation(b.reqContext.getRequest())
                : null;
        method = b.method;
        args = b.args;
        extraInfo = b.extraInfo;

        // Compute last throwable in cause
        // Iterate while taking care of potential cycles
        Set<Throwable> seenThrowables = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());

        Throwable lastThrowable = null;

        // Stops at the first throwable whose cause is null or already seen. For a chain A -> B ->
        // A: A is added, B is unseen so the walk moves on; B is added, its cause A is seen, so
        // lastThrowable is B.
        for (Throwable thr = t; thr != null;) {
            seenThrowables.add(thr);

            Throwable cause = thr.getCause();

            if (cause == null || seenThrowables.contains(cause)) {
                lastThrowable = thr;
                break;
            }

            thr = cause;
        }

        this.lastThrowable = lastThrowable;
    }

    private ExceptionEvent(ExceptionEvent orig, Throwable t) {
        this.t = t;
        // The stop point is carried over unchanged, so every event down the chain compares against
        // the same last throwable.
        this.lastThrowable = orig.lastThrowable;
        this.time = orig.time;
        this.ruleName = orig.ruleName;
        this.rulesPackId = orig.rulesPackId;
        this.reqInfo = orig.reqInfo;
        this.method = orig.method;
        this.args = orig.args;
        this.extraInfo = orig.extraInfo;
    }

    @JsonIgnore
    public Throwable getException() {
        return t;
    }

    public static ExceptionEvent fromException(Throwable t) {
        return builder(t).build();
    }

    public static Builder builder(Throwable t) {
        return new Builder(t);
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getRulespackId() {
        return rulesPackId;
    }

    public String getKlass() {
        return t.getClass().getName();
    }

    public String getMessage() {
        return t.getMessage();
    }

    public Date getTime() {
        return new Date(time);
    }

    public Map<String, Object> getContext() {
        return ImmutableMap.of("backtrace", (Object) t.getStackTrace());
    }

    public RequestInformation getRequest() {
        return reqInfo;
    }

    @JsonScrubbed(safeKeys = true, serializer = SafeTypesSerializer.class)
    public Map<String, Object> getInfos() {
        // Returns null when there is no method, args or extra info, so the infos property is left
        // out of JSON.
        if (method == null && args == null && extraInfo == null) {
            return null;
        }

        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

        // The flags are needed because ImmutableMap.Builder.build throws on duplicate keys;
        // entries already in extraInfo take precedence. With extraInfo {method: "x"} and method
        // "y", the result has method "x".
        boolean extraInfoHasMethod = false;
        boolean extraInfoHasArgs = false;

        if (extraInfo != null) {
            builder.putAll(extraInfo);

            if (extraInfo.containsKey("method")) {
                extraInfoHasMethod = true;
            }

            if (extraInfo.containsKey("args")) {
                extraInfoHasArgs = true;
            }
        }

        // Assuming extraInfo is a map whose entries cannot be null values...
        if (method != null && !extraInfoHasMethod) {
            builder.put("method", method);
        }

        if (args != null && !extraInfoHasArgs) {
            builder.put("args", args);
        }

        return builder.build();
    }

    /**
     * This method returns an ExceptionEvent that wraps the cause
     * of this exception.
     *
     * <p>
     * Note: this does not return the chain of exception causes. To
     * retrieve the cause of the exception referenced by the exception event
     * returned by this method,
     *  the user <strong>must</strong> call getCausing on it.
     * </p>
     */
    public ExceptionEvent getCausing() {
        // With A -> B -> A, event(A).getCausing gives an event for B; for that event t equals
        // lastThrowable, so the walk ends with null.
        if (t == lastThrowable || t.getCause() == null) {
            return null;
        }

        return new ExceptionEvent(this, t.getCause());
    }

    public static class Builder {
        private final Throwable t;
        private long time;
        private String rulesPackId;
        private String ruleName;
        private HttpReqContext reqContext;
        private String method;
        private List<Object> args;
        private Map<String, Object> extraInfo;

        private Builder(Throwable t) {
            Preconditions.checkArgument(t != null);
            this.t = t;
        }

        public Builder method(String methodName, List<Object> arguments) {
            Preconditions.checkArgument(methodName != null);
            this.method = methodName;
            Preconditions.checkArgument(arguments != null);
            this.args = arguments;
            return this;
        }

        /**
         * Arrays.asList gives a fixed-size list view backed by the given array.
         */
        public Builder method(String methodName, Object[] arguments) {
            return method(methodName, Arrays.asList(arguments));
        }

        public Builder rule(String ruleName, String rulesPackId) {
            Preconditions.checkArgument(ruleName != null);
            this.ruleName = ruleName;
            Preconditions.checkArgument(rulesPackId != null);
            this.rulesPackId = rulesPackId;
            return this;
        }

        public Builder httpRequestContext(HttpReqContext reqContext) {
            Preconditions.checkArgument(null != reqContext);
            this.reqContext = reqContext;
            return this;
        }

        public Builder time(Date time) {
            Preconditions.checkArgument(time != null);
            this.time = time.getTime();
            return this;
        }

        public Builder extraInfo(Map<String, Object> extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public ExceptionEvent build() {
            // A time of zero counts as unset and is replaced by now, so a Date at exactly the
            // epoch also ends up as the current time.
            if (this.time == 0) {
                this.time = System.currentTimeMillis();
            }
            return new ExceptionEvent(this);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("t", t)
                .add("time", time)
                .add("ruleName", ruleName)
                .add("rulesPackId", rulesPackId)
                .omitNullValues()
                .toString();
    }
}
