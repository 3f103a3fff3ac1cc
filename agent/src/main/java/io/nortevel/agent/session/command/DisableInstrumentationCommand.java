/*
 * Removes the instrumentation from the application and closes every rule in the current rule set,
 * but only if the application carries the instrumentation tag; otherwise it only logs. In both
 * cases it returns the rule set's pack id.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.Application;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.SessionInject;

/**
 * Command for deinstrumenting the application and closing the rules of the {@link RuleSet}.
 */
public class DisableInstrumentationCommand extends Command {
    @SessionInject public Application application;
    @SessionInject public InstrumentationService instrumentationService;
    @SessionInject public RuleSet ruleSet;

    @Override
    protected Object doExecute() throws CommandExecutionException {
        if (!instrumentationService.hasTag(application)) {
            logger.info("No need to deinstrument application %s -- not instrumented yet", application);
        } else {
            instrumentationService.deinstrument(application);
            // Rules are closed only after deinstrument has returned, so no rule is closed while
            // its hooks are still installed.
            for(Rule rule : ruleSet.getRules()) {
                rule.close();
            }
        }
        return ruleSet.getPackId();
    }
}
