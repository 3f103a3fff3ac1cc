package io.nortevel.agent.framework;

import io.nortevel.agent.Application;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Collection;
import java.util.Map;

/**
 * One supported host server: it reports its hooks, classloader filter and applications, and relays
 * application and request events to callbacks.
 */
public interface Framework {
    /**
     * @return a name describing the server
     */
    String getName();

    /**
     * @return the version of the framework. Must not throw
     */
    String getVersion();

    /**
     * @return the hooks provided by this framework
     */
    Iterable<HookSpec> getFrameworkHooks();

    /**
     * @return the classloader filter of this framework
     */
    Predicate<ClassLoader> getClassLoaderFilter();

    /**
     * @return the applications found at this moment
     */
    Collection<? extends Application> foundApplications();

    /**
     * @return the current application
     */
    Application getCurrentApplication();

    /**
     * Passing null removes the callback. AbstractFramework simply stores whatever is given.
     */
    void setNewApplicationCallback(Function<Application, Void> callback);

    void setApplicationTeardownCallback(Function<Application, Void> callback);

    /**
     * AbstractFramework returns the context stored for the calling thread, or null when none is
     * set.
     */
    HttpReqContext getCurrentReqContext();

    void setRequestStartCallback(Function<HttpReqContext, Void> callback);

    void setRequestEndCallback(Function<HttpReqContext, Void> callback);

    /**
     * @param data the data to store with the application
     */
    void registerApplicationData(Application application, Map<String, ?> data);

}
