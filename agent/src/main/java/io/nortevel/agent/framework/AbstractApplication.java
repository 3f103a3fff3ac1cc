/*
 * Describes one deployed web application by its context path and class loader, and gives each
 * instance its own reactive engine. Every value is fixed in the constructor and only read
 * afterwards, and the simple name is derived again from the context path on each call.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.Application;
import io.nortevel.agent.reactive.engine.Engine;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

public abstract class AbstractApplication implements Application {
    private final String contextPath;
    private final ClassLoader applicationClassloader;

    private final Engine<String, Object> engine;

    /**
     * Both arguments are checked before anything is stored, so a null path or loader fails fast
     * and no half-built application exists.
     */
    protected AbstractApplication(String contextPath, ClassLoader applicationClassloader) {
        Preconditions.checkArgument(contextPath != null);
        this.contextPath = contextPath;

        Preconditions.checkArgument(applicationClassloader != null);
        this.applicationClassloader = applicationClassloader;

        // A new engine is made per application, so state kept in one application's engine is not
        // visible to another.
        this.engine = new Engine<String, Object>();

    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return applicationClassloader;
    }

    @Override
    public String getSimpleName() {
        // replace and normalize
        String name = contextPath.replaceAll("/", "_");
        if (name.startsWith("_")) {
            name = name.substring(1);
        }
        if (name.isEmpty()) {
            name = "root";
        }
        return name;
    }

    @Override
    public Engine<String, Object> getReactiveEngine() {
        return engine;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("contextPath", contextPath)
                .toString();
    }
}
