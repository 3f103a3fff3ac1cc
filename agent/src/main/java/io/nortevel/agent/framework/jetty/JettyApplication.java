/*
 * Wraps a Jetty web application context, held as a plain Object and read only through reflection
 * on its runtime class. The constructor fetches the application's class loader and its context
 * path once. Either value being null aborts construction with a NullPointerException. Afterwards
 * the instance only serves these stored values, a simple name derived from the path, and its own
 * reactive engine.
 */
package io.nortevel.agent.framework.jetty;

import io.nortevel.agent.Application;
import io.nortevel.agent.reactive.engine.Engine;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JettyApplication implements Application {
    private final Logger logger = LoggerFactory.get(getClass());
    /**
     * Typed as Object, so every call on it goes through reflection; it is otherwise kept only for
     * toString.
     */
    private final Object webAppContext;
    private final String contextPath;
    private final ClassLoader applicationClassloader;
    /**
     * One engine per instance, created with it and handed out unchanged by getReactiveEngine.
     */
    private final Engine<String, Object> engine = new Engine<String, Object>();

    public JettyApplication(Object webAppContext)
            throws InvocationTargetException, IllegalAccessException,
            NoSuchMethodException {

        this.webAppContext = webAppContext;

        Class<?> clazz = webAppContext.getClass();

        // this is kind of a hack, but as long as /every/ request is served
        // within this class loader's context we should be fine
        Method getClassLoader = clazz.getMethod("getClassLoader");
        // getMethod finds only public methods; if none matches, NoSuchMethodException propagates
        // out of the constructor.
        applicationClassloader = (ClassLoader) getClassLoader.invoke(webAppContext);
        if (applicationClassloader == null) {
            logger.warn("Could not determine class loader of application");
            throw new NullPointerException("getClassLoader() returned null");
        }

        // Runs after the class loader check, so a null loader is reported before any path problem.
        this.contextPath = getContextPath(webAppContext);
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    /**
     * The context path of a Jetty context. Reflective failures surface as an
     * IllegalStateException, so hook code gets only unchecked exceptions, and a null path throws.
     */
    static String getContextPath(Object webAppContext) {
        String contextPath;
        try {
            contextPath = (String) webAppContext.getClass().getMethod("getContextPath").invoke(webAppContext);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (contextPath == null) {
            LoggerFactory.get(JettyApplication.class).warn("Could not determine application's context path");
            throw new NullPointerException("getContextPath() returned null");
        }

        // Only one trailing slash is removed: "/shop/" becomes "/shop", and "/" becomes "", which
        // getSimpleName maps to "root".
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return contextPath;
    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return applicationClassloader;
    }

    /**
     * Same naming as AbstractApplication: "/shop/admin" gives "shop_admin", the root context
     * "root".
     */
    @Override
    public String getSimpleName() {
        String name = contextPath.replaceAll("/", "_");
        if (name.startsWith("_")) {
            name = name.substring(1);
        }
        // An empty name arises only from an empty context path, after the leading underscore is
        // stripped.
        return name.isEmpty() ? "root" : name;
    }

    @Override
    public Engine<String, Object> getReactiveEngine() {
        return engine;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("webAppContext", webAppContext)
                .toString();
    }
}
