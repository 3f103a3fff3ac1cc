package io.nortevel.agent.backend;

import java.io.IOException;

/**
 * The backend answered with an HTTP status other than the one expected.
 */
public class BadHttpStatusException extends IOException {

    private final int responseCode;

    public BadHttpStatusException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
