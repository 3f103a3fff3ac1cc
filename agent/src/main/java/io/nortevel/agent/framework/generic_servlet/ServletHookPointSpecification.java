/*
 * Locates requests at HttpServlet.service and takes the request and response from its first two
 * arguments with no type check, unlike the filter variant.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.agent.untyped.UntypedReference;

public enum ServletHookPointSpecification implements RequestHookpointSpecification {
    INSTANCE;

    @Override
    public String getRequestStartClass() {
        return "javax.servlet.http.HttpServlet";
    }

    @Override
    public String getRequestStartMethod() {
        return "service";
    }

    @Override
    public Object extractRequestObjectFromArguments(CallContext callContext) {
        // The first argument is returned as is, whatever its type.
        return callContext.arguments[0];
    }

    @Override
    public Object extractResponseObjectFromArguments(CallContext callContext) {
        return callContext.arguments[1];
    }

    /**
     * Reads servletContext as a property of the first argument through UntypedReference.
     */
    @Override
    public Object extractServletContextFromArguments(CallContext callContext) {
        // FIXME: Do proper NPE checking
        return new UntypedReference(this.extractRequestObjectFromArguments(callContext))
                .getProperty("servletContext");
    }
}
