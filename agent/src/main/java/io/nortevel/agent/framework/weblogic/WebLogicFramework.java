/*
 * Adapts the generic servlet instrumentation to WebLogic by hooking
 * WebAppServletContext.securedExecute. The request and response come from its first two arguments,
 * and the servlet context is the instance the method runs on. The version string comes from a
 * static method of weblogic.version.
 */
package io.nortevel.agent.framework.weblogic;

import io.nortevel.agent.framework.generic_servlet.RequestHookpointSpecification;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.Method;

public class WebLogicFramework extends ServletFramework {

    public WebLogicFramework() {
        super(WebLogicRequestHookPointSpecification.INSTANCE);
    }

    @Override
    public String getName() {
        return "webLogic";
    }

    @Override
    public String doGetVersion() throws Exception {
        // Class.forName resolves through the loader that defined this class, unlike the Undertow
        // variant, which is given an explicit loader.
        Class<?> clazz = Class.forName("weblogic.version");
        Method getReleaseBuildVersion = clazz.getMethod("getReleaseBuildVersion");
        return (String) getReleaseBuildVersion.invoke(null);
    }

    private enum WebLogicRequestHookPointSpecification implements RequestHookpointSpecification {
        INSTANCE;

        @Override
        public String getRequestStartClass() {
            return "weblogic.servlet.internal.WebAppServletContext";
        }

        @Override
        public String getRequestStartMethod() {
            return "securedExecute";
        }

        @Override
        public Object extractRequestObjectFromArguments(CallContext callContext) {
            // Only the three-argument form is matched: argument 0 is the request and argument 1
            // the response. Any other arity gives null.
            if (callContext.arguments.length != 3) {
                return null;
            }
            return callContext.arguments[0];
        }

        @Override
        public Object extractResponseObjectFromArguments(CallContext callContext) {
            if (callContext.arguments.length != 3) {
                return null;
            }
            return callContext.arguments[1];
        }

        @Override
        public Object extractServletContextFromArguments(CallContext callContext) {
            // There is no arity check here. The hooked method is an instance method of
            // WebAppServletContext, so its receiver is the context itself.
            return callContext.thiz;
        }
    }
}
