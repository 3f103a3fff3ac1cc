/*
 * After the call returns, this runs the parent's returned reflected XSS check, except when the
 * return value is a Velocity Renderable, which is skipped with no action.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

public class VelocityXSSCallback extends ReturnedReflectedXSSCallback {
    public VelocityXSSCallback(Rule rule, Map<String, Object> parameters) {
        super(rule, parameters);
    }

    @Override
    protected Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
        // The type test goes by class name through UntypedReference, so this code needs no
        // compile-time dependency on Velocity.
        if (UntypedReference.isInstanceOf(callCtx.getReturnValue(),
                "org.apache.velocity.runtime.Renderable")) {
            return NO_ACTION;
        }
        return super.doPost(executionCtx, callCtx);
    }
}
