/*
 * Runs an agent's background loop for one application. After the thread starts, it registers
 * shared services with the framework. It then logs in to the backend, backing off exponentially
 * after failures. While a session exists, it takes events from NortevelQueues and hands them to a
 * DeliveryStrategy, folds queued metric observations into MetricsService and sends heartbeats. The
 * session, delivery strategy, heartbeat delay and signals flag are fields shared by the loop, the
 * features listener and the backend error listener, which drops the session on a 401 or an
 * authentication failure. Each features update, at login or later, reconfigures metrics,
 * performance and heartbeat timing and swaps the delivery strategy, draining the old one into the
 * current session; in test mode the loop instead runs a requested number of iterations between
 * latch handshakes.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.BadHttpStatusException;
import io.nortevel.agent.backend.ErrorListenerBackendHttpService;
import io.nortevel.agent.backend.LoginRequest;
import io.nortevel.agent.backend.LoginResponse;
import io.nortevel.agent.config.AppConfiguration;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.SingletonEvent;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.http.ClientIpDiscovery;
import io.nortevel.agent.instrumentation.InstrumentationServiceHolder;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.metric.InvalidObservationDataTypeException;
import io.nortevel.agent.metric.MetricAlreadyExistsException;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.metric.NoSuchMetricException;
import io.nortevel.agent.metric.SumMetric;
import io.nortevel.agent.monitor.JmxMetricsService;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.performance.PerformanceServiceImpl;
import io.nortevel.agent.performance.PerformanceSettingsImpl;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectReader;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.exception.AuthenticationException;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.session.CommandResult;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.LoginRequestFactory;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionContext;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.session.dependency.DependencySet;
import io.nortevel.agent.tracing.AppProperties;
import io.nortevel.agent.tracing.TracingServiceImpl;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static io.nortevel.agent.relocated.com.google.common.base.Preconditions.checkArgument;
import static io.nortevel.agent.relocated.com.google.common.base.Preconditions.checkState;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Created only through Builder; run() is the body of a dedicated thread, and that thread's id is
 * fed into the performance settings.
 */
public class Runner implements Runnable {
    /**
     * Keys for the data that is gathered for registering
     */
    public static final String WHITELISTING_SERVICE = "whitelistingService";
    public static final String PERFORMANCE_SERVICE = "performanceService";
    public static final String SECURITY_RESPONSE_SERVICE = "securityResponseService";
    /**
     * Its value is a ClientIpDiscovery built from the configured client IP header and header
     * format.
     */
    public static final String IP_DISCOVERY_STRATEGY_KEY = "ipDiscoveryStrategy";
    public static final String DEF_REQ_SUB_PRODUCER_KEY = "deferredRequestSubmitterProducer";
    /**
     * Milliseconds; two uncaught runtime exceptions closer together than this stop the runner (see
     * handleUncaughtException).
     */
    private static final int MIN_INTERVAL_BETWEEN_UNCAUGHT_EXCEPTIONS = 35_000;


    private final Logger logger = LoggerFactory.get(getClass());
    private final JvmTime jvmTime;
    private final Framework framework;
    private final Application app;
    private final AppConfiguration config;
    private final NortevelQueues queues;

    private final JmxMetricsService jmxMetrics;

    private BackendHttpService backendHttpService;
    private final MetricsService metricsService;
    private final WhitelistingService whitelistingService;
    private DeliveryStrategy deliveryStrategy;
    private final AppProperties appProperties;
    private final boolean inTesting;
    /**
     * Released by testRunNLoops and replaced after each wait, because a released latch stays open
     * and would no longer block.
     */
    private CountDownLatch startSignal = new CountDownLatch(1);
    /**
     * Counted down by the runner when its loop budget is spent and it is about to block;
     * testRunNLoops installs a new one and returns it.
     */
    private CountDownLatch willStartWaitSignal = new CountDownLatch(1);
    private boolean dropSession;
    /**
     * Remaining loop iterations in test mode; it is decremented once per iteration, and the runner
     * blocks when it reaches zero or below.
     */
    private int numLoopsLeft;
    private Session session;
    /* Command results of a session logged out before its next beat, for the next session */
    private Map<String, CommandResult> unsentCommandResults;
    /**
     * Consecutive failed logins since the last success, used as the backoff exponent; it is not
     * incremented in test mode.
     */
    private int loginFailedCount;
    //keep track of uncaught exceptions (if we have too many, maybe it's
    //not a good idea to report them)
    private long lastUncaughtException;

