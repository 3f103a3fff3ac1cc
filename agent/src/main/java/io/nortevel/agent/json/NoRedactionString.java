/*
 * Carries a string that must reach the JSON output as-is. Its serializer, picked through the
 * JsonSerialize annotation, writes around a scrubbing generator by using the generator that it
 * wraps.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Wraps a string so that it is serialized without scrubbing.
 */
@JsonSerialize(using = NoRedactionString.NoRedactionStringSerializer.class)
public class NoRedactionString {
    public final String str;

    public NoRedactionString(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("str", str).toString();
    }

    static final class NoRedactionStringSerializer
            extends StdSerializer<NoRedactionString> {

        NoRedactionStringSerializer() {
            super(NoRedactionString.class);
        }

        @Override
        public void serialize(NoRedactionString value, JsonGenerator gen,
                SerializerProvider provider) throws IOException {

            JsonGenerator genToUse = gen;

            // If the generator is a scrubbing one, its delegate is used instead, so the string is
            // written without passing through the scrubbing generator.
            if (gen instanceof ScrubbingSerializer.ScrubbingJsonGenerator) {
                genToUse = ((ScrubbingSerializer.ScrubbingJsonGenerator) gen)
                        .getDelegate();
            }

            // The provider's default serialization still applies, so a null str is written as JSON
            // null.
            provider.defaultSerializeValue(value.str, genToUse);
        }
    }
}
