package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.json.ScrubbingSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

/**
 * An exception of the agent as a point signal:
 * <pre>
 {
    "type": "point",
    "source": "nortevel:agent",
    "signal_name": "sq.agent.exception",
    "time": &lt;time&gt;,
    "location_infra": {...},
    "payload_schema": "agent_exception/2020-01-01T00:00:00.000Z",
    "payload": {
        "klass", "message", "rule_name", "rulespack_id",
        "infos": {...scrubbed...},
        "backtrace": [...],
        "request": {...},
        "causing": {"klass", "message", "backtrace", "causing": ...}
    }
 }
 * </pre>
 * Null values are left out of the payload.
 */
public class ExceptionEventSerializer extends StdSerializer<ExceptionEvent> {

    public static final String PAYLOAD_SCHEMA = "agent_exception/2020-01-01T00:00:00.000Z";

    private final ScrubbingSerializer infosSerializer;

    /**
     * The infos are written through the given scrubbing serializer.
     */
    public ExceptionEventSerializer(ScrubbingSerializer infosSerializer) {
        super(ExceptionEvent.class);
        this.infosSerializer = infosSerializer;
    }

    @Override
    public void serialize(ExceptionEvent value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        SignalsInfra.writePointSignalStart(gen, provider, "nortevel:agent",
                "sq.agent.exception", value.getTime(), PAYLOAD_SCHEMA);

        gen.writeStartObject();
        writeThrowable(value, gen, provider);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "rule_name", value.getRuleName());
        SignalsInfra.writeFieldIfNotNull(gen, provider, "rulespack_id", value.getRulespackId());
        Map<String, Object> infos = value.getInfos();
        if (infos != null) {
            gen.writeFieldName("infos");
            infosSerializer.serialize(infos, gen, provider);
        }
        SignalsInfra.writeFieldIfNotNull(gen, provider, "request", value.getRequest());
        writeCausing(value, gen, provider);
        gen.writeEndObject();

        gen.writeEndObject();
    }

    /**
     * ExceptionEvent is an Event, whose type id (event_type) belongs to the legacy protocol: the
     * signal is written without it.
     */
    @Override
    public void serializeWithType(ExceptionEvent value, JsonGenerator gen,
                                  SerializerProvider provider, TypeSerializer typeSer)
            throws IOException {
        serialize(value, gen, provider);
    }

    private static void writeThrowable(ExceptionEvent event, JsonGenerator gen,
                                       SerializerProvider provider) throws IOException {
        gen.writeStringField("klass", event.getKlass());
        SignalsInfra.writeFieldIfNotNull(gen, provider, "message", event.getMessage());
        gen.writeFieldName("backtrace");
        provider.defaultSerializeValue(event.getException().getStackTrace(), gen);
    }

    /**
     * Writes the chain of causes, each nested in the previous one.
     */
    private static void writeCausing(ExceptionEvent event, JsonGenerator gen,
                                     SerializerProvider provider) throws IOException {
        ExceptionEvent causing = event.getCausing();
        if (causing == null) {
            return;
        }
        gen.writeObjectFieldStart("causing");
        writeThrowable(causing, gen, provider);
        writeCausing(causing, gen, provider);
        gen.writeEndObject();
    }
}
