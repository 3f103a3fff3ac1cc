/*
 * Stand-in for the maker's signals SDK (which can't be had): where a signal comes from. Only the
 * members the agent uses.
 */
package io.nortevel.sasdk.signals_dto;

/**
 * Written as {infra: {agent_type, agent_version, os_type, hostname, runtime_type,
 * runtime_version and the version of the signals library}}.
 */
public class LocationInfra {
    public Infra infra;

    /**
     * The agent and the host it runs on.
     */
    public static class Infra {
        public String agentType;
        public String agentVersion;
        public String osType;
        public String hostname;
        public String runtimeType;
        public String runtimeVersion;
        public String libsqreenVersion;
    }
}
