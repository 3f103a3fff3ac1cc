/*
 * Lets a value build its own JSON object node from the given JsonMapper.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;

@Deprecated
public interface ObjectToJson {
    ObjectNode toJson(JsonMapper jsonMapper);
}
