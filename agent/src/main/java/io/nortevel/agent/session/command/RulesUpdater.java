package io.nortevel.agent.session.command;

import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.RulespackResponse;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;

/**
 * Fetches the server rules of the session from the backend's rules pack. Commands hold one and
 * have it injected with {@code @SessionInject(inside = true)}.
 */
public class RulesUpdater {

    @SessionInject
    public Session session;

    @SessionInject
    public BackendHttpService backendHttpService;

    /**
     * @throws CommandExecutionException when the rules pack cannot be fetched
     */
    public RuleSet fetchServerRules() throws CommandExecutionException {
        BackendResponse<RulespackResponse> backendResponse = backendHttpService.rulespack(session);
        if (backendResponse.isError()) {
            throw new CommandExecutionException("Error in /rulespack call",
                    backendResponse.fetchError());
        }
        RulespackResponse rulespackResponse = backendResponse.getResponse();
        return new RuleSet(rulespackResponse.getPackId(), rulespackResponse.getRules());
    }
}
