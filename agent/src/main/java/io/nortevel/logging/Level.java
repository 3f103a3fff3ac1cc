package io.nortevel.logging;

/**
 * The supported levels for logging.
 */
public enum Level {
    /** see {@link Logger#trace(String, Object...)} */
    TRACE(-10),
    /** see {@link Logger#debug(String, Object...)} */
    DEBUG(0),
    /** see {@link Logger#info(String, Object...)} */
    INFO(10),
    /** see {@link Logger#warn(String, Object...)} */
    WARN(20),
    /** see {@link Logger#error(String, Object...)} */
    ERROR(30);

    /**
     * Higher is more severe. A message passes when its priority is at least the threshold's: WARN
     * (20) passes an INFO (10) threshold, DEBUG (0) does not.
     */
    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
