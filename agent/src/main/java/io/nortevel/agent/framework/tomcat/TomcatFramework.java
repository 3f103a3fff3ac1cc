/*
 * Tracks Tomcat web applications by hooking Catalina. Context start and stop register and remove
 * TomcatApplication entries keyed by context path. CoyoteAdapter.postParseRequest ties the
 * matching application to the request thread, and the exit of CoyoteAdapter.service clears that
 * tie. getCurrentApplication therefore returns an application only on a thread inside service
 * after postParseRequest. The hooked names, and whether web-app class loaders are excluded, depend
 * on the major version read from ServerInfo.getServerNumber.
 */
package io.nortevel.agent.framework.tomcat;

import io.nortevel.agent.Application;
import io.nortevel.agent.framework.AbstractFramework;
import io.nortevel.agent.instrumentation.AbstractReentrantCallbackDispatcher;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TomcatFramework extends AbstractFramework<TomcatApplication> {

    /**
     * Written only by AdapterPostParseRequestExecutablePayload and cleared only by
     * AdapterServiceFinishExecutablePayload.
     */
    private final DetachedThreadLocal<Application> threadApplication =
            new DetachedThreadLocal<Application>(DetachedThreadLocal.Cleaner.INLINE);

    private final ClassLoader classLoader;

    public TomcatFramework(ClassLoader classLoader) {
        // A null loader falls back to the system class loader, which is then used to find
        // ServerInfo and the connector Request class.
        this.classLoader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    }

    @Override
    public String getName() {
        return "tomcat";
    }

    @Override
    public String doGetVersion() throws Exception {
        // getServerNumber is static, hence the null target; its checked failures escape to callers
        // such as getMajorVersion.
        final Class<?> clazz = classLoader.loadClass("org.apache.catalina.util.ServerInfo");
        final Method getServerNumber = clazz.getMethod("getServerNumber");
        return (String) getServerNumber.invoke(null);
    }

    @Override
    public InstrumentationConfiguration getFrameworkInstrumentationConfig() {
        final Collection<Function<ClassLoader, Boolean>> classLoaderExcludeFuncs;
        // Tomcat majors 1 to 7 get no class-loader filter; any other major, including the -1 of an
        // unreadable version, gets TomcatWebappClassLoaderFilter.
        if (hasClassLoaderWithStubbedLifecycle()) {
            classLoaderExcludeFuncs = ImmutableSet.of();
        } else {
            classLoaderExcludeFuncs = ImmutableSet.of((Function<ClassLoader, Boolean>)
                    new TomcatWebappClassLoaderFilter());
        }

        int version = getMajorVersion();
        String contextClass = "org.apache.catalina.Context";
        String contextStartMethod = "startInternal";
        String contextStopMethod = "stopInternal";
        // For example, version 6.0.53 gives major 6, so StandardContext.start and stop are hooked,
        // while 8.5.23 gives 8 and Context.startInternal and stopInternal. An unreadable version
        // gives -1 and also takes the pre-7 names.
        if (version < 7) {
            contextClass = "org.apache.catalina.core.StandardContext";
            contextStartMethod = "start";
            contextStopMethod = "stop";
        }

        ArrayList<HookSpec> specs = Lists.newArrayList(
                new HookSpec(contextClass, contextStartMethod,
                        new NewTomcatApplicationExecutablePayload()),
                new HookSpec(contextClass, contextStopMethod,
                        new StopTomcatApplicationExecutablePayload()),
                new HookSpec("org.apache.catalina.connector.CoyoteAdapter", "postParseRequest",
                        new AdapterPostParseRequestExecutablePayload()),
                // finish after postParseRequest
                new HookSpec("org.apache.catalina.connector.CoyoteAdapter", "service",
                        new AdapterServiceFinishExecutablePayload()),
                new HookSpec("org.apache.catalina.core.StandardWrapperValve", "invoke",
                        new ServiceRequestExecutablePayload(), 0, true)
        );

        for (HookSpec spec : specs) {
            AbstractReentrantCallbackDispatcher.addPauseExclude(spec);
        }
        return new InstrumentationConfiguration(specs, classLoaderExcludeFuncs);
    }

    /**
     * Parses the text before the first dot, so 9.0.41 yields 9; any failure, such as a missing
     * class or a non-numeric first part, leaves -1.
     */
    private int getMajorVersion() {
        int majorVersion = -1;
        try {
            String version = doGetVersion();
            String[] parts = version.split("\\.");
            String first = parts.length > 0? parts[0] : null;
            majorVersion = Integer.parseInt(first);
        } catch (Exception ignored) {
        }
        return majorVersion;
    }

    private boolean hasClassLoaderWithStubbedLifecycle() {
        int major = getMajorVersion();
        return major > 0 && major < 8;
    }

    private class NewTomcatApplicationExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext input) {
            // Registers on exit so the start outcome is known; a thrown start or a failed state
            // leaves the application unregistered.
            if(!input.isExit()) {
                return NO_ACTION;
            }

            Object appContext = input.thiz;

            if (input.asExit().getThrown() != null) {
                logger.warn("startInternal() has thrown. Not registering application");
                return NO_ACTION;
            }

            try {
                Method getState = appContext.getClass().getMethod("getState");
                Object objectStatus = getState.invoke(appContext);

                boolean stateOk = false;
                // An Integer state counts as OK unless it equals 4, and an enum state counts as OK
                // unless it is named FAILED; a state of any other type, or null, stays not OK.
                if (objectStatus instanceof Integer) {
                    stateOk = ((Integer) objectStatus) != 4;
                } else if (objectStatus instanceof Enum) {
                    Enum<?> state = (Enum<?>) getState.invoke(appContext);
                    stateOk = !state.name().equals("FAILED");
                }

                if (!stateOk) {
                    logger.warn("start app with state FAILED. Not registering application");
                    return NO_ACTION;
                }
            } catch (Exception e) {
                logger.error("Error obtaining state of Context after start app finished");
                return NO_ACTION;
            }

            TomcatApplication app = new TomcatApplication(appContext);
            storeAppByContextPath(app.getContextPath(), app);

            if (newApplicationCallback != null) {
                newApplicationCallback.apply(app);
            }

            return NO_ACTION;
        }
    }

    private class StopTomcatApplicationExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isExit()) {
                return NO_ACTION;
            }
            Object appContext = input.thiz;
            // Matches by context path, so an application registered lazily by the request hook is
            // removed here as well.
            final String contextPath = TomcatApplication.getContextPathFromContext(input.thiz);
            final Application app = removeAppByContextPath(contextPath);
            if (app == null) {
                logger.warn("Stopped application context we're not tracking: %s", appContext);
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
        return threadApplication.get();
    }

    /**
     * Loads the connector Request class and its getContext method once, when the payload is
     * created; if either is missing, the null checks in apply make it do nothing.
     */
    private class AdapterPostParseRequestExecutablePayload implements ExecutablePayload {
        Class<?> connectorRequestClass;
        Method getContext;

        {
            try {
                connectorRequestClass = classLoader.loadClass("org.apache.catalina.connector.Request");
                getContext = connectorRequestClass.getMethod("getContext");
            } catch (ClassNotFoundException e) {
                logger.warn("Could not find org.apache.catalina.connector.Request");
            } catch (NoSuchMethodException e) {
                logger.error("getContext not found");
            }
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isExit()) {
                return NO_ACTION;
            }

            if (connectorRequestClass == null) {
                return NO_ACTION;
            }

            if (getContext == null) {
                return NO_ACTION;
            }

            // Index 1 of postParseRequest is expected to be the connector request; any other type
            // is logged and skipped.
            Object request = input.arguments[1];
            Class<?> cargclass = request.getClass();
            if (!connectorRequestClass.isAssignableFrom(cargclass)) {
                logger.warn("Unexpected type of 1st argument: %s", cargclass);
                return NO_ACTION;
            }

            final Object context;
            try {
                context = getContext.invoke(request);
            } catch (Exception e) {
                logger.warn(e, "Could not fetch context");
                return NO_ACTION;
            }

            if (context == null) {
                logger.debug("No context for request %s", request);
                return NO_ACTION;
            }

            // check if we got a new app
            String contextPath = TomcatApplication.getContextPathFromContext(context);
            // A context seen here without a stored entry is created, stored and announced through
            // the new-application callback, as a start would do, so later requests find it.
            TomcatApplication application = (TomcatApplication) getAppByContextPath(contextPath);
            if (application == null) {
                application = new TomcatApplication(context);
                storeAppByContextPath(contextPath, application);

                if (newApplicationCallback != null) {
                    newApplicationCallback.apply(application);
                }
            }

            logger.debug("Detected application %s being associated with the request %s", application, request);
            // Set on exit of postParseRequest, so the association covers the rest of service on
            // this thread.
            threadApplication.set(application);
            return NO_ACTION;
        }
    }

    private class AdapterServiceFinishExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isExit()) {
                return NO_ACTION;
            }

            Application app = threadApplication.get();
            if (app != null) {
                logger.debug("Dissociating application %s from this thread", app);
            }

            // Runs on every exit of service, including ones that never set an application, so the
            // thread carries no application into its next request.
            threadApplication.clear();

            return NO_ACTION;
        }
    }
}
