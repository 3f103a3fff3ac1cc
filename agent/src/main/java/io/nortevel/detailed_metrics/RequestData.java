package io.nortevel.detailed_metrics;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The detailed performance data of one request: its route, the timing of each measured callback,
 * and the slowest calls with their arguments. Timings are in milliseconds; a negative timing marks
 * a callback whose preconditions passed.
 */
public class RequestData {
    /**
     * Method and URI, e.g. "GET /path".
     */
    public String route;
    /**
     * The callback during which the request went over its time budget, if any.
     */
    public String overtimeCallback;
    public final List<Measurement> measurements = new ArrayList<Measurement>();
    public final List<SlowCall> slowCalls = new ArrayList<SlowCall>();

    /**
     * Time spent in one callback (or in the whole request).
     */
    public static class Measurement {
        public String callback;
        public float timing;
    }

    /**
     * A callback call over the slow-call threshold, with the arguments it was given.
     */
    public static class SlowCall {
        public String callback;
        public float timing;
        public Object[] arguments;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("route", route)
                .add("overtimeCallback", overtimeCallback)
                .add("measurements", measurements.size())
                .add("slowCalls", slowCalls.size())
                .toString();
    }
}
