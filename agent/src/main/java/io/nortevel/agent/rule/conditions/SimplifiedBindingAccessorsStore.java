/*
 * Holds simplified values recorded for binding accessors during condition evaluation, keyed by
 * accessor and kept in insertion order.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Map;

public class SimplifiedBindingAccessorsStore {
    private static Logger LOGGER = LoggerFactory.get(SimplifiedBindingAccessorsStore.class);

    private final Map<BindingAccessor, Object> resolutions = Maps.newLinkedHashMap();

    /**
     * Returns absent both when the accessor was never stored and when it was stored with a null
     * value, so callers cannot tell these cases apart.
     */
    public Optional<Object> get(BindingAccessor ba) {
        if (!resolutions.containsKey(ba)) {
            return Optional.absent();
        }

        if (LOGGER.isDebug()) {
            LOGGER.debug("Returning simplified resolution %s -> %s", ba, resolutions.get(ba));
        }

        return Optional.fromNullable(resolutions.get(ba));
    }

    /**
     * A second put for the same accessor replaces the earlier value but keeps its original
     * position in the order.
     */
    public void put(BindingAccessor ba, Object value) {
        LOGGER.debug("Storing simplified resolution %s -> %s", ba, value);
        resolutions.put(ba, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("resolutions", resolutions).toString();
    }
}
