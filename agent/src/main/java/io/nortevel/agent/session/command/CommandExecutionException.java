/*
 * Checked failure type that Command.execute throws for any failed command. The cause-only
 * constructor copies the cause's message, which may be null.
 */
package io.nortevel.agent.session.command;

public class CommandExecutionException extends Exception {
    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandExecutionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public CommandExecutionException(String message) {
        super(message);
    }
}
