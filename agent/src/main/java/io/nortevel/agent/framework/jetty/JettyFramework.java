/*
 * Tracks Jetty web applications through hooks on WebAppContext and ServletHandler. Entering
 * startContext builds a JettyApplication and stores it by context path, and leaving doStop removes
 * it. The request and response arguments of doHandle go to the servlet request payload. The first
 * context start also generates, with ByteBuddy, a Function that calls getCurrentWebAppContext;
 * getCurrentApplication uses it to find the current context and then looks the application up by
 * context path.
 */
package io.nortevel.agent.framework.jetty;

import io.nortevel.agent.Application;
import io.nortevel.agent.framework.AbstractFramework;
import io.nortevel.agent.instrumentation.AbstractReentrantCallbackDispatcher;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.net.bytebuddy.ByteBuddy;
import io.nortevel.agent.relocated.net.bytebuddy.description.modifier.Visibility;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.MethodCall;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Map;

public class JettyFramework extends AbstractFramework<JettyApplication> {

    private final Object server;
    /**
     * Generated lazily on the first startContext entry and shared by all payloads. It stays null
     * if generation fails, and the next start then tries again.
     */
    private Function<Void, Object> getCurrentWebAppContext;

    public JettyFramework(Object server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "jetty";
    }

    @Override
    public String doGetVersion() throws Exception {
        // getVersion is invoked with a null target, so it must be a static method of the server's
        // class; an instance method would make invoke throw.
        final Class<?> serverClass = server.getClass();
        final Method getVersion = serverClass.getMethod("getVersion");
        return (String) getVersion.invoke(null);
    }

    @Override
    public InstrumentationConfiguration getFrameworkInstrumentationConfig() {
        final ArrayList<HookSpec> hookSpecs = Lists.newArrayList(
                new HookSpec("org.eclipse.jetty.webapp.WebAppContext", "startContext",
                        new NewApplicationExecutablePayload()),
                new HookSpec("org.eclipse.jetty.webapp.WebAppContext", "doStop",
                        new ApplicationTeardownExecutablePayload()),
                new HookSpec("org.eclipse.jetty.servlet.ServletHandler", "doHandle",
                        new JettyServletServiceExecutablePayload(), Integer.MIN_VALUE, true)
        );

        for (HookSpec hookSpec : hookSpecs) {
            AbstractReentrantCallbackDispatcher.addPauseExclude(hookSpec);
        }

        return new InstrumentationConfiguration(hookSpecs);
    }

    private class JettyServletServiceExecutablePayload extends ServiceRequestExecutablePayload {

        @Override
        protected Object getServletRequestArgument(CallContext callContext) {
            // Only the four-argument doHandle shape is recognised, with the servlet request at
            // index 2 and the response at index 3; any other arity yields null.
            if (callContext.arguments.length != 4) {
                return null;
            }
            return callContext.arguments[2];
        }

        @Override
        protected Object getServletResponseArgument(CallContext callContext) {
            if (callContext.arguments.length != 4) {
                return null;
            }
            return callContext.arguments[3];
        }

    }

    private class NewApplicationExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext ctx) {
            // Acts on entry to startContext, before the context has started; the exit call is
            // ignored.
            if (!ctx.isEnter()) {
                return NO_ACTION;
            }

            final Object webAppContext = ctx.thiz;

            // The fetcher is built from the class of the first context seen, and if building it
            // fails this application is not registered either.
            if (getCurrentWebAppContext == null) {
                final Class<?> clazz = webAppContext.getClass();
                try {
                    getCurrentWebAppContext = createCurrentWebAppContextFetcher(clazz);
                } catch (RuntimeException re) {
                    return NO_ACTION;
                }
            }

            JettyApplication app;
            try {
                // A context whose JettyApplication cannot be built is logged and left untracked,
                // so its later doStop finds nothing to remove.
                app = new JettyApplication(webAppContext);
            } catch (Exception e) {
                logger.warn(e, "Could not create JettyApplication");
                return NO_ACTION;
            }
            storeAppByContextPath(app.getContextPath(), app);

            if (newApplicationCallback != null) {
                newApplicationCallback.apply(app);
            }

            return NO_ACTION;
        }

        /**
         * Wraps getCurrentWebAppContext in a generated Function whose apply ignores its argument
         * and returns the method's result; a missing method is rethrown unchecked, so the caller
         * gives up.
         */
        private Function<Void, Object> createCurrentWebAppContextFetcher(Class<?> webAppContextClazz) {
            final Method getCurrentWebAppContext;
            try {
                getCurrentWebAppContext = webAppContextClazz.getMethod("getCurrentWebAppContext");
            } catch (NoSuchMethodException e) {
                logger.warn(e, "Could not find getCurrentWebAppContext()");
                throw new UndeclaredThrowableException(e);
            }

            final DynamicType.Unloaded<Object> typeForGettingWebAppCtx =
                    new ByteBuddy()
                            .subclass(Object.class)
                            .implement(Function.class)
                            .defineMethod("apply", Object.class,
                                    Visibility.PUBLIC)
                            .withParameters(Object.class)
                            .intercept(MethodCall.WithoutSpecifiedTarget.invoke(getCurrentWebAppContext))
                            .make();

            // the generated type is loaded in the class loader of the web app context class
            final Class<?> loadingClass = typeForGettingWebAppCtx
                    .load(webAppContextClazz.getClassLoader())
                    .getLoaded();

            // newInstance uses the generated no-argument constructor; checked failures are wrapped
            // unchecked so that the RuntimeException handler in apply catches them.
            try {
                return (Function<Void, Object>) loadingClass.newInstance();
            } catch (Exception e) {
                logger.warn(e, "Could not instantiate dynamic type for getting web app ctx");
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new UndeclaredThrowableException(e);
                }
            }
        }
    }

    private class ApplicationTeardownExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext ctx) {
            // Acts on exit from doStop, after the context has stopped, and matches the application
            // by the context path the context still reports.
            if (!ctx.isExit()) {
                return NO_ACTION;
            }

            Object webAppContext = ctx.thiz;
            Application app = removeAppByContextPath(JettyApplication.getContextPath(webAppContext));
            // A context that was never registered, for example because JettyApplication
            // construction failed, is only logged at debug level.
            if (app == null) {
                logger.debug("Could not match stopping webAppContext %s to an application",
                        webAppContext);
                return NO_ACTION;
            }

            if (applicationTeardownCallback != null) {
                applicationTeardownCallback.apply(app);
            }

            return NO_ACTION;
        }
    }

    @Override
    public Application getCurrentApplication() {
        // The fetcher exists only after a startContext entry has been seen, so earlier calls
        // cannot identify any context.
        if (getCurrentWebAppContext == null) {
            logger.info("We have not seen an application start yet; returning null in getCurrentApplication");
            return null;
        }

        final Object webAppCtx;
        try {
            // Any exception from the generated call is logged and turned into null instead of
            // reaching the caller.
            webAppCtx = getCurrentWebAppContext.apply(null);
        } catch (Exception e) {
            logger.warn(e, "Call to getCurrentWebAppContext failed");
            return null;
        }
        if (webAppCtx == null) {
            logger.debug("No live request or the application belongs to another Jetty server");
            return null;
        }

        // The match is by context path only, so a current context that was never registered yields
        // null.
        return getAppByContextPath(JettyApplication.getContextPath(webAppCtx));
    }


}
