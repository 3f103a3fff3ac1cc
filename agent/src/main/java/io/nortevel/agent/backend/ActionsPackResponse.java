package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.session.action.Action;

import java.util.Collections;
import java.util.List;

/**
 * Response of the actions pack call: the security actions that replace the current ones.
 */
public class ActionsPackResponse extends AbstractRequestResponse {

    /**
     * Empty rather than null when the response has no "actions" field.
     */
    public List<Action> actions = Collections.emptyList();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("actions", actions).toString();
    }
}
