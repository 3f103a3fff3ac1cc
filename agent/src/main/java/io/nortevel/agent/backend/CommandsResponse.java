/*
 * Backend response for the commands call, holding the list of commands returned.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.session.command.Command;

import java.util.List;

public class CommandsResponse extends AbstractRequestResponse {
    public List<Command> commands;

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }
}
