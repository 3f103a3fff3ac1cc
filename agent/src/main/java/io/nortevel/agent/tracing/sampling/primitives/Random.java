/*
 * Collects each call independently with probability bound.
 */
package io.nortevel.agent.tracing.sampling.primitives;

import io.nortevel.agent.relocated.com.google.common.base.Objects;

public class Random implements Primitive {
  private final Double bound;

  public Random(Double bound) {
    if (bound<0 || bound>1) {
      throw new IllegalArgumentException("Random bound value MUST be a number within the range [0, 1].");
    }
    this.bound = bound;
  }

  @Override
  public boolean shouldCollect() {
    // Math.random returns a value in [0, 1), so bound 0 never collects, bound 1 always does, and
    // 0.25 collects about a quarter of calls.
    return java.lang.Math.random() < bound;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Random random = (Random) o;
    return Objects.equal(bound, random.bound);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(bound);
  }
}
