/*
 * Events that carry no data, each one shared as a single constant.
 */
package io.nortevel.agent.event;

public enum SingletonEvent implements Event {
    METRICS,
    LOGOUT
}
