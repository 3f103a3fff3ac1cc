/*
 * Describes where a request starts, as a class and method name, and how to take the request,
 * response and servlet context from that call's arguments.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.ecosystem.instrumentation.CallContext;

public interface RequestHookpointSpecification {
    String getRequestStartClass();
    String getRequestStartMethod();

    Object extractRequestObjectFromArguments(CallContext callContext);
    Object extractResponseObjectFromArguments(CallContext callContext);
    Object extractServletContextFromArguments(CallContext callContext);
}
