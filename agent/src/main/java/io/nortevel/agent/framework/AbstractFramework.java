/*
 * Keeps the state shared by a server framework: applications keyed by context path, extra data per
 * application held under weak keys, and callbacks for new or torn-down applications and for
 * request start and end. Subclasses fill the registry through the protected store, get and remove
 * methods, and fire the request callbacks around each request. The current request of each thread
 * lives in a static thread local, so `getCurrentReqContext` returns whatever the server code last
 * set on the calling thread.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.Application;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractFramework<T extends Application> implements Framework {
    protected final Logger logger = LoggerFactory.get(getClass());

    /**
     * Concurrent map so applications can be stored and removed from many threads while
     * `foundApplications` is being read.
     */
    private final Map<String, T> applications = Maps.newConcurrentMap();

    /**
     * Keys are held weakly, so an application that is no longer referenced elsewhere can be
     * collected along with its data; the false argument means no background cleaner thread is
     * started, so stale entries are purged only when `expungeStaleEntries` is called.
     */
    private final WeakConcurrentMap<Application, Map<String, ?>> applicationData = new WeakConcurrentMap<Application, Map<String, ?>>(false);

    protected Function<Application, Void> newApplicationCallback;
    protected Function<Application, Void> applicationTeardownCallback;

    private Function<HttpReqContext, Void> requestStartCallback;

    private Function<HttpReqContext, Void> requestEndCallback;

    /**
     * Final so subclasses supply the version through `doGetVersion` and cannot bypass the guard;
     * any exception is logged and turned into "0.0.0", which keeps the interface rule that this
     * method must not throw.
     */
    @Override
    public final String getVersion() {
        try {
            return doGetVersion();
        } catch (Exception e) {
            logger.warn(e, "Error determining version for server " + getName());
            return "0.0.0";
        }
    }

    protected abstract String doGetVersion() throws Exception;

    @Override
    public Collection<? extends Application> foundApplications() {
        return applications.values();
    }

    /**
     * @param contextPath the path of the application in the host. never null.
     * @return the application info for an app registered as mounting on this path
     */
    protected T getAppByContextPath(String contextPath) {
        Preconditions.checkArgument(contextPath != null);
        return applications.get(contextPath);
    }

    /**
     * Storing under a path that is already registered replaces the old application.
     */
    protected void storeAppByContextPath(String contextPath, T app) {
        Preconditions.checkArgument(contextPath != null);
        Preconditions.checkArgument(app != null);
        applications.put(contextPath, app);
    }

    protected T removeAppByContextPath(String contextPath) {
        Preconditions.checkArgument(contextPath != null);
        return applications.remove(contextPath);
    }

    @Override
    public void setNewApplicationCallback(Function<Application, Void> callback) {
        this.newApplicationCallback = callback;
    }

    @Override
    public void setApplicationTeardownCallback(Function<Application, Void> callback) {
        this.applicationTeardownCallback = callback;
    }

    @Override
    public HttpReqContext getCurrentReqContext() {
        return CurrentRequestHolder.getThreadReqContext();
    }

    @Override
    public void setRequestStartCallback(Function<HttpReqContext, Void> callback) {
        requestStartCallback = callback;
    }

    @Override
    public void setRequestEndCallback(Function<HttpReqContext, Void> callback) {
        requestEndCallback = callback;
    }

    @Override
    public void registerApplicationData(Application application, Map<String, ?> data) {
        // Stale entries are purged on each registration, which is what keeps this map from growing
        // with collected applications.
        applicationData.expungeStaleEntries();
        applicationData.put(application, data);
    }

    public WeakConcurrentMap<Application, Map<String, ?>> getAllApplicationData() {
        return applicationData;
    }

    /**
     * Never returns null: an application with no registered data gets an empty immutable map, so
     * callers can read from the result without a check.
     */
    protected final Map<String, ?> fetchApplicationData(Application app) {
        Map<String, ?> frameworkAppData = applicationData.get(app);
        if (frameworkAppData == null) {
            frameworkAppData = ImmutableMap.of();
        }
        return frameworkAppData;
    }

    protected final void callRequestStartCb(HttpReqContext callContext) {
        logger.debug("Started request: cc %s", callContext);
        // Request callbacks are optional; with none set, only the debug log happens.
        if (requestStartCallback != null) {
            requestStartCallback.apply(callContext);
        }

    }

    protected void callRequestEndCb(HttpReqContext callContext) {
        logger.debug("Finished request: cc %s", callContext);
        if (requestEndCallback != null) {
            requestEndCallback.apply(callContext);
        }
    }

    /**
     * Holds the current request of each thread in a thread local.
     */
    public static class CurrentRequestHolder {

        /**
         * The inline cleaner removes entries of dead threads during the map's own operations
         * rather than in a separate thread.
         */
        private static final DetachedThreadLocal<HttpReqContext> THREAD_REQUESTS = new DetachedThreadLocal<HttpReqContext>(DetachedThreadLocal.Cleaner.INLINE);

        public static void setThreadReqContext(HttpReqContext req) {
            // Passing null removes this thread's entry instead of storing null, which should be
            // done when a request ends so the context is not left on a reused thread.
            if (req == null) {
                THREAD_REQUESTS.clear();
                return;
            }

            THREAD_REQUESTS.set(req);
        }

        public static HttpReqContext getThreadReqContext() {
            return THREAD_REQUESTS.get();
        }


    }


}
