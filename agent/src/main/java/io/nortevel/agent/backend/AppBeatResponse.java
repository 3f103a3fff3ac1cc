package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.session.command.Command;

import java.util.Collections;
import java.util.List;

/**
 * Response of v1/app-beat: the commands the backend wants run; their results go with the next
 * beat.
 */
public class AppBeatResponse extends AbstractRequestResponse {

    /**
     * Stays empty rather than null when the response has no "commands" field.
     */
    private List<Command> commands = Collections.emptyList();

    public List<Command> getCommands() {
        return commands;
    }

    @JsonProperty("commands")
    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("commands", commands).toString();
    }
}
