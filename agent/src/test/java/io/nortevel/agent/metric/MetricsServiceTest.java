/*
 * Tests MetricsService on a JvmTime whose clock is the mutable now field, starting at 1000 ms.
 * Metrics are registered and fed observations, and moveSamples hands back the samples that are
 * finished. The tests check when a sample's period counts as passed, how values are combined, and
 * what unregistering a metric does.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.util.JvmTime;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsServiceTest {

    private static final class FakeTime extends JvmTime {
        /**
         * The sample start times asserted below come from this value at the time of registration.
         */
        long now = 1_000L;

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }

    private final FakeTime time = new FakeTime();
    private final MetricsService service = new MetricsService(time);

    @Test
    void samplesAreFinishedOnceThePeriodHasPassed() throws Exception {
        service.registerMetric(new SumMetric("sum", 60));
        service.registerMetric(new AverageMetric("avg", 60));
        for (int value : new int[]{1, 2}) {
            service.registerObservation(new MetricObservation("sum", "k", value, new Date(2_000L)));
            service.registerObservation(new MetricObservation("avg", "k", value, new Date(2_000L)));
        }

        // Each sample starts at 1000 ms with a 60 s period. At exactly 61000 nothing comes back;
        // at 61001 both samples do. The period must therefore be strictly exceeded.
        assertTrue(service.moveSamples(false, 61_000L).isEmpty());
        List<MetricSample> samples = service.moveSamples(false, 61_001L);

        assertEquals(2, samples.size());
        for (MetricSample sample : samples) {
            // The sum of 1 and 2 is 3.0; their average is 1.5.
            Object expected = sample.getCategory().equals("sum") ? 3.0 : 1.5;
            assertEquals(ImmutableMap.of("k", expected), ImmutableMap.copyOf(sample.getObservation()));
            assertEquals(1_000L, sample.getStart().getTime());
            // The finish time is the timestamp passed to moveSamples.
            assertEquals(61_001L, sample.getFinish().getTime());
            assertEquals(sample.getCategory(), sample.getMetric().getName());
        }
    }

    @Test
    void unregisteringFinishesTheSampleAndDropsTheMetric() throws Exception {
        service.registerMetric(new BinningMetric("bin", 60, 2.0, 1.0));
        service.registerObservation("bin", 3.0);
        // The clock is moved before unregistering, because the finish time comes from the clock at
        // that moment.
        time.now = 5_000L;

        service.unregisterMetric("bin");

        // The sample closed by unregisterMetric comes back with finish 5000, not the 6000 passed
        // to moveSamples, even though its 60 s period has not passed.
        List<MetricSample> samples = service.moveSamples(true, 6_000L);
        assertEquals(1, samples.size());
        assertEquals(5_000L, samples.get(0).getFinish().getTime());
        // Once the metric is dropped, observations for it throw NoSuchMetricException.
        assertThrows(NoSuchMetricException.class, () -> service.registerObservation("bin", 1.0));
    }
}
