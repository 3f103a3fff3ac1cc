/*
 * Reflective wrapper around an Undertow ServletRequestContext. Its servletRequest, servletResponse
 * and currentServletContext properties are read by name through UntypedReference, so no Undertow
 * types appear in the signatures.
 */
package io.nortevel.agent.framework.undertow;

import io.nortevel.agent.untyped.UntypedReference;

class UntypedServletRequestContext extends UntypedReference {

    public UntypedServletRequestContext(Object object) {
        super(object, "io.undertow.servlet.handlers.ServletRequestContext");
    }

    public Object getServletRequest() {
        return getProperty("servletRequest");
    }

    public Object getServletResponse() {
        return getProperty("servletResponse");
    }

    public Object getServletContext() {
        return getProperty("currentServletContext");
    }
}
