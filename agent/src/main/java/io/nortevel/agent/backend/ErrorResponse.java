/*
 * Response body whose only field is the backend's error message, read from the JSON key "error".
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse extends AbstractRequestResponse {

    @JsonProperty("error") public String error;

}
