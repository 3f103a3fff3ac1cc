/*
 * Marker type for events; JSON carries each subtype's name as event_type.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "event_type")
public interface Event {
}
