/*
 * Wraps an untyped ServletConfig object and exposes its servletContext property as a wrapped
 * context.
 */
package io.nortevel.agent.untyped;

/**
 * Untyped wrapper of a javax.servlet.ServletConfig.
 */
public class UntypedServletConfig extends UntypedReference {

    public UntypedServletConfig(Object object) {
        super(object, "javax.servlet.ServletConfig");
    }

    public UntypedServletContext getServletContext() {
        // The property value goes to the wrapper even when null; no null check is made here.
        return new UntypedServletContext(getProperty("servletContext"));
    }
}
