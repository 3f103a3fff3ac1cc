/*
 * Describes a notice for the application's administrators, with a kind, a text and a creation
 * time; the two factories build the fixed warnings about the order of agents on the JVM command
 * line. The id is a SHA-1 hex digest of the text alone, so equal texts get equal ids whatever
 * their kind or time. toJson writes id, kind, message and an always empty infos object, and leaves
 * the time out.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.json.JsonMapper;
import io.nortevel.agent.json.ObjectToJson;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * A message of the agent to the application's administrators, such as a setup error.
 */
public class AgentMessage implements ObjectToJson {
    public static AgentMessage agentOrderingError() {
        return new AgentMessage("warn", "Multiple agents detected, Nortevel should be at the end of the list, please update your JVM arguments");
    }

    public static AgentMessage multipleNortevelAgentsError() {
        return new AgentMessage("warn", "Multiple Nortevel agents detected, please update your JVM arguments");
    }

    public final String id;
    /**
     * Renames the field for Jackson serialization; toJson writes the same names by hand, so both
     * forms of output use kind and message.
     */
    @JsonProperty("kind")
    public final String name;
    @JsonProperty("message")
    public final String msg;
    public final Date time = new Date();

    public AgentMessage(String kind, String msg) {
        Preconditions.checkArgument(kind != null);
        Preconditions.checkArgument(msg != null);
        this.name = kind;
        this.msg = msg;
        this.id = Hashing.sha1().hashString(msg, Charset.forName("UTF-8")).toString();
    }

    public Map<String, Object> getInfos() {
        return Collections.emptyMap();
    }

    @Override
    public ObjectNode toJson(JsonMapper mapper) {
        return mapper.newObject()
                .attribute("id", id)
                .attribute("kind", name)
                .attribute("message", msg)
                .attribute("infos", mapper.newObject().build())
                .build();
    }
}
