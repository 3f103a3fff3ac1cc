package io.nortevel.agent.metric;

/**
 * Thrown when an observation names a metric that is not registered.
 */
public class NoSuchMetricException extends Exception {
    public NoSuchMetricException(String name) {
        super("No metric registered with name '" + name + "'");
    }
}
