package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.event.Attack;
import io.nortevel.agent.json.ScrubbingSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * An attack as a point signal:
 * <pre>
 {
    "type": "point",
    "source": "nortevel:agent",
    "signal_name": "sq.agent.attack.&lt;attack type of the rule&gt;",
    "time": &lt;time&gt;,
    "location_infra": {...},
    "payload_schema": "attack/2020-01-01T00:00:00.000Z",
    "payload": {
        "rule_name", "rulespack_id", "test", "block",
        "infos": {...scrubbed, top-level keys safe...},
        "backtrace": [...],
        "datadog_trace_id", "datadog_span_id"
    }
 }
 * </pre>
 * Null values are left out of the payload.
 */
public class AttackSerializer extends StdSerializer<Attack> {

    public static final String PAYLOAD_SCHEMA = "attack/2020-01-01T00:00:00.000Z";

    private final ScrubbingSerializer infosSerializer;

    /**
     * The infos are written through the given scrubbing serializer.
     */
    public AttackSerializer(ScrubbingSerializer infosSerializer) {
        super(Attack.class);
        this.infosSerializer = infosSerializer;
    }

    @Override
    public void serialize(Attack value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        SignalsInfra.writePointSignalStart(gen, provider, "nortevel:agent",
                "sq.agent.attack." + value.rule.attackType, value.time, PAYLOAD_SCHEMA);

        gen.writeStartObject();
        SignalsInfra.writeFieldIfNotNull(gen, provider, "rule_name", value.getRuleName());
        gen.writeStringField("rulespack_id", value.rulesPackId);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "test", value.isTest());
        gen.writeBooleanField("block", value.rule.block);
        gen.writeFieldName("infos");
        infosSerializer.serialize(value.infos, gen, provider);
        gen.writeFieldName("backtrace");
        provider.defaultSerializeValue(value.getBacktrace(), gen);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "datadog_trace_id", value.datadogTraceId);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "datadog_span_id", value.datadogSpanId);
        gen.writeEndObject();

        gen.writeEndObject();
    }
}
