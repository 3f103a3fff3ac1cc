package io.nortevel.agent.session.command;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonFormat;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.session.SessionInject;
import io.nortevel.agent.tracing.AppProperties;
import io.nortevel.agent.tracing.sampling.SamplingScope;

import java.util.Map;

/**
 * Sets the prefix of the tracing identifiers and the sampling of the tracing scopes ("server",
 * "client", "producer", "consumer", and "*" for the scopes without their own entry). Until this
 * command runs, nothing is traced. Params, by position:
 * <pre>
 ["&lt;prefix&gt;", {"server": {"enabled": true, "sampling": [{"calls": 10}, {"random": 0.5}]},
                "*": {"enabled": false}}]
 * </pre>
 * A scope given as disabled is removed; scopes not given keep their sampling.
 */
public class TracingEnableCommand extends Command {

    @SessionInject
    public AppProperties appProperties;

    private Params params;

    @JsonProperty(value = "params", required = true)
    public void setParams(Params params) {
        Preconditions.checkArgument(params != null);
        this.params = params;
    }

    @Override
    protected Object doExecute() {
        logger.info("Tracing with prefix %s", params.tracingIdentifierPrefix);
        appProperties.setTracingPrefix(params.tracingIdentifierPrefix);
        appProperties.getSamplingManager().updateSamplingScopes(params.scopes);
        return true;
    }

    /**
     * The params array: the prefix, then the sampling scopes by name.
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"tracing_identifier_prefix", "scopes"})
    public static class Params {
        @JsonProperty("tracing_identifier_prefix")
        public String tracingIdentifierPrefix;

        @JsonProperty("scopes")
        public Map<String, SamplingScope> scopes;
    }
}
