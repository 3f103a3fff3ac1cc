package io.nortevel.agent.session;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

/**
 * The result of one backend command, sent with the next app-beat under
 * {@code command_results[uuid]}: {@code {"status": true, "output": ...}} when the command ran,
 * {@code {"status": false, "reason": "..."}} when it failed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class CommandResult {

    @JsonProperty("status")
    public final boolean status;

    private CommandResult(boolean status) {
        this.status = status;
    }

    /**
     * A command that returned; output is its return value.
     */
    public static final class CommandSuccess extends CommandResult {
        @JsonProperty("output")
        public final Object output;

        public CommandSuccess(Object output) {
            super(true);
            this.output = output;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("output", output).toString();
        }
    }

    /**
     * A command that failed; reason is the message of its failure.
     */
    public static final class CommandError extends CommandResult {
        @JsonProperty("reason")
        public final String reason;

        public CommandError(String reason) {
            super(false);
            this.reason = reason;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("reason", reason).toString();
        }
    }
}
