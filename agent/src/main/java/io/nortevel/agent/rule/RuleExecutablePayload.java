/*
 * Adapts a rule to the instrumentation's ExecutablePayload. Each call to apply fetches the current
 * RuleExecutionContext. When a request is present and the context belongs to this payload's
 * application, it routes the call to the callback's pre, post or failing method. Callback errors
 * are logged and queued as exception events tagged with the rule and its pack id, after which
 * apply returns NO_ACTION; only the blocking exception escapes.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.Application;
import io.nortevel.agent.callback.CallbackExecutionException;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

public class RuleExecutablePayload implements ExecutablePayload {
    private static final Logger LOGGER = LoggerFactory.get(RuleExecutablePayload.class);

    private final Rule rule;

    /**
     * Held weakly so the payload does not keep its application reachable; once the application is
     * collected, apply returns NO_ACTION.
     */
    private final WeakReference<Application> application;
    private final Supplier<RuleExecutionContext> fetchRuleExecutionContext;

    public RuleExecutablePayload(
            Application application,
            Rule rule,
            Supplier<RuleExecutionContext> fetchRuleExecutionContext) {
        // The rule must already have passed through the deserialization post processor, which
        // assigns callbacks.
        Preconditions.checkState(rule.callbacks != null, "Rule has no callbacks");
        this.application = new WeakReference<>(application);
        this.rule = rule;
        this.fetchRuleExecutionContext = fetchRuleExecutionContext;
    }

    @Override
    public Map<String, Object> apply(CallContext ctx) {
        RuleExecutionContext ruleCtx = fetchRuleExecutionContext.get();
        // A missing context throws IllegalStateException before the try block, so it leaves apply
        // instead of becoming an exception event.
        Preconditions.checkState(ruleCtx != null);

        HttpReqContext requestContext = ruleCtx.getRequestContext();
        if (requestContext == null || requestContext.getRequest() == null) {
            LOGGER.debug("Rule %s triggered, but no request in context. SKIPPING", rule.name);
            return NO_ACTION;
        }

        Application app = application.get();
        // Calls made under another application's context are ignored, so each payload acts only
        // for its own application.
        if (app == null || ! app.equals(ruleCtx.getApplication())) {
            return NO_ACTION;
        }

        ExceptionEvent.Builder exceptionToReport = null;

        try {
            if (ctx.isEnter()) {
                return rule.callbacks.pre(ruleCtx, ctx.asEnter());
            } else {
                // An exit that carries a thrown exception goes to failing; a normal return goes to
                // post.
                if (ctx.asExit().getThrown() == null) {
                    return rule.callbacks.post(ruleCtx, ctx.asExit());
                } else {
                    return rule.callbacks.failing(ruleCtx, ctx.asExit());
                }
            }
        } catch (BlockedByNortevelAdviceException e) {
            // Rethrown so a block decision reaches the instrumented code, since the Throwable
            // handler below would otherwise swallow it.
            throw e;
        } catch (CallbackExecutionException e) {
            // Callback failures report the callback's own method and arguments, while any other
            // throwable reports the instrumented method and its arguments.
            LOGGER.warn(e, "Error in callback %s.%s", rule.name, e.getMethod());
            exceptionToReport = ExceptionEvent.builder(e)
                                              .extraInfo(e.getExtraInfo())
                                              .method(e.getMethod(), e.getArguments());
        } catch (Throwable t) {
            LOGGER.warn(t, "Error in rule execution %s.%s", rule.name, ctx.getMethod());
            exceptionToReport = ExceptionEvent.builder(t)
                                              .method(ctx.getMethod(), Arrays.asList(ctx.getArguments()));
        }

        if (exceptionToReport != null) {
            ruleCtx.getQueues()
                   .putEvent(exceptionToReport
                                     .rule(rule.name, ruleCtx.getRulespackId())
                                     .httpRequestContext(requestContext)
                                     .build());
        }

        return NO_ACTION;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rule", rule.name)
                .toString();
    }
}
