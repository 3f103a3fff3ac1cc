package io.nortevel.agent.backend;

/**
 * Instances of this class can be safely considered as "success" only if there
 * is no error in them. In any other case it should be considered an error.
 *
 */
public class BackendResponse<T extends AbstractRequestResponse> {
    private final Exception error;
    private final T response;

    /**
     * A null payload is turned into an error, so a successful response always carries a non-null
     * payload.
     */
    public BackendResponse(T response) {
        this.response = response;
        if (response == null) {
            this.error = new NullPointerException("response is null");
        } else {
            this.error = null;
        }
    }

    public BackendResponse(Exception error) {
        this.response = null;
        this.error = error;
    }

    /**
     * This is the only indication that backend request has been successful
     * @return true if backend sucessfully responded with normal/false status
     */
    public boolean isSuccessful() {
        // Success means transport and deserialization worked. The payload's own status flag may
        // still be false.
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public Exception fetchError() {
        return error;
    }

    /**
     * The HTTP status: 200 on success (any other status is an error), the status of a
     * {@link BadHttpStatusException}, or -1 when the call failed without one.
     */
    public int getStatus() {
        if (error == null) {
            return 200;
        }
        if (error instanceof BadHttpStatusException) {
            return ((BadHttpStatusException) error).getResponseCode();
        }
        return -1;
    }

    public T getResponse() {

        return response;
    }
}
