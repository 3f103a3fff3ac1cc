package io.nortevel.agent.framework.tomcat;

import io.nortevel.agent.framework.ClosedWebappClassLoaderFilter;

/**
 * Matches the web application class loaders of Tomcat 8 and later that are not started, or
 * already stopped, so that their classes are not instrumented.
 */
public class TomcatWebappClassLoaderFilter extends ClosedWebappClassLoaderFilter {

    public TomcatWebappClassLoaderFilter() {
        super("org.apache.catalina.loader.WebappClassLoaderBase");
    }

    /**
     * The loader is a Lifecycle: its getState() gives a LifecycleState, whose isAvailable() is true
     * from STARTING to STOPPING_PREP. Both are called by reflection, since the classes are
     * Tomcat's.
     */
    @Override
    protected boolean isStarted(ClassLoader input, Class<? extends ClassLoader> inputClass) throws Exception {
        Object state = inputClass.getMethod("getState").invoke(input);
        return (boolean) state.getClass().getMethod("isAvailable").invoke(state);
    }
}
