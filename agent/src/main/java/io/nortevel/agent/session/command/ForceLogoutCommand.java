/*
 * Puts the singleton LOGOUT event on the agent's queues and returns true at once; the logout
 * happens wherever that queue is consumed.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.event.SingletonEvent;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.session.SessionInject;

public class ForceLogoutCommand extends Command {
    @SessionInject public NortevelQueues queues;

    @Override
    protected Object doExecute() throws CommandExecutionException {
        queues.putEvent(SingletonEvent.LOGOUT);
        return true;
    }
}
