package io.nortevel.agent.config;

/**
 * Settings shared by the global and the per-application configuration.
 */
public interface CommonConfiguration {
    /**
     * Allows to disable the Nortevel agent; default false.
     */
    boolean isDisabled();

    /**
     * Token identifying the application in Nortevel's backend
     */
    String getToken();

    /**
     * whether the token is an org token.
     */
    boolean isOrgToken();

    String getAppName();

    /**
     * Run the agent even in a test environment; default false.
     */
    boolean isRunInTest();

}
