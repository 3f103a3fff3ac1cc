/*
 * Samples a configured list of JMX attributes on a single background thread and hands each reading
 * to the metrics service as an observation. Feature updates supply both the sampling period in
 * seconds and the textual attribute definitions. The definitions are parsed, kept only if the
 * MBean server can currently read them, and registered as metrics. The sampler ticks every second
 * and decrements a countdown. Whenever the countdown reaches zero it reads every kept attribute,
 * commits the observations and resets the countdown to the period. The period, countdown and
 * attribute list are atomics shared between the caller's thread and the sampler thread.
 */
package io.nortevel.agent.monitor;

import io.nortevel.agent.metric.Metric;
import io.nortevel.agent.metric.MetricAlreadyExistsException;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Throwables;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.util.NortevelTasks;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;

public class JmxMetricsService implements Features.FeaturesAware {

    private static final long SHUTDOWN_TIMEOUT_SECONDS = 2L;

    private final Logger logger = LoggerFactory.get(getClass());

    /**
     * A single thread, so two ticks never overlap and the countdown is only decremented by one
     * sampler at a time.
     */
    private final ScheduledExecutorService execPool;

    /**
     * Replaced as a whole by setAttributes, so a tick reading it sees either the old list or the
     * new one, never a partly built list.
     */
    private final AtomicReference<List<JmxAttributeRef>> jmxAttributes;

    private final AtomicInteger jmxSamplePeriod;

    /**
     * Ticks left before the next sample; it is reset to the period after each sample and by
     * setJmxSamplePeriod.
     */
    private final AtomicInteger jmxSampleCountDown;

    private final MBeanServer mbs;

    private final MetricsService metricsService;

    public JmxMetricsService(MBeanServer mbs, MetricsService metricsService, String appName) {
        Preconditions.checkArgument(null != mbs);
        this.mbs = mbs;

        Preconditions.checkArgument(metricsService != null);
        this.metricsService = metricsService;

        this.jmxAttributes = new AtomicReference<>(ImmutableList.<JmxAttributeRef>of());

        this.jmxSamplePeriod = new AtomicInteger(0);
        this.jmxSampleCountDown = new AtomicInteger(0);

        Preconditions.checkArgument(null != appName);
        this.execPool = Executors.newSingleThreadScheduledExecutor(
                NortevelTasks.getInstance().newThreadFactory(appName));
    }

    public void start() {
        logger.info("starting JMX sampling");
        // Runs every second from now. With a period of 5 the countdown goes 5, 4, 3, 2, 1, 0,
        // sampling on the fifth tick. Per ScheduledExecutorService, an exception escaping run()
        // would suppress all later ticks, so a failed sampling is logged and the ticks go on.
        execPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // a period of 0 disables sampling
                if (jmxSamplePeriod.get() > 0) {
                    int countDown = jmxSampleCountDown.decrementAndGet();
                    if (0 == countDown) {
                        logger.debug("sampling JMX");
                        try {
                            List<MetricObservation> observations = buildObservationsAt(new Date());
                            commitObservations(observations);
                        } catch (Exception e) {
                            logger.error(e, "unable to sample JMX");
                        } finally {
                            jmxSampleCountDown.set(jmxSamplePeriod.get());
                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * A failing registration stops the loop, so later observations of that sample are dropped.
     * Checked exceptions are wrapped so they reach the catch in run() and get logged.
     */
    private void commitObservations(List<MetricObservation> observations) {
        for (MetricObservation obs : observations) {
            try {
                metricsService.registerObservation(obs);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Zeroing the period first makes any tick that still runs skip sampling. Waits at most two
     * seconds for the thread; an interrupt is only logged.
     */
    public void stop() {
        logger.info("stopping JMX sampling");
        jmxSamplePeriod.set(0);
        execPool.shutdown();
        try {
            execPool.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("unable to properly terminate execution pool", e);
        }
    }

    /**
     * Resetting the countdown too means a new period of 10 gives its first sample 10 ticks later,
     * not after the remainder of the old countdown.
     */
    public void setJmxSamplePeriod(int periodSeconds) {
        Preconditions.checkArgument(periodSeconds >= 0);
        jmxSamplePeriod.set(periodSeconds);
        jmxSampleCountDown.set(periodSeconds);
    }

    /**
     * Set current attributes definitions. Only attributes currently available are kept for
     * processing.
     * @param metricsDefinitions the new metrics attributes definitions
     */
    public void setAttributes(List<JmxAttributeRef> metricsDefinitions) {
        Preconditions.checkArgument(null != metricsDefinitions);

        List<JmxAttributeRef> newList = new ArrayList<>();
        for (JmxAttributeRef def : metricsDefinitions) {
            // isAvailable performs a real read now, so an MBean registered later is not picked up
            // until the next call.
            if (def.isAvailable(mbs)) {
                newList.add(def); // keep
                Metric metric = def.asMetric();
                try {
                    metricsService.registerMetric(metric);
                } catch (MetricAlreadyExistsException e) {
                    logger.warn("Incompatible metric definition for metric %s", metric);
                }
            }
            // silently discard else
        }
        jmxAttributes.set(newList);
    }

    public List<JmxAttributeRef> getAttributes() {
        return jmxAttributes.get();
    }

    /**
     * Every value is read before anything is committed. If one attribute has become unreadable,
     * getValue throws IllegalStateException, which aborts the whole sample, so nothing from that
     * tick is registered.
     */
    private List<MetricObservation> buildObservationsAt(Date sampleDate) {
        List<MetricObservation> list = Lists.newArrayList();

        for (JmxAttributeRef attribute : jmxAttributes.get()) {
            list.add(
                new MetricObservation(
                        attribute.getMetricCategory(),
                        attribute.getMetricKey(),
                        attribute.getValue(mbs),
                        sampleDate));
        }

        return list;
    }

    @Override
    public void featuresUpdate(Features features) {
        Preconditions.checkArgument(null != features);
        // The period is applied before the attribute list, so a tick in between may sample the
        // previous attributes on the new schedule.
        setJmxSamplePeriod(features.jmxPeriod);

        List<JmxAttributeRef> list = Lists.newArrayList();
        for (String s : features.getJmxAttributes()) {
            try {
                // An entry such as "a;b" has two parts and is rejected by parse. It is logged and
                // skipped, and the remaining entries are still used.
                list.add(JmxAttributeRef.parse(s));
            } catch (IllegalArgumentException e) {
                logger.error(e, "invalid JMX definition %s", s);
            }
        }

        setAttributes(list);
    }
}
