/*
 * Histogram of double observations in geometric bins. A value below factor falls in bin 1, and a
 * value x of at least factor falls in bin 2 + floor(log(x / factor) / log(base)). Counts start in
 * a 24-slot byte array, one slot per bin from 1 to 24, and move to a map once a bin would pass 255
 * or a value lands beyond bin 24. finishSample reports base, factor, bin counts and maximum, then
 * resets for the next sample.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * A Binning Metric updates with the new value:
 * <p/>
 * 2 + floor((log(x) + addParcel) / log(base)) if x >= factor
 * 1 if x < factor || x == 0
 * <p/>
 * where addParcel = -log(factor) / log(base)
 */
public final class BinningMetric extends AbstractMetric implements LightweightMetric {

    private static final int MAX_SHORT_BIN = 24;
    /**
     * 255 is the largest count a byte holds when read unsigned with the mask 255.
     */
    private static final int MAX_SHORT_COUNT = 255;


    private final double base;
    private final double factor;
    /**
     * invLogBase and addParcel are precomputed so binNo needs one logarithm per value. Example
     * with base 2 and factor 1: x = 1 gives bin 2, x = 5 gives 2 + floor(2.32) = 4, and x = 0.5
     * gives bin 1.
     */
    private final double invLogBase;
    private final double addParcel;

    private final byte[] shortCounts;

    private Map<Integer, Integer> longCounts;
    private double max;
    /**
     * Separates an empty sample from one whose values were all zero, since max alone would read 0
     * in both cases.
     */
    private boolean anyMeasurement;

    public BinningMetric(String name, int period, double base, double factor) {
        super(name, period);
        this.shortCounts = new byte[MAX_SHORT_BIN];
        // factor > 0 keeps log(factor) finite, and base > 1 makes log(base) positive, so
        // invLogBase is finite and positive.
        Preconditions.checkArgument(factor > 0);
        this.factor = factor;
        Preconditions.checkArgument(base > 1);
        this.base = base;
        double logBase = Math.log(base);
        double logFactor = Math.log(factor);
        this.invLogBase = 1 / logBase;
        this.addParcel = -logFactor / logBase;
    }

    @Override
    public void update(MetricObservation observation) throws InvalidObservationDataTypeException {
        // An exact class check: only a boxed Double is accepted, so an Integer or Float is
        // rejected even though it is a number.
        if (observation.data.getClass() != Double.class) {
            throw new InvalidObservationDataTypeException(
                    "expected a double; got " + observation.data.getClass());
        }
        update(((Double) observation.data).doubleValue());
    }

    @Override
    public void update(double value) throws InvalidObservationDataTypeException {
        // value != value is true only for NaN.
        if (value != value || Double.isInfinite(value)) {
            throw new InvalidObservationDataTypeException(
                    "Expected a finite number");
        }
        anyMeasurement = true;
        // Zero and negative values are below factor, which is positive, so they land in bin 1 and
        // bin - 1 stays a valid index.
        int bin = binNo(value);
        if (longCounts == null) { // we are still in shorts
            if (bin <= MAX_SHORT_BIN) {
                // The mask reads the stored byte as unsigned, giving 0 to 255.
                int count = shortCounts[bin - 1] & 255;
                if (count < MAX_SHORT_COUNT) {
                    shortCounts[bin - 1] = (byte) (count + 1);
                } else {
                    // Conversion copies only the existing counts; the current value is then added
                    // by the block below, so it is counted exactly once.
                    convertToLongCounts();
                }
            } else {
                convertToLongCounts();
            }
        }
        if (longCounts != null) {
            Integer count = longCounts.get(bin);
            if (count == null) {
                count = 0;
            }
            longCounts.put(bin, count + 1);
        }
        // max starts at 0 for each sample, so the reported m is never below 0.
        if (max < value) {
            max = value;
        }
    }


    @Override
    public Map<String, ?> finishSample() {
        if (!anyMeasurement) {
            return ImmutableMap.of();
        }
        // Keys: b is the base, u the factor, v the bin-to-count map and m the maximum.
        Map<String, ?> ret = ImmutableMap.of("b", base, "u", factor, "v", buildBinCountsMap(), "m", max);
        // resetState sets longCounts to null instead of clearing it, and the short path returns an
        // immutable copy, so the returned map is not changed by the reset.
        resetState();
        return ret;
    }

    private Map<Integer, Integer> buildBinCountsMap() {
        if (longCounts != null) {
            return longCounts;
        }
        ImmutableMap.Builder<Integer, Integer> mb = new ImmutableMap.Builder<>();
        // Slot i holds bin i + 1; bins with a zero count are left out.
        for (int i = 0; i < shortCounts.length; i++) {
            int count = shortCounts[i] & 255;
            if (count > 0) {
                mb.put(i + 1, count);
            }
        }
        return mb.build();
    }

    private void resetState() {
        Arrays.fill(shortCounts, (byte) 0);
        longCounts = null;
        max = 0;
        anyMeasurement = false;
    }

    private void convertToLongCounts() {
        // Linked map, so the bins copied from the array stay in ascending order and later bins
        // follow in the order they first appear.
        longCounts = Maps.newLinkedHashMap();
        for (int i = 0; i < shortCounts.length; i++) {
            int count = shortCounts[i] & 255;
            if (count > 0) {
                longCounts.put(i + 1, count);
            }
        }
    }

    /**
     * @param x supposed to be strictly positive
     */
    private int binNo(double x) {
        // NOTE: if x == 0 we return 1 to avoid logarithm cancellation point (though ideally we could
        // have distinct bins for 0, denormalized numbers and strictly positive numbers..)
        if (x < factor) {
            return 1;
        } else {
            return 1 + 1 + (int) Math.floor(invLogBase * Math.log(x) + addParcel);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("period", getPeriod())
                .add("base", base).add("factor", factor).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode cover the name, period, base and factor; the counts are ignored.
        if (o == null || getClass() != o.getClass()) return false;

        BinningMetric that = (BinningMetric) o;

        return Objects.equal(that.getName(), this.getName())
                && that.getPeriod() == this.getPeriod()
                && Double.compare(that.base, base) == 0
                && Double.compare(that.factor, factor) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName(), getPeriod(), base, factor);
    }
}
