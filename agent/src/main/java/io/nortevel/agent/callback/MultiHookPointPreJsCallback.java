package io.nortevel.agent.callback;

import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

/**
 * JS callback that allows only a 'pre' method. Its post and failing hooks serve only to leave the
 * group; a pre that raises leaves it itself.
 */
public class MultiHookPointPreJsCallback extends JsCallback {

    private final MultiHookpointHookSynchronizer sync;

    public MultiHookPointPreJsCallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule, callbackDefinition);
        this.sync = new MultiHookpointHookSynchronizer(rule);
        if (!methods.containsKey("pre")) {
            throw new BadCallbackDefinition("Expected 'pre' method to be present");
        }
        if (methods.containsKey("post") || methods.containsKey("failing")) {
            throw new BadCallbackDefinition("'post' and 'failing' methods not supported for this callback type");
        }
    }

    @Override
    protected final boolean shouldPreRun() {
        boolean running = sync.isGroupRunning();
        // A suppressed call enters too, as its post or failing hook exits.
        sync.enter();
        return !running;
    }

    /**
     * A raise that blocks skips the call together with its post and failing hooks, so the group is
     * left here.
     */
    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
                                        SimplifiedBindingAccessorsStore store) {
        Map<String, Object> result = super.doPre(executionCtx, callCtx, store);
        Object status = result == null ? null : result.get("status");
        if ("pass-thru-raise".equals(status) || rule.block && "raise".equals(status)) {
            sync.exit();
        }
        return result;
    }

    @Override
    protected boolean shouldPostRun() {
        // Leaves the group entered in shouldPreRun, on both normal and failing exit.
        sync.exit();
        return false;
    }

    @Override
    protected boolean shouldFailingRun() {
        sync.exit();
        return false;
    }
}