    /**
     * In seconds.
     */
    private int heartbeatDelay;
    /**
     * Start of the current heartbeat interval in JvmTime milliseconds; it is set at login and
     * after each heartbeat.
     */
    private long lastHeartBeatMillis;
    /**
     * Copy of features.useSignals; when true, each heartbeat also posts metric samples.
     */
    private boolean useSignals;
    private final DependencyService dependencyService;
    private final SecurityResponseService securityResponseService;
    private PerformanceService performanceService;
    /**
     * Id of the thread executing run(), passed into PerformanceSettingsImpl when performance
     * metrics are enabled.
     */
    private long runnerThreadId;

    private Runner(Builder builder) {
        this.jvmTime = builder.jvmTime;
        this.framework = builder.framework;
        this.app = builder.app;
        this.config = builder.config;
        this.queues = builder.queues;
        this.metricsService = builder.metricsService;
        this.dependencyService = builder.dependencyService;
        this.securityResponseService = builder.securityResponseService;

        // Every backend call goes through this wrapper so its errors reach backendErrorListener,
        // which can drop the session. The same wrapper is handed to sessions and is registered for
        // features updates.
        this.backendHttpService = new ErrorListenerBackendHttpService(
                backendErrorListener(),
                builder.backendHttpService
        );

        this.whitelistingService = builder.whitelistingService;
        this.performanceService = builder.performanceService;

        this.jmxMetrics = builder.jmxMetrics;

        // AppProperties reads from the queues; it is registered with the tracing service for this
        // app and later passed to every session context.
        this.appProperties = new AppProperties(queues);
        builder.tracingService.registerAppProperties(this.app, this.appProperties);

        // Test mode switches the main loop to latch-driven rounds and skips the login backoff
        // sleep.
        this.inTesting = this.config.isRunInTest();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects the dependencies. Every setter except metricsService rejects null with
     * IllegalArgumentException, and build() requires all of them.
     */
    public static class Builder {
        private JmxMetricsService jmxMetrics;
        /**
         * Defaults to JvmTime.get(); this is the only field build() does not require.
         */
        private JvmTime jvmTime = JvmTime.get();


        // building with checked required fields
        private Framework framework;
        private Application app;
        private AppConfiguration config;
        private NortevelQueues queues;
        private MetricsService metricsService;
        private DependencyService dependencyService;
        private BackendHttpService backendHttpService;
        private SecurityResponseService securityResponseService;
        private PerformanceService performanceService;
        private WhitelistingService whitelistingService;
        private TracingServiceImpl tracingService;

        private Builder() {
        }

        public Builder framework(final Framework f) {
            checkArgument(f != null);
            this.framework = f;
            return this;
    }

    public Builder jvmTime(final JvmTime jvmTime) {
        checkArgument(jvmTime != null);
        this.jvmTime = jvmTime;
        return this;
    }

    public Builder application(Application app,
                               AppConfiguration config) {
        checkArgument(app != null);
        this.app = app;
            checkArgument(config != null);
            this.config = config;
            return this;
        }

        public Builder nortevelQueues(final NortevelQueues q) {
            checkArgument(q != null);
            this.queues = q;
            return this;
        }

        public Builder metricsService(final MetricsService ms) {
            this.metricsService = ms;
            return this;
        }

        public Builder dependencyService(final DependencyService ds) {
            checkArgument(ds != null);
            this.dependencyService = ds;
            return this;
        }

        public Builder securityResponseService(final SecurityResponseService srs) {
            checkArgument(srs != null);
            this.securityResponseService = srs;
            return this;
        }

        public Builder backendHttpService(final BackendHttpService bhs) {
            checkArgument(bhs != null);
            this.backendHttpService = bhs;
            return this;
        }

        public Builder jmxMetrics(final JmxMetricsService js) {
            checkArgument(js != null);
            this.jmxMetrics = js;
            return this;
        }

        public Builder whitelistingService(final WhitelistingService ws) {
            checkArgument(ws != null);
            this.whitelistingService = ws;
            return this;
        }

        public Builder performanceService(final PerformanceService ps) {
            checkArgument(ps != null);
            this.performanceService = ps;
            return this;
        }

        public Builder tracingService(final TracingServiceImpl ts) {
            checkArgument(ts != null);
            this.tracingService = ts;
            return this;
        }

        /**
         * Throws IllegalStateException at the first failing checkState if any setter other than
         * jvmTime was never called.
         */
        public Runner build() {
            // Check that the required fields are set
            // If not, fail
            checkState(framework != null);
            checkState(app != null);
            checkState(config != null);
            checkState(queues != null);
            checkState(dependencyService != null);
            checkState(securityResponseService != null);
            checkState(backendHttpService != null);
            checkState(metricsService != null);
            checkState(jmxMetrics != null);
            checkState(performanceService != null);
            checkState(whitelistingService != null);
            checkState(tracingService != null);

            // initialize default value
            if (metricsService == null) {
                metricsService = new MetricsService(
                        jvmTime
                );
            }
            if (jmxMetrics == null) {
                jmxMetrics = new JmxMetricsService(
                        ManagementFactory.getPlatformMBeanServer(),
                        metricsService,
                        app.getSimpleName()
                );
            }
            if (performanceService == null) {
                performanceService = new PerformanceServiceImpl(jvmTime, metricsService);
            }
            if (whitelistingService == null) {
                whitelistingService = new WhitelistingService(
                        new ReportMetricCallback(queues)
                );
            }

            return new Runner(this);
        }

    }

    @Override
    public void run() {
        // Returns at once when config disables the agent, so no thread id, JMX start or framework
        // registration happens.
        if (config.isDisabled()) {
            logger.info("Nortevel agent disabled for application \"%s\", context path = %s",
                    app.getSimpleName(), app.getContextPath());
            return;
        }

        logger.info("Started Runner thread for app \"%s\", context path = %s",
                app.getSimpleName(), app.getContextPath());
        // Recorded before any login so the performance settings built in onFeaturesUpdate carry
        // this thread's id.
        runnerThreadId = Thread.currentThread().getId();
        jmxMetrics.start();
        // Registers services with a no-op deferred request submitter until a session exists;
        // establishSession registers again with a session-bound one.
        registerApplicationData(DeferredRequestEventSubmitterProducer.NOOP);
        mainLoop();
        // Reached once the loop ends through an interrupt. dropSession clears the session and
        // strategy together, so a live session here still has a strategy whose buffered events are
        // flushed before logout.
        if (session != null) {
            logger.debug("Logging out of session %s", session.getSessionId());
            deliveryStrategy.drain(session);
            session.logout();
        }
        jmxMetrics.stop();
        logger.info("Runner thread %s exiting", Thread.currentThread().getName());
    }

    /**
     * Builds the immutable map the framework receives for this app. It is called once at start
     * with the NOOP producer and again with each new session's producer.
     */
    private void registerApplicationData(DeferredRequestEventSubmitterProducer producer) {
        ImmutableMap.Builder<String, Object> appData = ImmutableMap.builder();
        appData.put(PERFORMANCE_SERVICE, performanceService)
               .put(WHITELISTING_SERVICE, whitelistingService)
               .put(SECURITY_RESPONSE_SERVICE, securityResponseService)
               .put(DEF_REQ_SUB_PRODUCER_KEY, producer);

        // The client IP discovery strategy is rebuilt from the configured header and format on
        // each registration.
        Optional<String> ipHeader = config.getClientIpHeader();
        Optional<String> ipHeaderFormat = config.getIpHeaderFormat();
        appData.put(IP_DISCOVERY_STRATEGY_KEY, ClientIpDiscovery.from(ipHeader, ipHeaderFormat));

        framework.registerApplicationData(app, appData.build());
    }

    /**
     * Runs until the interrupt flag is seen; Thread.interrupted() clears the flag it reports. Each
     * iteration either tries one login or handles one queued event, and a RuntimeException from
     * either is caught so a single failure does not end the thread.
     */
    private void mainLoop() {
        while (!Thread.interrupted()) {
            // testingWait returns true only after an interrupt, so this continue leads straight to
            // the loop exit.
            if (testingWait()) {
                continue;
            }

            try {
                if (session == null) {
                    establishSessionWithBackoff();
                    // continue with next iteration
                } else {
                    runWatcherOnce();
                }
            } catch (RuntimeException rte) {
                handleUncaughtException(rte);
            }
        }
    }

    /**
     * Rate-limits failures. If the previous uncaught exception was under 35,000 ms ago, the thread
     * interrupts itself and mainLoop stops; otherwise the exception is queued as an event when a
     * session exists. The timestamp is updated either way, so an exception 30 s after the previous
     * one stops the runner, while one 40 s after is reported.
     */
    private void handleUncaughtException(RuntimeException rte) {
        logger.error(rte, "Uncaught exception on runner thread %s",
                Thread.currentThread().getName());
        long now = jvmTime.currentTimeMillis();
        if (now - lastUncaughtException < MIN_INTERVAL_BETWEEN_UNCAUGHT_EXCEPTIONS) {
            logger.error("Runner on thread %s is failing too fast. Exiting it",
                            Thread.currentThread().getName());
            Thread.currentThread().interrupt();
        } else if (session != null) {
            queues.putEvent(ExceptionEvent.fromException(rte));
        }

        lastUncaughtException = now;
    }

    /**
     * Does nothing outside test mode. In test mode, when the loop budget is used up, it signals
     * willStartWaitSignal and blocks until testRunNLoops releases startSignal. It then installs a
     * fresh latch and, if requested, clears queues, metrics and the session so the round begins
     * with a new login.
     */
    private boolean testingWait() {
        if (inTesting) {
            if (numLoopsLeft <= 0) {
                willStartWaitSignal.countDown();
                try {
                    logger.debug("Waiting for start signal");
                    startSignal.await();
                } catch (InterruptedException e) {
                    logger.info("Runner thread was interrupted while waiting for testing signal");
                    Thread.currentThread().interrupt();
                    return true;
                }
                startSignal = new CountDownLatch(1);

                if (dropSession) {
                    logger.debug("Dropping session");
                    // Dropping queues and metrics as well
                    queues.clear();
                    metricsService.clear();
                    dropSession();
                }
            }
            logger.debug("Has %d loops left", numLoopsLeft);
            // Decrements on every test iteration, including the one that just waited. For example,
            // testRunNLoops(2) allows two iterations, and the third blocks again.
            numLoopsLeft--;
        }
        return false;
    }

    /**
     * Notice the drop session flag is set by default
     */
    public CountDownLatch testRunNLoops(int numLoops) {
        return testRunNLoops(numLoops, true);
    }

    /**
     * Installs a fresh willStartWaitSignal before releasing startSignal, so the returned latch
     * fires only when this round's loops are done.
     */
    public CountDownLatch testRunNLoops(int numLoops, boolean dropSession) {
        willStartWaitSignal = new CountDownLatch(1);
        numLoopsLeft = numLoops;
        this.dropSession = dropSession;
        startSignal.countDown();
        return willStartWaitSignal;
    }

    /**
     * Returns the current willStartWaitSignal, for example to wait until the runner first blocks
     * before calling testRunNLoops.
     */
    public CountDownLatch testStartWaitLatch() {
        return willStartWaitSignal;
    }

    /**
     * Handles one queue wake-up for the live session. A null result or the METRICS signal folds
     * observations into metrics and ticks the strategy, and LOGOUT ends the session while keeping
     * its unsent command results. Any other event goes to the strategy. A heartbeat check follows
     * every outcome except LOGOUT and interruption.
     */
    private void runWatcherOnce() {
        Event evt;
        try {
            evt = queues.waitForEvent();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so mainLoop exits on its next check.
            Thread.currentThread().interrupt();
            return;
        }
        if (evt == null || evt == SingletonEvent.METRICS) {
            // either waiting for heartbeat or a metrics signal.
            processObservations();
            deliveryStrategy.tick(session);
        } else if (evt == SingletonEvent.LOGOUT) {
            // Taken before logout so these results go to the next session in
            // establishSessionWithBackoff. The delivery strategy is kept and is drained into that
            // session at login.
            unsentCommandResults = session.takeCommandResults();
            session.logout();
            session = null;
            return;
        } else {
            deliveryStrategy.postEvent(session, evt);
        }

        // The check is strict, so a heartbeat is due once lastHeartBeatMillis + heartbeatDelay *
        // 1000 < now. The 100 ms backdate lets a wake-up exactly heartbeatDelay seconds later
        // already pass it. A 401 from the backend calls above drops the session (and the delivery
        // strategy), so the session is checked again before each use.
        if (session != null && isHeartBeatNeeded()) {
            // Observations are folded in first so the samples moved for signals include them.
            processObservations();
            if (useSignals) {
                deliverMetricSamples();
            }
            if (session == null) {
                return;
            }
            session.heartBeat();
            // backdate the heartbeat timestamp by 100 ms
            lastHeartBeatMillis = jvmTime.currentTimeMillis() - 100L;
        }
    }

    /**
     * Takes the samples MetricsService yields for the current time; an empty collection posts
     * nothing.
     */
    private void deliverMetricSamples() {
        Collection<MetricSample> metricSamples = metricsService.moveSamples(false,
                jvmTime.currentTimeMillis());

        if (metricSamples.isEmpty()) {
            return;
        }
        deliveryStrategy.postMetricSamples(session, metricSamples);
    }

    private void processObservations() {
        // Routes every queued observation through drainingFunction.
        queues.drainObservations(drainingFunction);
    }

    /**
     * Registers one observation. Invalid data types and unknown metric names are logged and queued
     * as ExceptionEvents, and the function still returns normally; any other exception propagates
     * to mainLoop.
     */
    private Function<MetricObservation, Void> drainingFunction = new Function<MetricObservation, Void>() {
        @Override
        public Void apply(MetricObservation obs) {
            try {
                metricsService.registerObservation(obs);
            } catch (InvalidObservationDataTypeException e) {
                logger.warn(e, "Invalid data type for observation");
                reportRunnerException(e);
            } catch (NoSuchMetricException e) {
                logger.warn(e, "Reported observation for non-existing metric");
                reportRunnerException(e);
            }
            return null;
        }
    };

    /**
     * Compares in milliseconds, widening through 1000L before multiplying. With heartbeatDelay 30
     * and lastHeartBeatMillis 1,000, a heartbeat is due once now exceeds 31,000.
     */
    private boolean isHeartBeatNeeded() {
        final long now = jvmTime.currentTimeMillis();
        final boolean res = lastHeartBeatMillis + heartbeatDelay * 1000L < now;
        if (res) {
            logger.debug("Heartbeat is needed (now - last >= delay: %d - %d >= %d)",
                    now, lastHeartBeatMillis, heartbeatDelay * 1000L);
        }
        return res;
    }

    private void reportRunnerException(Throwable t) {
        // Queues the throwable as an ExceptionEvent, delivered like any other event.
        queues.putEvent(ExceptionEvent.fromException(t));
    }

    /**
     * Listener wrapped around every backend call. A 401 drops the session only while one exists,
     * an AuthenticationException drops it regardless, and other errors are ignored here. After a
     * drop, mainLoop's next iteration logs in again.
     */
    private ErrorListenerBackendHttpService.BackendErrorListener backendErrorListener() {
        return new ErrorListenerBackendHttpService.BackendErrorListener() {
            @Override
            public void onError(Exception e) {
                if (e instanceof BadHttpStatusException) {
                    final BadHttpStatusException bhse = (BadHttpStatusException) e;
                    if (bhse.getResponseCode() == HTTP_UNAUTHORIZED && session != null) {
                        logger.warn("Found a 401 error. Dropping the session");
                        dropSession();
                    }
                }
                if (e instanceof AuthenticationException) {
                    logger.warn("Found an authentication exception. Dropping the session");
                    dropSession();
                }
            }
        };
    }

    /**
     * Discards the session without logging out and clears the delivery strategy and whitelist.
     * Events the old strategy buffered are not drained later, since the next onFeaturesUpdate
     * finds no old strategy to return.
     */
    private void dropSession() {
        session = null;
        deliveryStrategy = null;
        whitelistingService.clearWhitelist();
    }

    /**
     * Performs one login attempt and returns null on a backend error so the caller backs off. On
     * success it applies features, which swaps the strategy and resets the heartbeat clock, then
     * wires every shared service into a SessionContext. It then re-registers app data, drains the
     * previous strategy into the new session and runs the login response's commands.
     */
    private Session establishSession() {
        logger.info("Attempting login");
        DependencySet dependencySet = dependencyService.getDependencySet();
        RuleSet localRules = readLocalRules();
        LoginRequestFactory lrf = new LoginRequestFactory(framework, dependencyService);
        LoginRequest request = lrf.build();

        // The app name is sent only when the configured token is an organisation token; otherwise
        // null is passed.
        String appName = config.isOrgToken() ? config.getAppName() : null;
        logger.debug("Will login with app name %s",
                config.getAppName());
        BackendResponse<LoginResponse> resp =
                backendHttpService.login(request, config.getToken(), appName);

        if (resp.isError()) {
            logger.warn("Login request was unsuccessful, status = %d", resp.getStatus());
            logger.debug(resp.fetchError(), "login request error, status = %d", resp.getStatus());
            return null;
        }

        final LoginResponse response = resp.getResponse();

        if (logger.isDebug()) {
            List<Rule> rules = response.getRules();
            logger.debug("received %d rules at login", rules.size());

            for (Rule rule : rules) {
                logger.debug("login rule : %s", rule.name);
            }
        }


        logger.info("Session id for app %s is %s", app, response.getSessionId());

        final Features features = determineInitialFeatures(response);
        DeliveryStrategy oldDeliveryStrategy = onFeaturesUpdate(features);
        // Resetting here makes the first heartbeat due heartbeatDelay seconds after login.
        lastHeartBeatMillis = jvmTime.currentTimeMillis();
        registerWhitelistedMetric();

        final Features.Holder featuresHolder = createFeaturesHolder(features);
        // The cast requires the wrapper built in the constructor to implement FeaturesAware;
        // otherwise it throws ClassCastException.
        featuresHolder.addListenerAndUpdate((Features.FeaturesAware) backendHttpService);

        SessionContext sessionContext = SessionContext.create(
                response,
                localRules,
                featuresHolder
        );

        // These fields are filled in before afterPropertiesSet is called, and the session is read
        // from the context only after that call.
        sessionContext.jvmTime = this.jvmTime;
        sessionContext.application = this.app;
        sessionContext.backendHttpService = this.backendHttpService;
        sessionContext.framework = this.framework;
        sessionContext.instrumentationService = InstrumentationServiceHolder.INSTANCE;
        sessionContext.queues = this.queues;
        sessionContext.metricsService = this.metricsService;
        sessionContext.whitelistingService = this.whitelistingService;
        sessionContext.dependencyService = this.dependencyService;
        sessionContext.securityResponseService = this.securityResponseService;
        sessionContext.performanceService = this.performanceService;
        sessionContext.appProperties = this.appProperties;
        // Evaluated on each call rather than once, so a later features update that changes
        // rulesSignature takes effect; both the config flag and the feature must be on.
        sessionContext.validateSignatures = new Predicate<Void>() {
            @Override
            public boolean apply(Void input) {
                return config.isRulesSignature() && featuresHolder.getFeatures().rulesSignature;
            }
        };

        sessionContext.afterPropertiesSet();

        final Supplier<RuleExecutionContext> getRuleExecutionContext = sessionContext.getGetRuleExecutionContext();

        DeferredRequestEventSubmitterProducer deferredRequestEventSubmitterProducer =
                new DeferredRequestEventSubmitterProducer(getRuleExecutionContext);
        // Replaces the NOOP producer registered in run() with one bound to this session's rule
        // execution context.
        registerApplicationData(deferredRequestEventSubmitterProducer);
        featuresHolder.addListenerAndUpdate(deferredRequestEventSubmitterProducer);

        final Session session = sessionContext.session;
        session.setLastDependencySet(dependencySet);

        // deliver any bufferized messages from previous strategy
        if ( oldDeliveryStrategy != null ) {
            oldDeliveryStrategy.drain(session);
        }
        // Commands run last, after the session has its dependency set and the earlier buffered
        // events.
        session.processCommands(response.getCommands());
        return session;
    }

    /**
     * Later feature updates re-run onFeaturesUpdate and replace the delivery strategy. The
     * events that the replaced strategy still holds go out with the current session.
     */
    private Features.Holder createFeaturesHolder(Features features) {
        Features.Holder featuresHolder = new Features.Holder(features);
        featuresHolder.addListener(new Features.FeaturesAware() {
            @Override
            public void featuresUpdate(Features newFeatures) {
                DeliveryStrategy oldDeliveryStrategy = onFeaturesUpdate(newFeatures);
                // Without a current session, the replaced strategy is dropped undrained.
                if (oldDeliveryStrategy != null && session != null) {
                    oldDeliveryStrategy.drain(session);
                }
            }
        });
        return featuresHolder;
    }

    /**
     * Applies one features object to every shared component and returns the delivery strategy it
     * replaced (null if none), leaving the draining to the caller. It runs at login and on each
     * later update.
     */
    private DeliveryStrategy onFeaturesUpdate(Features features) {
        DeliveryStrategy oldDeliveryStrategy;
        logger.debug("Features update with %s", features);
        // Compares against the previous flag value, so it must come before useSignals is
        // reassigned below.
        if( useSignals != features.useSignals ) {
            logger.info("Signals feature: useSignals=%b", features.useSignals);
        }
        jmxMetrics.featuresUpdate(features);
        queues.setHeartbeatDelay(features.heartbeatDelay);
        // Runs on every update; a MetricAlreadyExistsException from the registration is only
        // logged.
        registerCallCountsMetric(features.callCountsMetricsPeriod);
        whitelistingService.setRecordMetric(features.whitelistedMetric);
        heartbeatDelay = features.heartbeatDelay;
        useSignals = features.useSignals;
        int level = features.perfLevel;
        // only the bits of 5 are supported perf level flags
        if ( ( level & ~5 ) != 0) {
            logger.warn("Perf level %d not supported, using level %d instead",
                    level, level & 5) ;
            features.perfLevel &= 5;
        }
        // A level of 0 disables performance metrics; any other level builds fresh settings tied to
        // the runner thread.
        if (features.perfLevel <= 0) {
            performanceService.disableMetrics();
        } else {
            PerformanceSettingsImpl settings = new PerformanceSettingsImpl(features, runnerThreadId);
            performanceService.enableMetrics(settings);
        }

        // The strategy is replaced on every call, even when its settings are unchanged.
        oldDeliveryStrategy = deliveryStrategy;
        setDeliveryStrategy(features);
        return oldDeliveryStrategy;
    }

    private void setDeliveryStrategy(Features features) {

        // Batch delivery when both batch size and max staleness are set.
        if (features.batchSize > 1 && features.maxStaleness > 0) {
            logger.info("Going with batch delivery strategy (batch size=%d, maxStaleness=%d)",
                    features.batchSize, features.maxStaleness);
            deliveryStrategy = new BatchDeliveryStrategy(features.batchSize, features.maxStaleness);
        } else {
            logger.info("Going with simple delivery strategy");
            deliveryStrategy = new SimpleDeliveryStrategy();
        }
    }

    /**
     * On success it resets the failure count and hands command results saved at a LOGOUT to the
     * new session once; on failure it sleeps before mainLoop tries again.
     */
    private void establishSessionWithBackoff() {
        session = establishSession();
        if ( session == null ) {
            backoffWait();
        } else {
            loginFailedCount = 0;
            if (unsentCommandResults != null) {
                session.addCommandResults(unsentCommandResults);
                unsentCommandResults = null;
            }
        }
    }

    /**
     * Seconds waited after the first failure.
     */
    private final double BACKOFF_INITIAL = 3.0;
    /**
     * Each further failure multiplies the wait by this factor, until the exponent cap.
     */
    private final double BACKOFF_BASE = 3.0;
    // first attempt waits for 3 seconds, then 9, then 27, then 81 seconds
    // for every further failure.
    private final double BACKOFF_MAX_EXPONENT = 3.0;

    /**
     * Outside test mode, counts the failure and sleeps 3 * 3^min(n-1, 3) seconds for the n-th
     * consecutive failure, so n=6 also gives 81 s. An interrupt during the sleep sets the flag
     * again so mainLoop stops instead of retrying.
     */
    private void backoffWait() {
        if (inTesting) {
            return;
        }
        loginFailedCount++;
        double waitSeconds = BACKOFF_INITIAL * Math.pow(BACKOFF_BASE,
                Math.min(loginFailedCount - 1.0, BACKOFF_MAX_EXPONENT));
        logger.warn("Last login attempt failed; will retry in %f seconds (num failures: %d)",
                waitSeconds, loginFailedCount);
        try {
            Thread.sleep((long) (waitSeconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Registers a SumMetric for call counts with the period from features; a
     * MetricAlreadyExistsException is only logged, so the features update carries on.
     */
    private void registerCallCountsMetric(int callCountsMetricsPeriod) {
        try {
            metricsService.registerMetric(new SumMetric(
                    "nortevel_call_counts",
                    callCountsMetricsPeriod
            ));
        } catch (MetricAlreadyExistsException e) {
            logger.warn(e, "Failed to register call counts metric");
        }
    }

    /**
     * Called on every login; a MetricAlreadyExistsException is only logged, so login continues.
     */
    private void registerWhitelistedMetric() {
        try {
            metricsService.registerMetric(new SumMetric(
                    "whitelisted",
                    60
            ));
        } catch (MetricAlreadyExistsException e) {
            logger.warn(e, "Failed to register whitelisted metric");
        }
    }

    /**
     * A null location means no local rules. Read failures (IOException or IllegalStateException)
     * are logged and also yield an empty set, so login still proceeds.
     */
    private RuleSet readLocalRules() {
        File rulesLocation = config.getRulesLocation();
        if (rulesLocation == null) {
            // nothing configured
            return RuleSet.empty();
        }
        try {
            final RuleSet localRules = RuleSet.loadLocalRules(rulesLocation);

            if (logger.isDebug()) {
                for (Rule rule : localRules.getRules()) {
                    logger.debug("local rule : %s", rule.name);
                }
            }

            return localRules;
        } catch (IOException | IllegalStateException e) {
            logger.error(e, "Could not read local rules from %s", rulesLocation);
            return RuleSet.empty();
        }
    }

    /**
     * A configured initial-features JSON replaces the login response's features entirely. Invalid
     * JSON falls back to the response, and a response without features to the defaults.
     */
    private Features determineInitialFeatures(LoginResponse response) {
        Features responseFeatures = response.getFeatures() != null
                ? response.getFeatures() : new Features();

        Optional<String> initialFeaturesJson = config.getInitialFeaturesJson();
        if (!initialFeaturesJson.isPresent()) {
            logger.debug("Using login response's features");
             return responseFeatures;
        }
        // A legacy object mapper is built on each call, which happens once per login when an
        // initial-features JSON is configured.
        final ObjectReader reader = ObjectMapperProducer.createLegacyObjectMapper().reader()
                .forType(Features.class);
        try {
            final Features features = reader.readValue(initialFeaturesJson.get());
            logger.debug("Manually specified initial features are: %s (from json %s)",
                    features, initialFeaturesJson);
            return features;
        } catch (IOException e) {
            logger.warn(e, "Invalid initial features; using login response's");
            return responseFeatures;
        }
    }
}
