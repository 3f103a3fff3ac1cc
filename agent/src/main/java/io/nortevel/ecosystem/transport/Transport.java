package io.nortevel.ecosystem.transport;

import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;

/**
 * Transport it's a layer which is responsible for creating signals for
 * specified layers (e.g. messaging, http).
 *
 */
public interface Transport {

    /**
     * Each call builds a new signal stamped with the current time.
     */
    Signal getSignal();
}
