/*
 * Adapts the generic servlet instrumentation to Undertow. A request is detected when
 * ServletInitialHandler.handleFirstRequest runs, and the request, response and servlet context are
 * read by reflection from its second argument, a ServletRequestContext. The version comes from
 * io.undertow.Version, loaded through the class loader passed in. The instrumentation config adds
 * a hook that skips HttpServletRequestImpl.clearAttributes, and at request end the request's
 * private attributes map is emptied here instead.
 */
package io.nortevel.agent.framework.undertow;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.framework.generic_servlet.RequestHookpointSpecification;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.untyped.UntypedReference;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

public class UndertowFramework extends ServletFramework {

    /**
     * Action map returned on method enter: it overrides the call with a null return value. It is
     * wrapped unmodifiable because the same instance is handed out for every call.
     */
    private static final Map<String, Object> OVERRIDE_ACTION;

    static {
        Map<String, Object> overrideAction = Maps.newHashMap();
        overrideAction.put("status", "override");
        overrideAction.put("new_return_value", null);
        OVERRIDE_ACTION = Collections.unmodifiableMap(overrideAction);
    }

    private final ClassLoader undertowClassLoader;

    public UndertowFramework(ClassLoader undertowClassLoader) {
        super(UndertowRequestHookpointSpecification.INSTANCE);
        // A null loader falls back to the system class loader, so doGetVersion always has a loader
        // to resolve io.undertow.Version from.
        this.undertowClassLoader = undertowClassLoader !=  null ? undertowClassLoader :
                ClassLoader.getSystemClassLoader();
    }

    @Override
    public String getName() {
        return "undertow";
    }

    @Override
    public String doGetVersion() throws Exception {
        Class<?> clazz = undertowClassLoader.loadClass("io.undertow.Version");

        // getVersionString is invoked with a null receiver, so it must be a static method.
        Method getVersionString = clazz.getMethod("getVersionString");
        return (String) getVersionString.invoke(null);
    }

    @Override
    public InstrumentationConfiguration getFrameworkInstrumentationConfig() {
        // Keeps every hook from the servlet base configuration and adds one for clearAttributes,
        // which is handled by SkipMethodExecutablePayload.
        return super.getFrameworkInstrumentationConfig().merge(
                new InstrumentationConfiguration(Lists.newArrayList(
                       new HookSpec(
                               "io.undertow.servlet.spec.HttpServletRequestImpl",
                               "clearAttributes",
                               SkipMethodExecutablePayload.INSTANCE
                       )
                ))
        );
    }

    private enum UndertowRequestHookpointSpecification
            implements RequestHookpointSpecification {

        INSTANCE;

        @Override
        public String getRequestStartClass() {
            return "io.undertow.servlet.handlers.ServletInitialHandler";
        }

        @Override
        public String getRequestStartMethod() {
            return "handleFirstRequest";
        }

        @Override
        public Object extractRequestObjectFromArguments(CallContext callContext) {
            // Only the two-argument form is recognised, and any other arity yields null. The
            // request is taken from the ServletRequestContext in the second argument, not from the
            // arguments directly.
            if (callContext.arguments.length != 2) {
                return null;
            }
            return new UntypedServletRequestContext(callContext.arguments[1]).getServletRequest();
        }

        @Override
        public Object extractResponseObjectFromArguments(CallContext callContext) {
            if (callContext.arguments.length != 2) {
                return null;
            }
            return new UntypedServletRequestContext(callContext.arguments[1]).getServletResponse();
        }

        @Override
        public Object extractServletContextFromArguments(CallContext callContext) {
            if (callContext.arguments.length != 2) {
                return null;
            }
            return new UntypedServletRequestContext(callContext.arguments[1]).getServletContext();
        }
    }

    private enum SkipMethodExecutablePayload implements ExecutablePayload {
        /**
         * Stateless singleton payload. It returns OVERRIDE_ACTION on enter and NO_ACTION on exit,
         * so only the entry decision affects the call.
         */
        INSTANCE {
            @Override
            public Map<String, Object> apply(CallContext input) {
                // skip the method body by overriding on enter
                return input.isEnter() ? OVERRIDE_ACTION : NO_ACTION;
            }
        }
    }


    /**
     * Clears the request's attribute map once the request ends.
     */
    @Override
    protected void doAdditionalOnRequestEnd(HttpReqContext callContext) {
        // Reads the private attributes field of the unwrapped request object. If that read yields
        // null, nothing is cleared.
        Map attributes =  new UntypedReference(callContext.getRequest().unwrap())
                .getPrivateField("attributes", Map.class);
        if (attributes != null) {
            attributes.clear();
        }
    }

}
