/*
 * Callback subclass that adds nothing and only passes its rule to Callback.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.rule.Rule;

public class WhitelistingCallback extends Callback {


    public WhitelistingCallback(Rule rule) {
        super(rule);
    }

}
