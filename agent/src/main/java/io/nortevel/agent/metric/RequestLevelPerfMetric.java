package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import io.nortevel.agent.logging.slf4jshim.LoggerFactory;
import io.nortevel.agent.util.LibNortevelInitialization;
import io.nortevel.detailed_metrics.RequestData;
import io.nortevel.detailed_metrics.RequestDataCollection;

import java.util.Map;

/**
 * Collects the RequestData of every observed request and emits the whole collection, serialized
 * under the single key "v1", once per sample.
 */
public final class RequestLevelPerfMetric extends AbstractMetric {
    private RequestDataCollection collection;
    private int numSlowCalls;

    public RequestLevelPerfMetric(final String name, final int period) {
        super(name, period);
        // Creates the first collection; update and the getters assume it is never null.
        resetState();

        // check the state of lib nortevel initialisation.
        // if it went wrong, detailed metrics will not be published.
        if (!LibNortevelInitialization.ONLINE) {
            LoggerFactory.getLogger(getClass())
                    .warn("libsqreen initialization failed; will not publish detailed metrics");
        }
    }

    /**
     * Update the request level metric with information about a request
     *
     * @param observation to handle
     */
    @Override
    public void update(MetricObservation observation) throws InvalidObservationDataTypeException {
        // Only RequestData is accepted; any other type throws and leaves the collection unchanged.
        if (!(observation.data instanceof RequestData)) {
            throw new InvalidObservationDataTypeException("expected a RequestData object; got " + observation.data.getClass());
        }

        RequestData data = (RequestData) observation.data;
        collection.requests.add(data);
    }

    @Override
    public Map<String, ?> finishSample() {
        // With no requests, state is not reset, so the slow-call count carries over into the next
        // sample; when lib nortevel is offline, the collected state is discarded.
        if (getNumberOfRequests() == 0 || !LibNortevelInitialization.ONLINE) {
            // don't submit metrics if no requests
            // nor if lib nortevel initialization fails.
            if (!LibNortevelInitialization.ONLINE) {
                resetState();
            }
            return ImmutableMap.of();
        }

        Map<String, ?> ret = ImmutableMap.of("v1", collection.serialize());
        // Reset only after serializing, so the returned map holds this sample's requests alone.
        // The slow-call counter is zeroed here as well.
        resetState();

        return ret;
    }

    private void resetState() {
        collection = new RequestDataCollection();
        numSlowCalls = 0;
    }

    public int getNumberOfRequests() {
        synchronized (this) {
            return collection.requests.size();
        }
    }

    public int getNumberOfSlowCalls() {
        synchronized (this) {
            return numSlowCalls;
        }
    }

    public void registerSlowCall() {
        synchronized (this) {
            ++numSlowCalls;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", getName())
                .add("period", getPeriod())
                .add("numberOfRequests", getNumberOfRequests())
                .add("numberOfSlowCalls", getNumberOfSlowCalls())
                .toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RequestLevelPerfMetric that = (RequestLevelPerfMetric) o;

        // Only name and period count, so two instances are equal whatever data they hold.
        return Objects.equal(that.getName(), getName()) &&
                that.getPeriod() == getPeriod();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName(), getPeriod());
    }
}
