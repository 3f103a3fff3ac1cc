/*
 * Tracks time spent in measured sections of each HTTP request, debits it from an optional
 * per-request budget, and feeds binned and detailed metrics into a MetricsService. Per-request
 * state lives in a weakly keyed concurrent map indexed by HttpReqContext. startRequest creates
 * that state, startMeasurement and endMeasurement push and pop a nesting counter, and only the
 * outermost pop times its span, charges the budget and records observations. endRequest reports
 * total time, measured overhead and overhead percentage, publishes any detailed RequestData, and
 * drops the state. enableMetrics and disableMetrics change the flags and settings under a write
 * lock, and readers take the shared read lock.
 */
package io.nortevel.agent.performance;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.BinningMetric;
import io.nortevel.agent.metric.InvalidObservationDataTypeException;
import io.nortevel.agent.metric.MetricAlreadyExistsException;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.metric.NoSuchMetricException;
import io.nortevel.agent.metric.RequestLevelPerfMetric;
import io.nortevel.agent.metric.SumMetric;
import io.nortevel.agent.metric.ThreadPctMetric;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.detailed_metrics.RequestData;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PerformanceServiceImpl implements PerformanceService {
    /**
     * These strings serve both as metric names registered with the MetricsService and as
     * observation categories; req and sq also appear as measurement callback names in the detailed
     * request data.
     */
    private static final String METRIC_REQ_TIME = "req";
    private static final String METRIC_NORTEVEL_TIME = "sq";
    private static final String METRIC_SQ_OVERHEAD_PCT = "pct";
    private static final String METRIC_SQ_THREAD_CPU_PCT = "sq_thread_cpu_pct";
    private static final String REQUEST_OVERBUDGET_CB = "request_overbudget_cb";

    private static final String METRIC_REQ_LVL_PERF = "request_level_perf";

    /**
     * Divisor that converts nanoseconds to milliseconds.
     */
    private static final long TEN_E6 = 1000000L;
    /**
     * Only the first three nesting levels get real ids and stack slots; a fourth nested start
     * returns IGNORED_NESTED_MEASUREMENT_ID but still raises the depth, so the pops stay balanced.
     */
    private static final int MAX_NESTED_MEASUREMENTS = 3;
    /**
     * Both sentinels are negative, so they cannot equal a serial id, since incrementAndGet hands
     * out ids starting at 1. endMeasurement returns early only on IGNORED_MEASUREMENT_ID; a nested
     * sentinel still reaches popMeasurement and lowers the depth.
     */
    private static final long IGNORED_MEASUREMENT_ID = -2L;
    private static final long IGNORED_NESTED_MEASUREMENT_ID = -3L;

    private final JvmTime jvmTime;
    private final MetricsService metricsService;

    /**
     * Both views come from one ReentrantReadWriteLock. Readers of the flags and settings take the
     * read lock; enabling, disabling and re-registering a missing metric take the write lock.
     */
    private final Lock configReadLock;
    private final Lock configWriteLock;
    // all these are guarded-by configReadLock / configWriteLock
    private boolean binnedMetricsEnabled = false;
    private boolean detailedMetricsEnabled = false;
    private PerformanceSettings perfSettings;
    /**
     * Null whenever detailed metrics are off. Because it is an atomic reference,
     * maybeRegisterSlowCall can read it before taking the lock.
     */
    private final AtomicReference<RequestLevelPerfMetric> requestLevelPerfMetric =
            new AtomicReference<>(null);

    /**
     * -1 at start, which isRequestBudgetEnabled treats as disabled. Each request copies this value
     * when it starts, so a later change affects only requests that start afterwards.
     */
    private final AtomicLong budgetNanos = new AtomicLong(-1);
    /**
     * Shared by all requests so that measurement ids are unique across them.
     */
    private final AtomicLong measureSerialId = new AtomicLong();
    private final WeakConcurrentMap<HttpReqContext, RequestState> requestStates =
            new WeakConcurrentMap.WithInlinedExpunction<>();

    private final Logger logger = LoggerFactory.get(getClass());

    /**
     * Holds the mutable timing state for one request: accumulated overhead, the remaining budget,
     * and the depth, start time, category and ids of the measurements currently open.
     */
    private static class RequestState {
        private final PerformanceServiceImpl service;
        private final RequestData requestData;

        final long requestStart;
        /**
         * Sum of the durations of outermost measurements only; nested spans are already inside
         * their parent's span.
         */
        long overheadInNs;
        /**
         * Remaining budget for this request, lowered by each outermost measurement and clamped at
         * 0.
         */
        long budgetNanos;
        int measurementDepth;
        long measurementStart;
        /**
         * Category and start time belong only to the outermost open measurement and are set when
         * the depth goes from 0 to 1.
         */
        String measurementMetricsCategory;
        long[] measurementIdStack = new long[MAX_NESTED_MEASUREMENTS];

        RequestState(PerformanceServiceImpl service, long start, long budget, boolean collectDetailed) {
            Preconditions.checkArgument(service != null);
            this.service = service;
            this.requestStart = start;
            this.budgetNanos = budget;
            // Null when detailed collection was not chosen for this request; every detailed step
            // checks for null first.
            this.requestData = collectDetailed ? new RequestData() : null;
        }

        /**
         * Always adds to overheadInNs, but returns true only on the call that takes the budget
         * from positive to zero or below. Example: with a budget of 5,000,000 ns, a charge of
         * 3,000,000 leaves 2,000,000 and returns false; a further 4,000,000 clamps it to 0 and
         * returns true; any later call sees 0 and returns false, so an overrun is reported once
         * per request.
         */
        boolean reportOverhead(long overheadNanos) {
            overheadInNs += overheadNanos;
            if (budgetNanos <= 0) {
                return false;
            }
            boolean budgetExhausted = false;
            budgetNanos -= overheadNanos;
            if (budgetNanos <= 0) {
                budgetExhausted = true;
                budgetNanos = 0;
            }
            return budgetExhausted;
        }

        /**
         * Returns a fresh serial id and stores it at the current depth while the depth is below
         * MAX_NESTED_MEASUREMENTS; deeper calls return the nested sentinel. The depth is raised in
         * both cases.
         */
        long pushMeasurement(AtomicLong idSerial, JvmTime time, String category) {
            if (measurementDepth == 0) {
                // just record time and category name, do the rest lazily
                measurementStart = time.nanoTime();
                measurementMetricsCategory = category;
            }
            long id;
            if (measurementDepth < MAX_NESTED_MEASUREMENTS) {
                id = idSerial.incrementAndGet();
                measurementIdStack[measurementDepth] = id;
            } else {
                id = IGNORED_NESTED_MEASUREMENT_ID;
            }
            measurementDepth += 1;
            return id;
        }

        void popMeasurement(long id, JvmTime time) {
            popMeasurement(id, time, false);
        }

        public Function<Object[], Void> popMeasurement(long id, JvmTime time,
                                                       boolean passedPreconds) {
            // Preconditions.checkState throws IllegalStateException when there is no open
            // measurement or the id differs from the stored id at the top of the stack.
            Preconditions.checkState(measurementDepth > 0,
                    "unexpected state, no measurement in progress");
            if (measurementDepth < MAX_NESTED_MEASUREMENTS) {
                long stackId = measurementIdStack[measurementDepth - 1];
                Preconditions.checkState(stackId == id,
                        "unexpected state push/pop mismatch %d != %d", stackId, id);
            }
            measurementDepth -= 1;

            Function<Object[], Void> ret = null;

            // Only the outermost pop measures, charges the budget and records metrics; inner pops
            // only lower the depth.
            if (measurementDepth == 0) {
                long measurementTime = time.nanoTime() - measurementStart;
                boolean thresholdReached = reportOverhead(measurementTime);

                // we reported a budget overrun only at the topmost measurement
                if (service.isBinnedMetricsEnabled()) {
                    if (thresholdReached) {
                        service.reportOverBudget(measurementMetricsCategory);
                    }

                    // register the entire thing into metrics
                    service.registerObservation(measurementMetricsCategory,
                            nanoSecondsToMillis(measurementTime));
                }

                // The callback category must still be set here, because doDetailedMetrics reads it
                // before it is cleared below.
                if (requestData != null) {
                    ret = doDetailedMetrics(measurementTime, thresholdReached, passedPreconds);
                }

                measurementMetricsCategory = null;
            }
            return ret;
        }

        /**
         * Converts the span to milliseconds and records it as a measurement. When passedPreconds
         * is true the sign is flipped, so 2.5 ms is stored as -2.5. An overrun marks this category
         * as the request's overtime callback. If the call qualifies as slow, a function is
         * returned that the caller can apply later to add a SlowCall carrying the call's
         * arguments.
         */
        private Function<Object[], Void> doDetailedMetrics(long measurementTime, boolean budgetOvertime,
                                                           boolean passedPreconds) {
            float timing = (float) PerformanceServiceImpl.nanoSecondsToMillis(measurementTime);
            float modTiming = passedPreconds ? -1 * timing : timing;
            // The category is copied into a final local because the closure may run after
            // popMeasurement has nulled the field.
            final String callback = measurementMetricsCategory;
            addMeasurement(requestData, callback, modTiming);

            if (budgetOvertime) {
                    requestData.overtimeCallback = callback;
            }

            if (service.maybeRegisterSlowCall(timing)) {
                return new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] input) {
                        RequestData.SlowCall sc = new RequestData.SlowCall();
                        sc.callback = callback;
                        sc.timing = modTiming;
                        sc.arguments = input;
                        requestData.slowCalls.add(sc);
                        return null;
                    }
                };
            }

            return null;
        }
    }

    private static void addMeasurement(RequestData req, String cb, float timing) {
        RequestData.Measurement measurement = new RequestData.Measurement();
        measurement.callback = cb;
        measurement.timing = timing;
        req.measurements.add(measurement);
    }

    /**
     * Creates one ReentrantReadWriteLock and keeps its read and write views.
     */
    public PerformanceServiceImpl(final JvmTime jvmTime, final MetricsService metricsService) {
        this.jvmTime = jvmTime;
        this.metricsService = metricsService;

        ReentrantReadWriteLock reentrantLock = new ReentrantReadWriteLock();
        this.configReadLock = reentrantLock.readLock();
        this.configWriteLock = reentrantLock.writeLock();
    }

    @Override
    public void startRequest(final HttpReqContext ctx) {
        if (!isAnyEnabled()) {
            return;
        }
        logger.trace("starting request measurement");

        RequestState state = new RequestState(this, jvmTime.nanoTime(), budgetNanos.get(),
                shouldCollectDetailed());
        requestStates.put(ctx, state);
    }

    /**
     * Detailed data is collected only while fewer requests have been recorded than getDetMaxReqs.
     * For example, with a maximum of 10 and 10 already recorded, this returns false. The &&
     * short-circuit keeps the null metric reference from being dereferenced when detailed metrics
     * are off.
     */
    private boolean shouldCollectDetailed() {
        configReadLock.lock();
        boolean shouldCollectDetailed;
        try {
            RequestLevelPerfMetric requestLevelPerfMetric =
                    this.requestLevelPerfMetric.get();
            shouldCollectDetailed =
                    detailedMetricsEnabled && requestLevelPerfMetric.getNumberOfRequests()
                            < perfSettings.getDetMaxReqs();
        } finally {
            configReadLock.unlock();
        }
        return shouldCollectDetailed;
    }

    @Override
    public void endRequest(final HttpReqContext ctx) {
        configReadLock.lock();
        try {
            doEndRequest(ctx);
        } finally {
            configReadLock.unlock();
        }
    }

    private void doEndRequest(HttpReqContext ctx) {
        boolean binnedMetricsEnabled = isBinnedMetricsEnabled();
        // With only a budget active, the state is dropped and nothing is reported.
        if (!binnedMetricsEnabled && !this.detailedMetricsEnabled) {
            this.requestStates.remove(ctx);
            return;
        }
        RequestState requestState = fetchRequestState(ctx);
        if (requestState == null) {
            return;
        }

        // Throws IllegalStateException if a measurement is still open when the request ends.
        Preconditions.checkState(requestState.measurementDepth == 0,
                "unexpected measurement %s in progress at end of request",
                requestState.measurementMetricsCategory);

        long totalRequestNanos = jvmTime.nanoTime() - requestState.requestStart;
        logger.trace("end request measurement nanos = %d", totalRequestNanos);

        if (binnedMetricsEnabled) {
            registerObservation(METRIC_REQ_TIME, nanoSecondsToMillis(totalRequestNanos));
            registerObservation(METRIC_NORTEVEL_TIME, nanoSecondsToMillis(requestState.overheadInNs));

            // The percentage compares overhead with the non-overhead time, not with the total.
            // Example: a total of 12 ms with 2 ms of overhead gives 2 / 10 = 0.2, recorded as 20.
            // A non-positive remainder records 0.
            long requestTimeNanos = totalRequestNanos - requestState.overheadInNs;
            double fraction;
            if (requestTimeNanos > 0) {
                fraction = 1.0 * requestState.overheadInNs / requestTimeNanos;
            } else {
                fraction = 0.0;
            }
            registerObservation(METRIC_SQ_OVERHEAD_PCT, fraction * 100);
        }

        RequestData requestData = requestState.requestData;
        if (requestData != null && detailedMetricsEnabled) {
            addMeasurement(requestData, METRIC_REQ_TIME,
                    nanoSecondsToMillisF(totalRequestNanos));
            addMeasurement(requestData, METRIC_NORTEVEL_TIME,
                    nanoSecondsToMillisF(requestState.overheadInNs));
            // Route is the HTTP method, a space, then the request URI.
            requestData.route = ctx.getRequest().getMethod()
                    + ' ' + ctx.getRequest().getRequestURI();
            MetricObservation obs =
                    new MetricObservation(METRIC_REQ_LVL_PERF, "v1", requestData);
            try {
                logger.debug("Registering request-level perf metrics: %s", requestData);
                metricsService.registerObservation(obs);
            } catch (Exception ex) {
                // A registration failure propagates out of endRequest wrapped in
                // UndeclaredThrowableException, and the removal below is then skipped.
                throw new UndeclaredThrowableException(ex);
            }
        }

        requestStates.remove(ctx);
    }

    /**
     * Returns null and logs a warning when ctx has no state, for example when it started while
     * nothing was enabled.
     */
    private RequestState fetchRequestState(HttpReqContext ctx) {
        RequestState requestState = requestStates.get(ctx);
        if (requestState == null) {
            logger.warn("requestEnd(): could not find data for a matching requestStart() for %s", ctx);
        }
        return requestState;
    }

    @Override
    public long startMeasurement(final HttpReqContext ctx, final String category) {
        if (!isAnyEnabled()) {
            return IGNORED_MEASUREMENT_ID;
        }
        final RequestState reqState = fetchRequestState(ctx);
        if (reqState == null) {
            return IGNORED_MEASUREMENT_ID;
        } else {
            if (logger.isTrace()) {
                logger.trace("start measurement category = %s", category);
            }
            return reqState.pushMeasurement(measureSerialId, jvmTime, category);
        }
    }

    @Override
    public void endMeasurement(HttpReqContext ctx, final long id) {
        if (id == IGNORED_MEASUREMENT_ID || !isAnyEnabled()) {
            return;
        }
        final RequestState reqState = fetchRequestState(ctx);
        if (reqState == null) {
            return;
        } else {
            if (logger.isTrace()) {
                logger.trace("end measurement category = %s", reqState.measurementMetricsCategory);
            }
            reqState.popMeasurement(id, jvmTime);
        }
    }

    @Override
    public Function<Object[], Void> endCallbackMeasurement(HttpReqContext ctx, long id,
                                                           boolean passedPreconds) {
        if (id == IGNORED_MEASUREMENT_ID || !isAnyEnabled()) {
            return null;
        }
        final RequestState reqState = fetchRequestState(ctx);
        if (reqState == null) {
            return null;
        } else {
            if (logger.isTrace()) {
                logger.trace("end measurement category = %s, passed preconds = %b",
                        reqState.measurementMetricsCategory, passedPreconds);
            }
            return reqState.popMeasurement(id, jvmTime, passedPreconds);
        }
    }

    /**
     * Rechecks the binned flag under the read lock and adds a count of 1 for the category to the
     * over-budget sum metric. Failures are only logged at debug level.
     */
    private void reportOverBudget(String category) {
        try {
            configReadLock.lock();
            if (!binnedMetricsEnabled) {
                return;
            }

            metricsService.registerObservation(
                    new MetricObservation(REQUEST_OVERBUDGET_CB, category, 1));
        } catch (Exception ex) {
            if (logger.isDebug()) {
                logger.debug(ex, "unable to report metric observation");
            }
        } finally {
            configReadLock.unlock();
        }
    }

    @Override
    public long getRemainingBudget(HttpReqContext ctx) {
        if (ctx == null || !isRequestBudgetEnabled()) {
            return Long.MAX_VALUE;
        }
        final RequestState reqState = fetchRequestState(ctx);
        if (reqState == null) {
            return Long.MAX_VALUE;
        }

        // the budget state essentially tracks the _measured_ portion only: some parts of request
        // processing might exceed the budget but are not being detected - then this budget
        // might return positive, but _real_ time remaining might be zero

        // check + probably apply what's left for the current measurement (the topmost measurement)
        long budgetLeft = reqState.budgetNanos;
        // The open outermost measurement has not been charged yet, so its elapsed time is
        // subtracted here. Example: with 5 ms left and 3 ms elapsed, 2 ms is returned; with 7 ms
        // elapsed, 0 is returned.
        if (reqState.measurementDepth > 0) {
            long currentSpent = jvmTime.nanoTime() - reqState.measurementStart;

            if (currentSpent > 0) {
                budgetLeft -= currentSpent;

                if (budgetLeft < 0) {
                    // won't return negative results; after all, we're not tracking everything
                    budgetLeft = 0;
                }
            }
        }

        return budgetLeft;
    }

    @Override
    public synchronized void enableMetrics(PerformanceSettings settings) {
        logger.info("Enabling performance metrics with settings %s", settings);
        try {
            configWriteLock.lock();

            if (binnedMetricsEnabled || detailedMetricsEnabled) {
                doDisableMetrics();
            }

            doEnableMetrics(settings);
        } catch (MetricAlreadyExistsException e) {
            logger.warn("Failed enabling performance metrics");
            throw new UndeclaredThrowableException(e);
        } finally {
            configWriteLock.unlock();
        }
    }

    /**
     * Binned and detailed metrics are enabled independently from the settings flags. The settings
     * are stored even when neither flag is on, and shouldCollectDetailed and maybeRegisterSlowCall
     * read them later.
     */
    private void doEnableMetrics(final PerformanceSettings settings)
            throws MetricAlreadyExistsException {
        if (settings.isBinnedMetrics()) {
            logger.info("Enabling binned metrics");
            enableBinnedMetrics(settings);
        }
        if (settings.isDetailedMetrics()) {
            logger.info("Enabling detailed request-level metrics");
            requestLevelPerfMetric.set(new RequestLevelPerfMetric(METRIC_REQ_LVL_PERF,
                    settings.getDetPeriod()));
            this.metricsService.registerMetric(requestLevelPerfMetric.get());
            this.detailedMetricsEnabled = true;
        }
        perfSettings = settings;
    }

    /**
     * The req and sq histograms share base and factor; the overhead percentage uses the percent
     * base and factor. The thread CPU metric is registered only when thread CPU time is available,
     * and the over-budget counter uses its own period.
     */
    private void enableBinnedMetrics(PerformanceSettings settings) throws MetricAlreadyExistsException {
        metricsService.registerMetric(new BinningMetric(METRIC_REQ_TIME, settings.getMetricsPeriod(),
                settings.getBase(), settings.getFactor()));
        metricsService.registerMetric(new BinningMetric(METRIC_NORTEVEL_TIME,
                settings.getMetricsPeriod(), settings.getBase(), settings.getFactor()));
        metricsService.registerMetric(new BinningMetric(
                METRIC_SQ_OVERHEAD_PCT, settings.getMetricsPeriod(), settings.getPercentBase(),
                settings.getPercentFactor()));

        if (jvmTime.isThreadCpuTimeAvailable()) {
            metricsService.registerMetric(new ThreadPctMetric(METRIC_SQ_THREAD_CPU_PCT,
                    settings.getMetricsPeriod(), settings.getPercentBase(),
                    settings.getPercentFactor(), settings.getRunnerThreadId(), jvmTime));
        }
        metricsService.registerMetric(
                new SumMetric(REQUEST_OVERBUDGET_CB, settings.getOvertimeMetricPeriod()));

        this.binnedMetricsEnabled = true;
    }

    @Override
    public void disableMetrics() {
        logger.info("Disabling performance metrics");
        configWriteLock.lock();
        try {
            doDisableMetrics();
        } finally {
            configWriteLock.unlock();
        }
    }

    /**
     * The flags are cleared and the detailed metric reference is nulled before any unregistration.
     * With the reference null, maybeRegisterSlowCall returns false.
     */
    private void doDisableMetrics() {
        binnedMetricsEnabled = false;
        detailedMetricsEnabled = false;
        requestLevelPerfMetric.set(null);

        if (jvmTime.isThreadCpuTimeAvailable()) {
            metricsService.unregisterMetric(METRIC_SQ_THREAD_CPU_PCT);
        }
        metricsService.unregisterMetric(METRIC_SQ_OVERHEAD_PCT);
        metricsService.unregisterMetric(METRIC_NORTEVEL_TIME);
        metricsService.unregisterMetric(METRIC_REQ_TIME);
        metricsService.unregisterMetric(METRIC_REQ_LVL_PERF);
    }

    @Override
    public void setRequestBudget(final long budgetNanos) {
        long budget = budgetNanos < 0 ? Long.MAX_VALUE : budgetNanos;
        this.budgetNanos.set(budget);
    }

    @Override
    public long getRequestBudget() {
        return budgetNanos.get();
    }

    @Override
    public boolean isRequestBudgetEnabled() {
        long budget = budgetNanos.get();
        return (budget > 0 && budget < Long.MAX_VALUE);
    }

    private boolean isBinnedMetricsEnabled() {
        configReadLock.lock();
        boolean result = binnedMetricsEnabled;
        configReadLock.unlock();
        return result;
    }
    
    /**
     * isRequestBudgetEnabled reads only the atomic budget, so calling it under the read lock adds
     * no extra locking.
     */
    private boolean isAnyEnabled() {
        configReadLock.lock();
        boolean result = binnedMetricsEnabled ||
                detailedMetricsEnabled || isRequestBudgetEnabled();
        configReadLock.unlock();
        return result;
    }
    
    /** Returns true if this call should be registered as a slow call, based on its timing */
    private boolean maybeRegisterSlowCall(float timingMs) {
        // A call counts as slow only if detailed metrics are on, its timing is at least
        // getDetSlowCallThresholdMs, and the metric's slow-call count is below getDetMaxSlowCalls.
        // Example: with a threshold of 100, a maximum of 5 and a timing of 150, the call is
        // refused when 5 are already counted and accepted when 4 are. Acceptance increments the
        // metric's count.
        RequestLevelPerfMetric requestLevelPerfMetric =
                this.requestLevelPerfMetric.get();
        if (requestLevelPerfMetric == null) {
            logger.debug("requestLevelPerfMetric is null; do not register possible slow call");
            return false;
        }
        configReadLock.lock();
        PerformanceSettings perfSettings = this.perfSettings;
        configReadLock.unlock();
        if (timingMs < perfSettings.getDetSlowCallThresholdMs()) {
            if (logger.isDebug()) {
                logger.debug("call with timing %f ms is below threshold %d; " +
                        "do not register call as slow", timingMs,
                        perfSettings.getDetSlowCallThresholdMs());
            }
            return false;
        }
        if (requestLevelPerfMetric.getNumberOfSlowCalls()
                >= perfSettings.getDetMaxSlowCalls()) {
            logger.debug("max number of slow calls reached; not registering slow call");
            return false;
        }
        requestLevelPerfMetric.registerSlowCall();
        return true;
    }

    private void registerObservation(final String metricCateg, final double value) {
        // If the metric is missing, a BinningMetric is created with the general base and factor
        // under the write lock and the observation is retried once. An invalid data type is
        // rethrown wrapped.
        try {
            metricsService.registerObservation(metricCateg, value);
        } catch(InvalidObservationDataTypeException ex) {
            throw new UndeclaredThrowableException(ex);
        } catch(NoSuchMetricException ex) {
            configWriteLock.lock();
            try {
                registerObservation2ndAttempt(metricCateg, value, ex, this.perfSettings);
            } finally {
                configWriteLock.unlock();
            }
        }
    }

    /**
     * If registration reports that the metric already exists, the value is dropped and only a
     * warning is logged. A failure on the retried observation is rethrown wrapped.
     */
    private void registerObservation2ndAttempt(final String metricCateg,
                                             final double value,
                                             final NoSuchMetricException ex,
                                             final PerformanceSettings settings) {
        try {
            metricsService.registerMetric(new BinningMetric(metricCateg, settings.getMetricsPeriod(),
                    settings.getBase(), settings.getFactor()));
            try {
                metricsService.registerObservation(metricCateg, value);
            } catch (InvalidObservationDataTypeException | NoSuchMetricException ex1) {
                throw new UndeclaredThrowableException(ex1);
            }
        } catch (MetricAlreadyExistsException ex1) {
            logger.warn(ex,"Metric doesn't exist but registering it threw MetricAlreadyExistsException");
        }
    }

    /**
     * Example: 2,500,000 ns becomes 2.5 ms. The float variant below feeds the detailed
     * RequestData.
     */
    private static double nanoSecondsToMillis(long nanoSeconds) {
        return 1.0 * nanoSeconds / TEN_E6;
    }

    private static float nanoSecondsToMillisF(long nanoSeconds) {
        return 1f * nanoSeconds / TEN_E6;
    }
}
