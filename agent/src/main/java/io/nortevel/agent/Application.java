package io.nortevel.agent;

import io.nortevel.agent.reactive.engine.Engine;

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

    /**
     * Name usable in thread and file names, derived from the context path, e.g. "foo_bar" for
     * "/foo/bar" and "root" for the root context.
     */
    String getSimpleName();

    /**
     * The reactive engine owned by this application.
     */
    Engine<String, Object> getReactiveEngine();
}
