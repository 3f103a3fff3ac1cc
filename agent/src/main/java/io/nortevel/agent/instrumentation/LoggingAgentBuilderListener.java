/*
 * Writes Byte Buddy agent-builder events to the agent's logger: discovered and ignored types at
 * trace level, applied transformations at debug level, and failures at warn level with the
 * throwable attached. Completion events produce no output.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaModule;
import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

public class LoggingAgentBuilderListener implements AgentBuilder.Listener {

    private Logger logger = LoggerFactory.get(getClass());

    @Override
    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        // The level check comes first, so that when trace is off the per-type trace call is
        // skipped for every type the agent builder discovers.
        if (logger.isLoggable(Level.TRACE)) {
            logger.trace("onDiscovery(): %s (cl %s, loaded %b)", typeName, classLoader, loaded);
        }
    }

    @Override
    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
        // This call has no level guard, so it is made once for each type that is actually
        // transformed.
        logger.debug("onTransformation(): %s (cl %s)" , typeDescription, classLoader);
    }

    @Override
    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
        if (logger.isLoggable(Level.TRACE)) {
            logger.trace("onIgnored(): %s (cl %s)" , typeDescription, classLoader);
        }
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        // The throwable is passed as its own argument, separate from the format values, so the
        // failure itself is logged next to the type, loader, module and loaded flag.
        logger.warn(throwable, "onError(): { typeName=%s, classLoader=%s, module=%s, loaded=%s }", typeName, classLoader, module, loaded);
    }

    @Override
    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {

    }
}
