/*
 * A Jackson serializer for ObjectToJson values. It reads the JsonMapper stored as a provider
 * attribute, asks the value for its node and writes that node with the provider's default
 * serializer. It only works under writers from JsonMapper.getObjectWriter, which set that
 * attribute; under any other writer serialize throws IOException.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * The serializer for {@link ObjectToJson} interface
 */
@Deprecated
public class ObjectToJsonSerializer extends StdSerializer<ObjectToJson> {

    protected ObjectToJsonSerializer() {
        super(ObjectToJson.class);
    }

    @Override
    public void serialize(ObjectToJson value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        Object jsonMapper = provider.getAttribute(JsonMapper.JSON_MAPPER_ATTR);
        if (jsonMapper == null) {
            throw new IOException("jsonMapper not available");
        }
        ObjectNode jsonNodes = value.toJson((JsonMapper) jsonMapper);
        // The built node is written with Jackson's standard serializer for its type, not with this
        // serializer.
        provider.defaultSerializeValue(jsonNodes, gen);
    }

    @Override
    public void serializeWithType(ObjectToJson value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
        // type information is ignored; the value is written as plain JSON
        serialize(value, gen, serializers);
    }
}
