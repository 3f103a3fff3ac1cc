package io.nortevel.agent.session;

/**
 * Implemented by SessionContext, which supplies values from its own getters.
 */
public interface SessionValuesInjector {
    /**
     * Injects the fields annotated with {@link SessionInject} by name.
     */
    void injectInto(Object obj);
}
