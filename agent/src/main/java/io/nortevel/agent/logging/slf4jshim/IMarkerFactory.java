package io.nortevel.agent.logging.slf4jshim;

/**
 * Type of the marker factory that a {@link io.nortevel.agent.logging.slf4jshim.spi.MarkerFactoryBinder}
 * hands out; the agent's code creates no markers, so it declares no member.
 */
public interface IMarkerFactory {
}
