/*
 * Supplies the closed-webapp class loader filter for GlassFish's WebappClassLoader, deciding
 * whether a loader has started by reflectively calling its isStarted method.
 */
package io.nortevel.agent.framework.glassfish;

import io.nortevel.agent.framework.ClosedWebappClassLoaderFilter;

import java.lang.reflect.Method;

public class GlassfishWebappClassLoaderFilter extends ClosedWebappClassLoaderFilter{
    public static final GlassfishWebappClassLoaderFilter INSTANCE =
            new GlassfishWebappClassLoaderFilter();

    private GlassfishWebappClassLoaderFilter() {
        super("org.glassfish.web.loader.WebappClassLoader");
    }

    @Override
    protected boolean isStarted(ClassLoader input, Class<? extends ClassLoader> inputClass) throws Exception {
        // getMethod sees public methods only, and a lookup failure propagates through the declared
        // Exception.
        Method m = inputClass.getMethod("isStarted");
        return (boolean) m.invoke(input);
    }
}
