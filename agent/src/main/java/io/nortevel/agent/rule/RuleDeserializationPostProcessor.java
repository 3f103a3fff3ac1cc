/*
 * Turns each freshly bound Rule into a usable one by creating its callback. The class comes from
 * the hookpoint's callbackClass, or is JsCallback when none is given, and is built reflectively
 * through a (Rule, Map) constructor, with metrics linked back to their rule along the way. A
 * runtime failure in this is logged, passed to the error reporter if one is set and replaced by an
 * InvalidCallback, so convert returns the rule with callbacks assigned on both paths.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.callback.BadCallbackDefinition;
import io.nortevel.agent.callback.Callback;
import io.nortevel.agent.callback.InvalidCallback;
import io.nortevel.agent.callback.JsCallback;
import io.nortevel.agent.callback.UnknownCallback;
import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.metric.AbstractMetric;
import io.nortevel.agent.metric.Metric;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.StdConverter;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

/**
 * Processes the rule and typically sets the callback based on content or returns the rule
 */
public class RuleDeserializationPostProcessor
        extends StdConverter<Rule, Rule>
        implements ErrorReportingAware {
    private Logger logger = LoggerFactory.get(getClass());
    /**
     * Null until setErrorReporter is called; while it is null, failures are only logged.
     */
    private ErrorReporter errorReporter;

    // TODO: cache Constructors reflection calls
    private Callback buildCallback(Rule rule) {
        /**
         * if the hookpoint provides some other callback, use it
         */
        Class<? extends Callback> clazz = JsCallback.class;
        if (rule.hookpoint != null && rule.hookpoint.callbackClass != null) {
            try {
                String ruleCbClassName = rule.hookpoint.callbackClass;

                // names without a package refer to the callback package
                if (!ruleCbClassName.contains(".")) {
                    // E.g. "FooCallback" becomes "io.nortevel.agent.callback.FooCallback"; names
                    // containing a dot are used unchanged.
                    ruleCbClassName = "io.nortevel.agent.callback.".concat(rule.hookpoint.callbackClass);
                }

                Class<?> clazz2 = Class.forName(ruleCbClassName);

                // A class that exists but does not implement Callback falls back to
                // UnknownCallback, just as a missing class does, instead of failing the rule.
                if (!Callback.class.isAssignableFrom(clazz2)) {
                    logger.warn("Class is no subtype of Callback: " + rule.hookpoint.callbackClass);
                    clazz = UnknownCallback.class;
                } else {
                    clazz = (Class<? extends Callback>) clazz2;
                }
            } catch (ClassNotFoundException e) {
                logger.warn("We have no callback class " + rule.hookpoint.callbackClass, e);
                clazz = UnknownCallback.class;
            }
        }

        // Each metric must be an AbstractMetric; a ClassCastException here reaches convert and
        // gives the rule an InvalidCallback.
        for (Metric metric : rule.metrics) {
            ((AbstractMetric) metric).setRule(rule);
        }

        try {
            Map<String, Object> callbackDefinition = rule.callbackDefinition;
            // The callback constructor always receives a map, empty when the rule JSON had no
            // callbacks property.
            if (callbackDefinition == null) {
                callbackDefinition = Collections.emptyMap();
            }
            Constructor<? extends Callback> constructor = clazz.getConstructor(Rule.class, Map.class);
            return constructor.newInstance(rule, callbackDefinition);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Callback cannot be created from callback definition", e);
        } catch (InvocationTargetException ite) {
            // A BadCallbackDefinition thrown by the constructor is unwrapped so it keeps its own
            // type; other constructor errors are wrapped with their cause.
            if (ite.getCause() instanceof BadCallbackDefinition) {
                throw (BadCallbackDefinition) ite.getCause();
            } else {
                throw new RuntimeException("Error calling callback constructor", ite.getCause());
            }
        } catch (BadCallbackDefinition e) {
            throw e;
        } catch (Exception e) {
            // Remaining reflective failures, such as an abstract or inaccessible class, become
            // BadCallbackDefinition.
            throw new BadCallbackDefinition("Failure instantiating callback", e);
        }
    }

    @Override
    public Rule convert(Rule rule) {
        try {
            // buildCallback declares no checked exceptions, so catching RuntimeException covers
            // all its failures, BadCallbackDefinition included.
            rule.callbacks = buildCallback(rule);
        } catch (RuntimeException e) {
            logger.warn(e, "Error instantiating callback for rule %s", rule.name);
            if (errorReporter != null) {
                errorReporter.reportError(e);
            }
            rule.callbacks = new InvalidCallback(rule);
        }
        return rule;
    }

    @Override
    public void setErrorReporter(ErrorReporter reporter) {
        errorReporter = reporter;
    }
}
