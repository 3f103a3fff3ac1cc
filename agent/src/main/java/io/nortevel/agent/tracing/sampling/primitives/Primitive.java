/*
 * Contract for a sampling rule: shouldCollect answers whether to collect the current call.
 */
package io.nortevel.agent.tracing.sampling.primitives;

public interface Primitive {
  boolean shouldCollect();
}
