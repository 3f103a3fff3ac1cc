/*
 * Links one TraceTransaction to each request context and sends signals to the current
 * application's AppProperties. startIncomingTransaction stores a transaction as a request
 * property. propagate adds a transport's signal to that transaction, or submits the signal at once
 * if there is none. stopIncomingTransaction commits a non-empty transaction and clears the
 * property. Applications must first be registered through registerAppProperties; for an
 * unregistered application, signals are dropped, the prefix is absent and shouldPropagate returns
 * an empty list. shouldPropagate asks the scope's sampling rules first and then returns the
 * transport class's declared field names from a cache.
 */
package io.nortevel.agent.tracing;

import io.nortevel.agent.Application;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.tracing.sampling.SamplingManager;
import io.nortevel.ecosystem.Ecosystem;
import io.nortevel.ecosystem.framework.HttpReqContextInterface;
import io.nortevel.ecosystem.tracing.TracingService;
import io.nortevel.ecosystem.transport.Transport;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class TracingServiceImpl implements TracingService {
    /**
     * Property key that the start, stop and propagate methods share to find a request's
     * transaction.
     */
    private static final String REQUEST_TRACE_KEY = "requestTrace";

    private final Logger logger = LoggerFactory.get(Ecosystem.class);

    private final Framework framework;

    /**
     * Keys are held weakly, so an Application with no other references can be garbage-collected
     * along with its entry.
     */
    private final WeakConcurrentMap<Application,AppProperties> appPropertiesMap =
            new WeakConcurrentMap<Application, AppProperties>(false);

    public TracingServiceImpl(Framework framework) {
        this.framework = framework;
    }

    @Override
    public HttpReqContextInterface getCurrentRequestContext() {
        return framework.getCurrentReqContext();
    }

    @Override
    public void startIncomingTransaction(HttpReqContextInterface req) {
        if (req == null) {
            logger.debug("No request context; skipping");
            return;
        }
        // The finished Trace is itself submitted as one signal. The application is looked up when
        // the trace is committed, on the thread that stops the transaction.
        TraceTransaction tx = new TraceTransaction() {
            @Override
            public Void apply(Trace input) {
                commitSignal(input);
                return null;
            }
        };
        // Saved on the request so that later calls to propagate and stopIncomingTransaction with
        // the same context can find it.
        req.propPut(REQUEST_TRACE_KEY, tx);

    }
    @Override
    public void stopIncomingTransaction(HttpReqContextInterface req) {
        if (req == null) {
            logger.debug("No request context; skipping");
            return;
        }
        TraceTransaction tx = (TraceTransaction) req.propGet(REQUEST_TRACE_KEY);
        if (tx != null) {
            // A request that raised no signals produces no trace, but the property is cleared in
            // both cases.
            if (!tx.isEmpty()) {
                tx.commit(req);
            }
            // After this, calls to propagate for this request no longer buffer the signal; they
            // submit it directly.
            req.propPut(REQUEST_TRACE_KEY, null);
        } else {
            logger.debug("No transaction found for given request context; skipping");
        }
    }

    @Override
    public void propagate(HttpReqContextInterface req, Transport transport) {
        if (transport == null) {
            logger.debug("No transport given; skipping");
            return;
        }
        if (req != null) {
            TraceTransaction tx = (TraceTransaction) req.propGet(REQUEST_TRACE_KEY);
            if (tx != null) {
                tx.addSignal(transport.getSignal());
                return;
            }
        }
        // Reached when there is no request context or no open transaction; the signal is sent on
        // its own.
        commitSignal(transport.getSignal());
    }

    @Override
    public Optional<String> getTracingIdPrefix() {
        Optional<AppProperties> appPropertiesOptional = getAppProperties();
        if (appPropertiesOptional.isPresent()) {
            // fromNullable turns an unset prefix into an absent Optional.
            return Optional.fromNullable(appPropertiesOptional.get().getTracingIdPrefix());
        }
        return Optional.absent();
    }

    @Override
    public List<String> shouldPropagate(String scope, Class<? extends Transport> transportClass) {
        // Only a non-null SamplingLine from the sampling manager lets propagation go ahead;
        // otherwise the caller gets no fields to propagate.
        if (!shouldTrace(scope)) {
            return Collections.emptyList();
        }

        try {
            // The first call for a class fills the cache through getTransportFields, and later
            // calls reuse the stored list.
            return fieldsCache.get(transportClass);
        } catch (ExecutionException e) {
            logger.error("Can't get list of fields from {}.", transportClass.getName(), e);
            return Collections.emptyList();
        }
    }

    private List<String> getTransportFields(Class<? extends Transport> transportClass) {
        // getDeclaredFields returns the fields declared on this class alone, private and static
        // ones included, but not inherited ones.
        Iterable<Field> fields = Arrays.asList(transportClass.getDeclaredFields());
        return ImmutableList.copyOf(Iterables.transform(fields, new Function<Field, String>() {
            @Override
            public String apply(Field input) {
                return input.getName();
            }
        }));
    }

    /**
     * Stores at most 100 transport classes. Each entry expires 24 hours after it was loaded and is
     * rebuilt on the next get.
     */
    LoadingCache<Class<? extends Transport>, List<String>> fieldsCache =
            CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build(new CacheLoader<Class<? extends Transport>, List<String>>() {
                @Override
                public List<String> load(Class<? extends Transport> aClass) {
                    return getTransportFields(aClass);
                }
            });

    /**
     * Returns false when no AppProperties is registered for the current application, so nothing is
     * propagated.
     */
    private boolean shouldTrace(String scope) {
        Optional<AppProperties> appProperties = getAppProperties();
        if (appProperties.isPresent()) {
            SamplingManager samplingManager = appProperties.get().getSamplingManager();
            return samplingManager.shouldCollectAndTick(scope) != null;
        }
        return false;
    }

    private Optional<AppProperties> getAppProperties() {
        Application currentApplication = framework.getCurrentApplication();
        if (currentApplication == null) {
            return Optional.absent();
        }
        return Optional.fromNullable(appPropertiesMap.get(currentApplication));
    }

    public void registerAppProperties(Application app, AppProperties appProperties) {
        appPropertiesMap.put(app, appProperties);
    }

    /**
     * Without a registered AppProperties for the current application, the signal is discarded
     * without notice.
     */
    private void commitSignal(Signal signal) {
        Optional<AppProperties> optional = getAppProperties();
        if (optional.isPresent()) {
            optional.get().submitSignal(signal);
        }
    }
}
