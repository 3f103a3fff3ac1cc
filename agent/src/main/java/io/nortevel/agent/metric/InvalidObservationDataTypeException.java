/*
 * Checked exception thrown by metric updates when the observed value has an unusable type or
 * value.
 */
package io.nortevel.agent.metric;

public class InvalidObservationDataTypeException extends Exception {
    public InvalidObservationDataTypeException(String msg) {
        super(msg);
    }
}
