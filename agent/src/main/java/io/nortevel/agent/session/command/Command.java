/*
 * Base of the agent's commands, which Jackson deserialises from JSON whose "name" property selects
 * the subclass; an unknown name falls back to UnknownCommand. Callers run execute, which logs
 * around the subclass's doExecute. Any Exception other than CommandExecutionException is wrapped
 * in one, so callers handle a single checked type. Subclasses that parse their own arguments
 * extend WithUnmappedParams and read the raw params list.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeInfo;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * visible = true keeps the "name" property available to deserialisation, so the name field is
 * filled as well as used to pick the subclass.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property ="name",
        defaultImpl = io.nortevel.agent.session.command.UnknownCommand.class,
        visible = true
)
@JsonSubTypes({
    // Each name maps to one subclass. A name with no entry here deserialises as UnknownCommand.
    @JsonSubTypes.Type(value = EnableInstrumentationCommand.class, name = "instrumentation_enable"),
    @JsonSubTypes.Type(value = DisableInstrumentationCommand.class, name = "instrumentation_remove"),
    @JsonSubTypes.Type(value = ReloadRulesCommand.class, name = "rules_reload"),
    @JsonSubTypes.Type(value = GetFeaturesCommand.class, name = "features_get"),
    @JsonSubTypes.Type(value = ChangeFeaturesCommand.class, name = "features_change"),
    @JsonSubTypes.Type(value = ForceLogoutCommand.class, name = "force_logout"),
    @JsonSubTypes.Type(value = ChangeWhitelistedPathsCommand.class, name = "paths_whitelist"),
    @JsonSubTypes.Type(value = ChangeWhitelistedIPsCommand.class, name = "ips_whitelist"),
    @JsonSubTypes.Type(value = GetBundleCommand.class, name = "get_bundle"),
    @JsonSubTypes.Type(value = ActionsReloadCommand.class, name = "actions_reload"),
    @JsonSubTypes.Type(value = PerformanceBudgetCommand.class, name = "performance_budget"),
    @JsonSubTypes.Type(value = TracingEnableCommand.class, name = "tracing_enable")
})
public abstract class Command {

    /**
     * Logger of the concrete command class.
     */
    protected Logger logger = LoggerFactory.get(getClass());

    @JsonProperty("name")
    public String name;

    @JsonProperty("uuid")
    public String uuid;

    public static abstract class WithUnmappedParams extends Command {
        /**
         * Defaults to an empty list, so subclasses can call params.isEmpty() when the JSON carries
         * no params.
         */
        public List<Object> params = new ArrayList<>();

        @JsonProperty("params")
        public void setParams(List<Object> params) {
            Preconditions.checkArgument(null != params);
            // The list is stored as given, through a raw cast; nulls are rejected by the check
            // above.
            this.params = (List) params;
        }
    }

    protected Command() {
    }

    // Used for commands built in code rather than from JSON; both values are required.
    protected Command(String name, String uuid) {
        Preconditions.checkArgument(name != null);
        this.name = name;
        Preconditions.checkArgument(uuid != null);
        this.uuid = uuid;
    }

    public Object execute() throws CommandExecutionException {
        String commandName = getClass().getSimpleName();
        logger.info("Executing command %s", commandName);
        try {
            Object ret = doExecute();
            logger.info("Command execution of %s was successful. Return: %s", commandName, ret);
            return ret;
        } catch (CommandExecutionException cee) {
            logger.warn(cee, "Command execution of %s failed", commandName);
            throw cee;
        } catch (Exception exc) {
            logger.warn(exc, "Command execution of %s failed", commandName);
            throw new CommandExecutionException(exc);
        }
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Commands that do nothing keep this default, which reports the command as not implemented.
     */
    protected Object doExecute() throws CommandExecutionException {
        return "not implemented";
    }
}
