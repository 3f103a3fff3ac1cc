/*
 * Serializes an AgentMessage into one ingestion event: fixed type and source fields, a signal name
 * derived from the message name, and a nested payload holding infos, message text and id. Time and
 * infos go through the provider's default serializers, so their JSON shape follows the mapper's
 * configuration.
 */
package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.backend.AgentMessage;

import java.io.IOException;

public
class AgentMessageSerializer extends StdSerializer<AgentMessage> {

    public static final String PAYLOAD_SCHEMA = "agent_message/2020-01-01T00:00:00.000Z";

    public AgentMessageSerializer() {
        // Passes the handled type to StdSerializer so Jackson can match this serializer to
        // AgentMessage.
        super(AgentMessage.class);
    }

    /*
     *  serialize into the ingestion schema:
     *
     {
        "type": "point",
        "source": "nortevel:agent",
        "signal_name": "sq.agent.message.<name>",
        "time": <time>,
        "payload_schema": "agent_message/2020-01-01T00:00:00.000Z",
        "payload": {
            "infos": { <key>: <value>, ... },
            "message": "agent message to send to admin",
            "hash": <id>
        }
      }
     */
    @Override
    public void serialize(AgentMessage value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();

        gen.writeStringField("type", "point");
        gen.writeStringField("source", "nortevel:agent");
        // Plain string concatenation, so a null name gives "sq.agent.message.null".
        gen.writeStringField("signal_name", "sq.agent.message." + value.name);
        gen.writeFieldName("time");
        // The time format depends on whatever serializer the provider has for this value's type.
        provider.defaultSerializeValue(value.time, gen);
        gen.writeStringField("payload_schema", PAYLOAD_SCHEMA);
        gen.writeObjectFieldStart("payload");
        gen.writeFieldName("infos");
        provider.defaultSerializeValue(value.getInfos(), gen);
        gen.writeStringField("message", value.msg);
        gen.writeStringField("hash", value.id);

        // Closes the payload object; the next call closes the root, and both are needed for
        // complete JSON.
        gen.writeEndObject();

        gen.writeEndObject();

    }
}
