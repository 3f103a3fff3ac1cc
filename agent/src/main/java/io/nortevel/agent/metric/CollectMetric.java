/*
 * Gathers every observation's raw data into a list per key with no aggregation, and finishSample
 * hands over the whole map and begins a new one.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonCreator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class CollectMetric extends AbstractMetric {

    private Map<String, List<Object>> valuesMap = Maps.newHashMap();

    @JsonCreator
    public CollectMetric(@JsonProperty(value = "name", required = true) String name, @JsonProperty(value = "period") int period) {
        super(name, period);
    }

    @Override
    public void update(MetricObservation observation) {
        List<Object> list = valuesMap.get(observation.key);
        if (list == null) {
            // A list is created the first time a key appears, so every key in the map has at least
            // one value.
            list = Lists.newLinkedList();
            valuesMap.put(observation.key, list);
        }
        list.add(observation.data);
    }

    @Override
    public Map<String, List<Object>> finishSample() {
        if (valuesMap.isEmpty()) {
            return ImmutableMap.of();
        }
        // The map itself is returned, not a copy; assigning a new map keeps later updates out of
        // the returned one.
        Map<String, List<Object>> ret = valuesMap;
        valuesMap = Maps.newHashMap();
        return ret;
    }
}
