package io.nortevel.agent;

/**
 * Passed to callback from the instrument package to the agent.
 */
public interface Application {
    /**
     * Get context path (path to given application), e.g. "/foo"
     */
    String getContextPath();

    /**
     * Loader through which this application's classes are found.
     */
    ClassLoader getApplicationClassLoader();

}
