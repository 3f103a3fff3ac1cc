/*
 * A callback that does nothing for its rule: it logs a warning naming the rule when built and
 * keeps every inherited hook behavior.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.rule.Rule;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

public class InvalidCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

  private static final Logger LOGGER = LoggerFactory.get(InvalidCallback.class);


  public InvalidCallback(Rule rule) {
    super(rule);
    LOGGER.warn("Using noop invalid callback for rule %s", rule);
  }
}
