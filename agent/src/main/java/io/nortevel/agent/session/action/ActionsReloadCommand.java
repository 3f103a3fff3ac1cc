/*
 * Fetches the action pack for the session from the backend. On success it clears all registered
 * responses and then handles the fetched actions in the order received. Each action first gets
 * session values injected, then is either executed or, if unsupported, logged and collected. The
 * result is a status map, or null when the fetch failed.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.backend.ActionsPackResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;
import io.nortevel.agent.session.command.Command;
import io.nortevel.agent.session.command.CommandExecutionException;

import java.util.List;

public class ActionsReloadCommand extends Command {

    @SessionInject
    public BackendHttpService backendHttpService;

    @SessionInject
    public Session session;

    @SessionInject
    public ResponseService responseService;

    @Override
    protected Object doExecute() throws CommandExecutionException {
        BackendResponse<ActionsPackResponse> actions = backendHttpService.actionsPack(session);
        // Stays null when the fetch fails, so a backend error yields a null result and existing
        // responses are not cleared.
        Object result = null;
        if (actions.isError()) {
            logger.error("unable to fetch actions");
        } else {
            List<String> unsupportedNames = Lists.newArrayList();
            // we have successfully fetched actions, clear everything
            responseService.clear();
            // and register
            for (Action a : actions.getResponse().actions) {
                // Injection must come before isSupported and execute; the block and redirect
                // actions use their injected ResponseService inside execute.
                session.sessionValuesInjector.injectInto(a);

                if (!a.isSupported()) {
                    logger.error("unsupported action %s", a.name);
                    unsupportedNames.add(a.name);
                } else {
                    a.execute();
                }

            }
            if (unsupportedNames.isEmpty()) {
                result = ImmutableMap.of("status", true);
            } else {
                // An unsupported action does not stop the others, so status false still means the
                // supported ones ran; e.g. A supported and B not gives status false with
                // unsupported_actions [B].
                result = ImmutableMap.of("status", false, "unsupported_actions", unsupportedNames);
            }

        }
        return result;
    }
}
