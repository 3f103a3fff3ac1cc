package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeName;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonToken;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.type.WritableTypeId;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;

import java.io.IOException;

/**
 * Written as the wrapped Signal itself, with no enclosing object, using the provider's default
 * serializer for its type. Inside a legacy batch, where events carry their type, the signal's
 * fields come after {@code "event_type": "signal"}.
 */
@JsonTypeName("signal")
@JsonSerialize(using = SignalEvent.SignalEventSerializer.class)
public class SignalEvent implements Event {

    private final Signal signal;

    public SignalEvent(Signal signal) {
        this.signal = signal;
    }

    public static class SignalEventSerializer extends StdSerializer<SignalEvent> {

        public SignalEventSerializer() {
            super(SignalEvent.class);
        }

        @Override
        public void serialize(SignalEvent value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // A null signal is written as JSON null by the provider.
            provider.defaultSerializeValue(value.signal, gen);
        }

        /**
         * Writes the type id, then the signal's own fields in the same object (nothing more for a
         * null signal).
         */
        @Override
        public void serializeWithType(SignalEvent value, JsonGenerator gen,
                                      SerializerProvider provider, TypeSerializer typeSer)
                throws IOException {
            WritableTypeId typeId = typeSer.writeTypePrefix(gen,
                    typeSer.typeId(value, JsonToken.START_OBJECT));
            if (value.signal != null) {
                JsonSerializer<Object> signalSerializer = provider
                        .findValueSerializer(value.signal.getClass())
                        .unwrappingSerializer(null);
                signalSerializer.serialize(value.signal, gen, provider);
            }
            typeSer.writeTypeSuffix(gen, typeId);
        }
    }
}
