/*
 * Base type for backend responses; BackendResponse requires its payload to extend it.
 */
package io.nortevel.agent.backend;

public abstract class AbstractRequestResponse {
    public boolean status;
}
