/*
 * Adds fixed headers to the response before the hooked call runs. The values list of name/value
 * pairs is read once from the rule data at construction. Each pre call adds every pair, in list
 * order, to the response of the HttpReqContext passed as the first argument.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.List;
import java.util.Map;

public class InsertHeadersCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    List<List<String>> values;

    public InsertHeadersCallback(Rule rule, Map<String, Object> parameters) {
        super(rule);
        Map<String, ?> data = rule.getData();
        // A missing values key makes construction fail, so such a rule gets no working callback.
        if (data.get("values") == null) {
            logger.warn("Could not find values in parameters");
            throw new BadCallbackDefinition("Expected values key in rule's data");
        }
        // This cast is unchecked; each inner list is later read as a name at index 0 and a value
        // at index 1, so shorter lists fail only in doPre.
        values = (List<List<String>>) data.get("values");
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected boolean isTimeBudgetSensitive() {
        return false;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        Object[] arguments = callCtx.getArguments();
        // Any first argument that is not an HttpReqContext fails the pre hook with a
        // CallbackExecutionException.
        if(arguments.length >= 1 && (arguments[0] instanceof HttpReqContext)) {
            HttpReqContext context = (HttpReqContext)arguments[0];
            UntypedHttpServletResponse response = context.getResponse();
            // Every pair is added on every call that reaches this point.
            for(List<String> pair: values) {
                response.addHeader(pair.get(0), pair.get(1));
            }
        }else{
            throw new CallbackExecutionException("pre",
                    "Expected the 1st argument to be of type HttpReqContext");
        }
        return NO_ACTION;
    }
}
