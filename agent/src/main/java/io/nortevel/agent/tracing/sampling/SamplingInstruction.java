package io.nortevel.agent.tracing.sampling;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonCreator;
import io.nortevel.agent.relocated.com.google.common.base.Objects;

import java.util.List;

/**
 * Ordered sampling lines for one scope, built from a JSON array.
 */
public class SamplingInstruction {
    private final List<SamplingLine> lines;

    @JsonCreator
    public SamplingInstruction(List<SamplingLine> lines) {
        this.lines = lines;
    }

    /**
     * lines are evaluated from top to bottom.
     * the last line that returns true wins.
     * if all lines return false returns null.
     * if lines is empty same.
     * @return line which applies for instructions or null if none applies.
     */
    public SamplingLine shouldCollectAndTick() {
        SamplingLine ret = null;
        // There is no early exit: every line's shouldCollect runs on each call, even after an
        // earlier line matched.
        for (SamplingLine line : lines) {
            if (line.shouldCollect()) {
                ret = line;
            }
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SamplingInstruction that = (SamplingInstruction) o;
        return Objects.equal(lines, that.lines);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(lines);
    }
}
