/*
 * Stand-in for the maker's signals SDK (which can't be had): base type of the signals the agent
 * sends to ingestion. Only the members the agent uses.
 */
package io.nortevel.sasdk.signals_dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A signal sent to ingestion; its JSON "type" says which kind it is ("point" or "trace").
 */
public abstract class Signal {

    @JsonProperty("type")
    public abstract String getType();
}
