/*
 * Response type for calls that return nothing beyond the common response fields.
 */
package io.nortevel.agent.backend;

public class StatusResponse extends AbstractRequestResponse {

}
