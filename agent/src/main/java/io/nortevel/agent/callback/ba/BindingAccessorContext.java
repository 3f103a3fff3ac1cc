/*
 * Carries what a BindingAccessor needs during resolution: the instrumented call, the application
 * class loader used as the fallback for static lookups, the rule data behind #data, the HTTP
 * request context and the limits used by transformations. All fields are public and final, set
 * once by the constructor.
 */
package io.nortevel.agent.callback.ba;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

public class BindingAccessorContext {

    public final CallContext callContext;

    public final ClassLoader appClassLoader;

    public final Map<String, Object> ruleData;

    public final HttpReqContext reqContext;

    public final BindingAccessorLimits limits;

    public BindingAccessorContext(CallContext callContext,
                                  ClassLoader classLoader,
                                  Map<String, Object> ruleData,
                                  HttpReqContext reqContext) {
        // Defaults to BindingAccessorLimits.NO_LIMITS, which makes isLimitless return true.
        this(callContext, classLoader, ruleData, reqContext, BindingAccessorLimits.NO_LIMITS);
    }

    public BindingAccessorContext(CallContext callContext,
                                  ClassLoader classLoader,
                                  Map<String, Object> ruleData,
                                  HttpReqContext reqContext,
                                  BindingAccessorLimits limits) {
        this.callContext = callContext;
        this.appClassLoader = classLoader;
        this.ruleData = ruleData;
        this.reqContext = reqContext;
        this.limits = limits;
    }

    public UntypedHttpServletRequest getRequest() {
        // Dereferences reqContext, so a context built without one fails here. Resolution wraps
        // that failure as a resolution error.
        return reqContext.getRequest();
    }

    public boolean isLimitless() {
        // A reference comparison, so a separately built limits object with the same values does
        // not count as limitless.
        return limits == BindingAccessorLimits.NO_LIMITS;
    }
}
