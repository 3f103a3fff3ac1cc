/*
 * Stand-in for the maker's signals SDK (which can't be had): a trace, the signals of one request
 * with its HTTP context. Only the members the agent uses.
 */
package io.nortevel.sasdk.signals_dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Written as {type: "trace", location_infra, context, actor, data: [signals]}.
 */
public class Trace extends Signal {
    public LocationInfra locationInfra;

    public Object context;

    public Actor actor;

    private final List<Signal> signals = new ArrayList<Signal>();

    @Override
    public String getType() {
        return "trace";
    }

    public void addSignal(Signal signal) {
        signals.add(signal);
    }

    @JsonProperty("data")
    public List<Signal> getSignals() {
        return signals;
    }
}
