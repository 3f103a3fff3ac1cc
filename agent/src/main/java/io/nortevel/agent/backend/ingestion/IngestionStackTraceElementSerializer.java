package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * A stack frame in the ingestion schema: the keys of the legacy frame, but what is unknown is
 * left out instead of being written as "" or a negative line:
 * {class_name, method_name, file_name?, line_number?, native_method}.
 */
public class IngestionStackTraceElementSerializer extends StdSerializer<StackTraceElement> {

    public IngestionStackTraceElementSerializer() {
        super(StackTraceElement.class);
    }

    @Override
    public void serialize(StackTraceElement value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();
        gen.writeStringField("class_name", value.getClassName());
        gen.writeStringField("method_name", value.getMethodName());
        if (value.getFileName() != null) {
            gen.writeStringField("file_name", value.getFileName());
        }
        // negative when unknown, -2 for native methods
        if (value.getLineNumber() >= 0) {
            gen.writeNumberField("line_number", value.getLineNumber());
        }
        gen.writeBooleanField("native_method", value.isNativeMethod());
        gen.writeEndObject();
    }
}
