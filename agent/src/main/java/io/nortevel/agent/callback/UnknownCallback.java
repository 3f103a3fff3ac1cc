/*
 * Stands in for a callback definition that is not recognised: it keeps the rule and ignores the
 * definition map. Each hook only logs a debug line and returns false, so the pre, post and failing
 * stages never run.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.rule.Rule;

import java.util.Map;

public class UnknownCallback extends Callback {

    public UnknownCallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule);
    }

    @Override
    protected boolean shouldPreRun() {
        logger.debug("Called pre() on UnknownCallback");
        return false;
    }

    @Override
    protected boolean shouldPostRun() {
        logger.debug("Called post() on UnknownCallback");
        return false;
    }

    @Override
    protected boolean shouldFailingRun() {
        logger.debug("Called failing() on UnknownCallback");
        return false;
    }
}
