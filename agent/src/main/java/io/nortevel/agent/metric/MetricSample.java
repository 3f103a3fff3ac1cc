/*
 * Result of one sampling period of a metric: the map returned by finishSample, plus the start and
 * finish times in epoch milliseconds. In JSON it appears as name, observation, start and finish,
 * while the metric itself and the raw millisecond fields are left out.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Map;

public class MetricSample {

    @JsonIgnore
    private final Metric metric;

    private final Map<String, ?> observation;

    @JsonIgnore
    private final long startMillis;
    @JsonIgnore
    private final long finishMillis;

    public MetricSample(Metric metric, long startMillis, long finishMillis, Map<String, ?> observations) {
        this.metric = metric;
        this.startMillis = startMillis;
        this.finishMillis = finishMillis;
        this.observation = observations;
    }

    @JsonProperty("name")
    public String getCategory() {
        return metric.getName();
    }

    @JsonProperty("observation")
    public Map<String, ?> getObservation() {
        return observation;
    }

    @JsonProperty("start")
    public Date getStart() {
        // A new Date is built from the stored milliseconds on each call, so callers cannot change
        // the sample's times through it.
        return new Date(startMillis);
    }

    @JsonProperty("finish")
    public Date getFinish() {
        return new Date(finishMillis);
    }

    @JsonIgnore
    public Metric getMetric() {
        return metric;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("category",
                        getCategory()).add("start", getStart())
                .add("finish", getFinish()).add("observation", observation)
                .toString();
    }
}
