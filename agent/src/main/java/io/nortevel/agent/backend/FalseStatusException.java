/*
 * Error for a response status the backend sent back; for code 403 with error "denied" the message
 * becomes "Backend sent status 403: denied".
 */
package io.nortevel.agent.backend;

public class FalseStatusException extends BadHttpStatusException {

    public FalseStatusException(int responseCode, String error) {
        super(responseCode, "Backend sent status " + responseCode + ": " + error);
    }
}
