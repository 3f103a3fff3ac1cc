/*
 * Adds GlassFish handling on top of the generic servlet framework. It hooks the filter and servlet
 * entry points and merges in a hook that captures GlassFish's version number from its return
 * value. The hook also adds a class-loader filter for GlassFish web applications.
 */
package io.nortevel.agent.framework.glassfish;

import io.nortevel.agent.framework.VersionSnatcherExecutablePayload;
import io.nortevel.agent.framework.generic_servlet.ServletFilterHookPointSpecification;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.framework.generic_servlet.ServletHookPointSpecification;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicReference;

public class GlassFishFramework extends ServletFramework {
    /**
     * Empty until the hooked version method first returns; the snatcher writes it and doGetVersion
     * reads it.
     */
    private final AtomicReference<String> version = new AtomicReference<String>();

    public GlassFishFramework() {
        super(ServletFilterHookPointSpecification.INSTANCE, ServletHookPointSpecification.INSTANCE);
    }

    @Override
    public InstrumentationConfiguration getFrameworkInstrumentationConfig() {

        // Merging keeps the inherited servlet hooks and adds the version hook and loader filter.
        return super.getFrameworkInstrumentationConfig().
                merge(new InstrumentationConfiguration(ImmutableList.<HookSpec>of(
                        new HookSpec(
                                "com.sun.appserv.server.util.Version", "getVersionNumber",
                                new VersionSnatcherExecutablePayload.ReturnBasedSnatcher(version)
                        )
                ), GlassfishWebappClassLoaderFilter.INSTANCE));
    }

    @Override
    public String getName() {
        return "glassfish";
    }

    @Override
    public String doGetVersion() {
        // The version hook may not have run yet, so a missing value is possible here and is not an
        // error.
        if (version.get() == null) {
            logger.warn("Could not determine GlassFish version");
            // Falls back to "0.0.0" and logs a warning each time the version is still unknown.
            return "0.0.0";
        } else {
            return version.get();
        }
    }

}
