package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Signal;

import java.io.IOException;

/**
 * Written as the wrapped Signal itself, with no enclosing object, using the provider's default
 * serializer for its type.
 */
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
    }
}
