/*
 * Sets how a blocked request is answered, using the first map in the rule's data > values list.
 * Type "custom_error_page" requires status_code and later renders the blocked page with that
 * status. Type "redirection" requires redirection_url and redirects with status_code, or 303 if
 * none is given. Any other type, or a missing or badly shaped values list, throws
 * BadCallbackDefinition when the callback is constructed. The post hook always returns NO_ACTION,
 * and because it is not time-budget sensitive it still responds when the request is over budget.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.session.action.HttpActions;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.List;
import java.util.Map;

public class CustomBlockingBehaviorCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    private static final String PAGE = "attack_detected.html";
    private int statusCode;
    private String redirectionUrl;

    public CustomBlockingBehaviorCallback(Rule rule, Map<String, Object> parameters) {
        super(rule);

        Map<String, Object> data = rule.getData();
        if (data == null || !data.containsKey("values") ||
                !(data.get("values") instanceof List<?>) ||
                ((List) data.get("values")).isEmpty()) {
            throw new BadCallbackDefinition("No non-empty values list in rule data");
        }

        List l = (List) data.get("values");
        // Only the first entry of values is read; any further entries are ignored.
        if (!(l.get(0) instanceof Map<?,?>)) {
            throw new BadCallbackDefinition("Expected rule data > values > #0 to be a map");
        }
        Map map = (Map)l.get(0);

        String type = (String)map.get("type");
        Object statusCode = map.get("status_code");
        if("custom_error_page".equals(type)) {
            if (statusCode == null) {
                throw new BadCallbackDefinition("Expected rule data > values > #0 > status_code to be present");
            }
            // Parsed from toString(), so both 403 and "403" give 403. A non-numeric value throws
            // NumberFormatException from the constructor.
            this.statusCode = Integer.parseInt(statusCode.toString());
            // A null redirectionUrl is what makes doPost render the blocked page instead of
            // redirecting.
            this.redirectionUrl = null;
        } else if("redirection".equals(type)) {
            if (statusCode == null) {
                // Default redirect status when status_code is absent.
                this.statusCode = 303;
            } else {
                this.statusCode = Integer.parseInt(statusCode.toString());
            }
            this.redirectionUrl = (String) map.get("redirection_url");
            if (this.redirectionUrl == null) {
                throw new BadCallbackDefinition("Expected rule data > values > #0 > redirection_url to be present");
            }
        } else {
            throw new BadCallbackDefinition("Invalid value for rule data > values > #0 > type: " + type);
        }
    }

    @Override
    protected boolean shouldPostRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
        HttpReqContext httpContext = executionCtx.getRequestContext();
        // The choice between redirect and blocked page was fixed at construction time by the
        // rule's type.
        if (redirectionUrl != null) {
            HttpActions.redirect(httpContext, redirectionUrl, statusCode);
        }
        else {
            HttpActions.nortevelBlockedPage(httpContext, statusCode);
        }
        return NO_ACTION;
    }

    @Override
    protected boolean isTimeBudgetSensitive() {
        return false;
    }
}
