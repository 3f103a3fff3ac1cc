/*
 * Locates requests at javax.servlet.Filter.doFilter and reads the request and response from its
 * first two arguments. Each one is returned only when it is the HTTP variant, checked by class
 * name.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.agent.untyped.UntypedReference;

public enum ServletFilterHookPointSpecification implements RequestHookpointSpecification {
    INSTANCE;

    @Override
    public String getRequestStartClass() {
        return "javax.servlet.Filter";
    }

    @Override
    public String getRequestStartMethod() {
        return "doFilter";
    }

    @Override
    public Object extractRequestObjectFromArguments(CallContext callContext) {
        // doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        Object request = callContext.arguments[0];

        // A request that is not an HttpServletRequest yields null.
        return UntypedReference.isInstanceOf(
                request,
                "javax.servlet.http.HttpServletRequest")?request:null;
    }

    @Override
    public Object extractResponseObjectFromArguments(CallContext callContext) {
        // doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        Object response = callContext.arguments[1];

        // A response that is not an HttpServletResponse yields null.
        return UntypedReference.isInstanceOf(
                response,
                "javax.servlet.http.HttpServletResponse")?response:null;
    }

    /**
     * Reads the servletContext property of the request from extractRequestObjectFromArguments; for
     * a request that is not an HttpServletRequest, the UntypedReference is given null.
     */
    @Override
    public Object extractServletContextFromArguments(CallContext callContext) {
        // FIXME: Do proper NPE checking
        return new UntypedReference(this.extractRequestObjectFromArguments(callContext))
                .getProperty("servletContext");
    }
}
