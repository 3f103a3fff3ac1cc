/*
 * Writes a stack frame as a flat JSON object with class, method, file name, line number and native
 * flag, always in that field order.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class StacktraceElementSerializer extends StdSerializer<StackTraceElement> {

	protected StacktraceElementSerializer() {
		super(StackTraceElement.class);
	}

	@Override
	public void serialize(StackTraceElement value,
						  JsonGenerator gen,
						  SerializerProvider provider) throws IOException {
		String filename = value.getFileName();
		// A frame without source file information has a null file name; the empty string keeps
		// file_name always a string.
		if (filename == null) {
			filename = "";
		}

		gen.writeStartObject();
		gen.writeStringField("class_name", value.getClassName());
		gen.writeStringField("method_name", value.getMethodName());
		gen.writeStringField("file_name", filename);
		gen.writeNumberField("line_number", value.getLineNumber());
		gen.writeBooleanField("native_method", value.isNativeMethod());
		gen.writeEndObject();
	}
}
