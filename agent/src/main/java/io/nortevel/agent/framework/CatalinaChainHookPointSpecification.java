/*
 * Singleton hook-point specification that treats Tomcat's ApplicationFilterChain.doFilter as the
 * start of a request. Its methods pull the request, response and servlet context out of that
 * intercepted call. Each extractor returns null unless the call has exactly two arguments.
 */
package io.nortevel.agent.framework;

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
        // doFilter takes (request, response), so the request is argument 0 and the response is
        // argument 1.
        if(callContext.arguments.length != 2) {
            return null;
        }
        return callContext.arguments[0];
    }

    @Override
    public Object extractResponseObjectFromArguments(CallContext callContext) {
        if(callContext.arguments.length != 2) {
            return null;
        }
        return callContext.arguments[1];
    }

    @Override
    public Object extractServletContextFromArguments(CallContext callContext) {
        if(callContext.arguments.length != 2) {
            return null;
        }
        // The servlet context is not an argument, so it is reached through the intercepted chain
        // instance (thiz) and its servlet config.
        final UntypedApplicationFilterChain applicationFilterChain =
                new UntypedApplicationFilterChain(callContext.thiz);
        return applicationFilterChain.getServletConfig().getServletContext().unwrap();
    }
}
