/*
 * JSON body with a status flag, reason and output; NON_NULL omits a null reason or output, while
 * the primitive status is always written.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandsRequest {
    @JsonProperty("status")
    public boolean status;
    @JsonProperty("reason")
    public String reason;
    @JsonProperty("output")
    public Object output;

}
