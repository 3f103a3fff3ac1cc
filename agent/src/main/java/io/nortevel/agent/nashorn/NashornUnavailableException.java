package io.nortevel.agent.nashorn;

/**
 * Checked exception raised when the script engine cannot be loaded or fails its check.
 */
public class NashornUnavailableException extends Exception {
    public NashornUnavailableException(String message) {
        super(message);
    }

    public NashornUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
