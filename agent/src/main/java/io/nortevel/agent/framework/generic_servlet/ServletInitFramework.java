/*
 * Keeps a map from servlet contexts to their live servlets and derives applications from it. After
 * a servlet's init returns normally, the servlet is recorded, and the first time a context path is
 * seen a ServletContextApplication is created, stored and passed to the new-application callback.
 * On destroy the servlet is removed, and once its context has no servlets left, the application is
 * removed and the teardown callback runs. The map is protected so a subclass can read the known
 * contexts.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.AbstractFramework;
import io.nortevel.agent.framework.CompoundClassloaderFilter;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.HashMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.relocated.com.google.common.collect.Multimaps;
import io.nortevel.agent.untyped.UntypedServlet;
import io.nortevel.agent.untyped.UntypedServletConfig;
import io.nortevel.agent.untyped.UntypedServletContext;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Map;

public abstract class ServletInitFramework
        extends AbstractFramework<ServletContextApplication> {
    /**
     * Wrapped in a synchronized view because the init and destroy payloads and the subclass all
     * use it.
     */
    protected final Multimap<UntypedServletContext, UntypedServlet> contextToServlets =
            Multimaps.synchronizedMultimap(HashMultimap.<UntypedServletContext, UntypedServlet>create());
    private final Predicate<ClassLoader> classloaderFilter;

    protected ServletInitFramework(CompoundClassloaderFilter classloaderFilter) {
        this.classloaderFilter = classloaderFilter;
    }

    /**
     * Registers only init and destroy; a subclass appends its own hooks to these.
     */
    @Override
    public Iterable<HookSpec> getFrameworkHooks() {
        return ImmutableList.of(
                new HookSpec("javax.servlet.Servlet",
                        "init(javax.servlet.ServletConfig)",
                        new ServletInitExecutablePayload()),
                new HookSpec("javax.servlet.Servlet",
                        "destroy()",
                        new ServletDestroyExecutablePayload())
        );
    }

    @Override
    public Predicate<ClassLoader> getClassLoaderFilter() {
        return classloaderFilter;
    }

    private class ServletInitExecutablePayload implements ExecutablePayload {

        @Override
        public Map<String, Object> apply(CallContext input) {
            // Acts only at exit of an init that did not throw, so a failed init never records its
            // servlet.
            if (!input.isExit()) {
                return NO_ACTION;
            }

            if (input.asExit().getThrown() != null) {
                return NO_ACTION;
            }

            UntypedServletConfig cfg = new UntypedServletConfig(input.argumentAt(0));
            UntypedServletContext ctx = cfg.getServletContext();

            // The servlet is recorded even when its context is already known, so destroy can tell
            // whether other servlets remain for that context.
            contextToServlets.put(ctx, new UntypedServlet(input.getThis()));

            // Applications are keyed by context path. With two servlets under "/shop", the first
            // init creates the application and the second only adds its servlet to the map.
            ServletContextApplication app =
                    getAppByContextPath(ctx.getContextPath());
            if (app != null) {
                logger.debug("Servlet %s has an already seen context: %s",
                        input.getThis(), ctx);
                return NO_ACTION;
            }

            logger.info("Saw new servlet context: %s", ctx);

            // the servlet's class loader serves as the application class loader
            ClassLoader appClassLoader = input.getThis().getClass().getClassLoader();
            app = new ServletContextApplication(ctx, appClassLoader);
            storeAppByContextPath(app.getContextPath(), app);


            // The callback is optional; without it the application is still stored.
            if (newApplicationCallback != null) {

                newApplicationCallback.apply(app);
            }

            return NO_ACTION;
        }
    }

    /**
     * Acts at entry of destroy and removes the application only when this was the last recorded
     * servlet of its context.
     */
    private class ServletDestroyExecutablePayload implements ExecutablePayload {
        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isEnter()) {
                return NO_ACTION;
            }

            UntypedServlet thiz = new UntypedServlet(input.getThis());
            UntypedServletConfig servletConfig = thiz.getServletConfig();

            if (servletConfig == null) {
                logger.info("Ignoring Servlet::destroy called " +
                                "on servlet without servlet config: %s",
                        input.getThis());
                return NO_ACTION;
            }

            UntypedServletContext servletContext =
                    servletConfig.getServletContext();

            boolean removed = contextToServlets.remove(servletContext, thiz);
            // False when this servlet was never recorded, for example because its init threw.
            if (!removed) {
                logger.info("Destruction of untracked servlet: %s",
                        thiz);
                return NO_ACTION;
            }

            // Guava's get returns an empty collection, not null, once a context has no servlets
            // left.
            if (!contextToServlets.get(servletContext).isEmpty()) {
                logger.info("Destruction of servlet %s, but others remain for its context",
                        thiz);
                return NO_ACTION;
            }

            logger.info("All servlets associated with servlet context %s were destroyed",
                    servletContext);

            ServletContextApplication app = removeAppByContextPath(
                    servletContext.getContextPath());

            if (app == null) {
                logger.error("Expected to find an app for servlet context %s",
                        servletContext);
                return NO_ACTION;
            }

            // Teardown runs after the application has already been removed from the path map.
            if (applicationTeardownCallback != null) {
                applicationTeardownCallback.apply(app);
            }

            return NO_ACTION;
        }
    }
}
