/*
 * Fetches the action pack for the current session from the backend, builds a new ActionRepository
 * from the supported actions and installs it in SecurityResponseService. If the fetch fails, the
 * installed querier is left as it was and the result is status false with the error message.
 * Otherwise the new repository is installed even when some actions are unsupported; the result
 * then has status false and lists their names.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.backend.ActionsPackResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;
import io.nortevel.agent.session.action.Action;
import io.nortevel.agent.session.action.ActionRepository;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.util.JvmTime;

import java.util.Set;

public class ActionsReloadCommand extends Command {
    @SessionInject public BackendHttpService backendHttpService;
    @SessionInject public Session session;
    @SessionInject public SecurityResponseService securityResponseService;
    @SessionInject public JvmTime jvmTime;

    @Override
    protected Object doExecute() {
        BackendResponse<ActionsPackResponse> actions;
        actions = backendHttpService.actionsPack(session);
        if (actions.isError()) {
            String msg = "unable to fetch actions: "
                    + actions.fetchError().getMessage();
            logger.error(msg);
            return ImmutableMap.of(
                    "status", false,
                    "error", msg
            );
        } else {
            // A fresh repository is built on every reload, so actions missing from the new pack
            // stop applying once it is installed.
            ActionRepository repos = new ActionRepository(jvmTime);
            // A set, so an unsupported name that repeats in the pack is listed once.
            Set<String> unsupportedNames = Sets.newHashSet();
            for (Action action : actions.getResponse().actions) {
                if (!action.isSupported()) {
                    logger.info("unsupported action %s", action.name);
                    unsupportedNames.add(action.name);
                } else {
                    action.configure(repos);
                }
            }
            // Installed before the unsupported check, so supported actions take effect even when
            // the result reports status false.
            securityResponseService.replaceActionQuerierWith(repos);
            if (unsupportedNames.isEmpty()) {
                return ImmutableMap.of("status", true);
            } else {
                return ImmutableMap.of(
                        "status", false,
                        "unsupported_actions", unsupportedNames
                );
            }
        }
    }
}
