/*
 * Implements every Framework method by forwarding to the instance returned by getDelegate, so a
 * subclass only has to choose the delegate.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.Application;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Collection;
import java.util.Map;

public abstract class ForwarderFramework implements Framework {

    /**
     * Called again on every forwarded call and never cached here, so a subclass may return a
     * different delegate over time, and each call reaches whatever instance it returns at that
     * moment.
     */
    protected abstract Framework getDelegate();

    @Override
    public String getName() {
        return getDelegate().getName();
    }

    @Override
    public String getVersion() {
        return getDelegate().getVersion();
    }

    @Override
    public Iterable<HookSpec> getFrameworkHooks() {
        return getDelegate().getFrameworkHooks();
    }

    @Override
    public Predicate<ClassLoader> getClassLoaderFilter() {
        return getDelegate().getClassLoaderFilter();
    }

    @Override
    public Collection<? extends Application> foundApplications() {
        return getDelegate().foundApplications();
    }

    @Override
    public Application getCurrentApplication() {
        return getDelegate().getCurrentApplication();
    }

    @Override
    public void setNewApplicationCallback(Function<Application, Void> callback) {
        // Callbacks are stored only on the current delegate; if getDelegate later returns another
        // instance, that instance will not have them.
        getDelegate().setNewApplicationCallback(callback);
    }

    @Override
    public void setApplicationTeardownCallback(Function<Application, Void> callback) {
        getDelegate().setApplicationTeardownCallback(callback);
    }

    @Override
    public HttpReqContext getCurrentReqContext() {
        return getDelegate().getCurrentReqContext();
    }

    @Override
    public void setRequestStartCallback(Function<HttpReqContext, Void> callback) {
        getDelegate().setRequestStartCallback(callback);
    }

    @Override
    public void setRequestEndCallback(Function<HttpReqContext, Void> callback) {
        getDelegate().setRequestEndCallback(callback);
    }

    @Override
    public void registerApplicationData(Application application,
                                        Map<String, ?> data) {
        // Data registered here goes to the delegate's store, and reads go there too, through the
        // other forwarded methods.
        getDelegate().registerApplicationData(application, data);
    }
}
