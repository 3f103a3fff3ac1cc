package io.nortevel.agent.session;

import io.nortevel.agent.json.JsonMapper;
import io.nortevel.agent.json.ObjectToJson;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public class AgentMessage implements ObjectToJson {
    public static AgentMessage agentOrderingError() {
        return new AgentMessage("warn", "Multiple agents detected, Nortevel should be at the end of the list, please update your JVM arguments");
    }

    public static AgentMessage multipleNortevelAgentsError() {
        return new AgentMessage("warn", "Multiple Nortevel agents detected, please update your JVM arguments");
    }

    private final String id;
    private final String kind;
    private final String msg;

    private AgentMessage(String kind, String msg) {
        Preconditions.checkArgument(kind != null);
        Preconditions.checkArgument(msg != null);
        this.kind = kind;
        this.msg = msg;
        this.id = Hashing.sha1().hashString(msg, Charset.forName("UTF-8")).toString();
    }

    @Override
    public ObjectNode toJson(JsonMapper mapper) {
        return mapper.newObject()
                .attribute("id", id)
                .attribute("kind", kind)
                .attribute("message", msg)
                .attribute("infos", mapper.newObject().build())
                .build();
    }
}
