/*
 * Immutable record of one observed value: its category, the key it is grouped under, the data and
 * the time it was taken. All four are required, and the three-argument constructor stamps the
 * current time. In JSON the data field is written under the name value.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

import java.util.Date;

public class MetricObservation {
    @JsonProperty("category")
    public final String category;
    @JsonProperty("key")
    public final String key;
    @JsonProperty("value")
    public final Object data;
    @JsonProperty("time")
    public final Date time;

    public MetricObservation(String category, String key, Object data, Date time) {
        // Any null argument is rejected with NullPointerException before a field is set.
        if (category == null || key == null || data == null || time == null) {
            throw new NullPointerException(
                "None of MetricObservation's constructor arguments can be null");
        }
        this.category = category;
        this.key = key;
        this.data = data;
        this.time = time;
    }

    public MetricObservation(String category, String key, Object data) {
        this(category, key, data, new Date());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("category", category).add("key", key)
                .add("data", data).add("time", time).toString();
    }
}
