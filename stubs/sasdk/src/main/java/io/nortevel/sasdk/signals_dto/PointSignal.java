/*
 * Stand-in for the maker's signals SDK (which can't be had): a point signal, as the agent's
 * transports fill it. Only the members the agent uses.
 */
package io.nortevel.sasdk.signals_dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One event at one time: written as {type: "point", source, signal_name, time, payload_schema,
 * payload}, the shape the agent's own point-signal serializers write.
 */
public class PointSignal extends Signal {
    public String source;

    @JsonProperty("signal_name")
    public String name;

    public Date time;

    public String payloadSchema;

    public Object payload;

    @Override
    public String getType() {
        return "point";
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
