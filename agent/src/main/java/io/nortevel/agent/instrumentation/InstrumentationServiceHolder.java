/*
 * Holds one process-wide InstrumentationService in a volatile static field.
 */
package io.nortevel.agent.instrumentation;

public class InstrumentationServiceHolder {
    public static volatile InstrumentationService INSTANCE;

    private InstrumentationServiceHolder() {}
}
