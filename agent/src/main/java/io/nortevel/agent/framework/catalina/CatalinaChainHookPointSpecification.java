/*
 * Tells the generic servlet support where a request starts in Catalina, the ApplicationFilterChain
 * doFilter method, and how to pull the request, the response and the servlet context from that
 * call.
 */
package io.nortevel.agent.framework.catalina;

import io.nortevel.agent.framework.generic_servlet.RequestHookpointSpecification;
import io.nortevel.agent.framework.glassfish.UntypedApplicationFilterChain;
import io.nortevel.ecosystem.instrumentation.CallContext;

public enum CatalinaChainHookPointSpecification implements RequestHookpointSpecification {
    INSTANCE;

    @Override
    public String getRequestStartClass() {
        return "org.apache.catalina.core.ApplicationFilterChain";
    }

    @Override
    public String getRequestStartMethod() {
        return "doFilter";
    }

    @Override
    public Object extractRequestObjectFromArguments(CallContext callContext) {
        // Any call that does not have exactly the two arguments of doFilter(request, response)
        // yields null.
        if (callContext.arguments.length != 2) {
            return null;
        }

        // ApplicationFilterChain#doFilter(ServletRequest request, ServletResponse response)
        return callContext.arguments[0];
    }

    @Override
    public Object extractResponseObjectFromArguments(CallContext callContext) {
        // Same two-argument guard as for the request, since the response is the second argument.
        if (callContext.arguments.length != 2) {
            return null;
        }

        // ApplicationFilterChain#doFilter(ServletRequest request, ServletResponse response)
        return callContext.arguments[1];
    }

    @Override
    public Object extractServletContextFromArguments(CallContext callContext) {
        // The context comes from the chain instance, not from the arguments, but the same guard
        // still applies.
        if (callContext.arguments.length != 2) {
            return null;
        }

        // ApplicationFilterChain#doFilter(ServletRequest request, ServletResponse response)
        UntypedApplicationFilterChain applicationFilterChain = new UntypedApplicationFilterChain(callContext.thiz);
        // Reads the chain's private wrapper through reflection, then unwraps the servlet context
        // to its underlying object.
        return applicationFilterChain.getServletConfig().getServletContext().unwrap();
    }
}
