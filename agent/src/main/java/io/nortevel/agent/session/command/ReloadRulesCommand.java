/*
 * Reloads the server rules inside a disable/enable instrumentation pair. It fetches the rules pack
 * from the backend and wraps its pack id and rules in a RuleSet. It stores this in the session,
 * then hands the session's rule set to the enable command and returns that command's result.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.RulespackResponse;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;

public class ReloadRulesCommand extends Command {

    @SessionInject
    Session session;

    @SessionInject
    BackendHttpService backendHttpService;

    @SessionInject(inside = true)
    DisableInstrumentationCommand disableInstrumentationCommand = new DisableInstrumentationCommand();

    @SessionInject(inside = true)
    EnableInstrumentationCommand enableInstrumentationCommand = new EnableInstrumentationCommand();

    @Override
    protected Object doExecute() throws CommandExecutionException {
        // send disable instrumentation command
        disableInstrumentationCommand.doExecute();
        // Runs after instrumentation is disabled; a failed call throws here, so the enable step
        // never runs.
        BackendResponse<RulespackResponse> backendResponse = backendHttpService.rulespack(session);
        if (!backendResponse.isSuccessful()) {
            throw new CommandExecutionException("Error in /rulespack call",
                    backendResponse.getError());
        }
        RulespackResponse rulespackResponse = backendResponse.getResponse();
        RuleSet newServerRules = new RuleSet(rulespackResponse.getPackId(),
                rulespackResponse.getRules());
        session.updateServerRules(newServerRules);
        // send enable instrumentation command
        enableInstrumentationCommand.ruleSet = session.getRuleSet();
        // The session's rule set is read after updateServerRules, so enabling works from the
        // post-update rules.
        return enableInstrumentationCommand.doExecute();
    }
}
