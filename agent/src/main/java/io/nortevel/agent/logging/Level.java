/*
 * Log levels, ordered by numeric priority from DEBUG (lowest) upward.
 */
package io.nortevel.agent.logging;

public enum Level {
    DEBUG(0),
    INFO(10),
    WARN(20),
    ERROR(30);

    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
