/*
 * Receives ByteBuddy agent-builder lifecycle callbacks and turns them into log output, escalating
 * instrumentation failures. Discovery, ignore and completion events are logged at trace level and
 * transformations at debug level. onError chooses between a quiet debug log and a warning plus a
 * report to the GlobalExceptionReporter. That choice depends on the ignore set given through
 * setClassesForIgnoringErrors and on one known error message prefix.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaModule;
import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Set;

public class ExceptionReportingAgentBuilderListener implements AgentBuilder.Listener {

    private Logger logger = LoggerFactory.get(getClass());
    /**
     * Starts empty, so every error is a candidate for warning until a set is supplied; it must not
     * be set to null because onError calls isEmpty on it.
     */
    private Set<String> classesForIgnoringErrors = ImmutableSet.of();

    private final GlobalExceptionReporter globalExceptionReporter;

    public ExceptionReportingAgentBuilderListener(GlobalExceptionReporter globalExceptionReporter) {
        this.globalExceptionReporter = globalExceptionReporter;
    }

    /**
     * Replaces the whole set rather than adding to it; onError reads the field on each call, so a
     * new set applies to every later error.
     */
    public void setClassesForIgnoringErrors(Set<String> classesForIgnoringErrors) {
        this.classesForIgnoringErrors = classesForIgnoringErrors;
    }

    @Override
    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        // The guard skips building the varargs array and boxing loaded when trace output is off.
        if (logger.isLoggable(Level.TRACE)) {
            logger.trace("onDiscovery(): %s (cl %s, loaded %b)", typeName, classLoader, loaded);
        }
    }

    @Override
    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
        logger.debug("onTransformation(): %s", typeDescription);
    }

    @Override
    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
        if (logger.isLoggable(Level.TRACE)) {
            logger.trace("onIgnored(): %s (cl %s)", typeDescription, classLoader);
        }
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        boolean warn = true;

        // only log at debug level when any stack frame of the throwable or its
        // causes belongs to a class whose errors are to be ignored
        if (!classesForIgnoringErrors.isEmpty()) {
            // Remembers visited throwables so that a cause chain looping back on itself ends
            // instead of iterating forever.
            Set<Throwable> seenThrowables = Sets.newHashSet();
            causes:
            for (Throwable t = throwable; t != null && !seenThrowables.contains(t); t = t.getCause()) {
                seenThrowables.add(t);
                StackTraceElement[] stackTrace = t.getStackTrace();
                for (StackTraceElement ste : stackTrace) {
                    if (classesForIgnoringErrors.contains(ste.getClassName())) {
                        warn = false;
                        // The label leaves both loops at the first matching frame, since one match
                        // is enough to demote the log.
                        break causes;
                    }
                }
            }
        }

        if (warn) {
            // Only the top-level message is checked, not those of its causes; a null throwable or
            // a null message keeps the warning.
            if (throwable != null &&
                    throwable.getMessage() != null &&
                    throwable.getMessage().startsWith("Cannot resolve type description for ")) {
                warn = false;
            }
        }

        if (!warn) {
            logger.debug(throwable, "onError(): { typeName=%s, classLoader=%s, module=%s, loaded=%s }", typeName, classLoader, module, loaded);
        } else {
            // Wrapping puts the type name into the reported exception's message while keeping the
            // original throwable as its cause.
            IllegalStateException reportedException = new IllegalStateException(String.format("instrumentation error for class %s", typeName), throwable);
            globalExceptionReporter.report(reportedException);
            logger.warn(throwable, "onError(): { typeName=%s, classLoader=%s, module=%s, loaded=%s }", typeName, classLoader, module, loaded);
        }
    }

    @Override
    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        if (logger.isLoggable(Level.TRACE)) {
            logger.trace("onComplete(): { typeName=%s, classLoader=%s, module=%s, loaded=%s }", typeName, classLoader, module, loaded);
        }
    }
}
