package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * A finished metric sample as a point signal, timed at the end of the sample:
 * <pre>
 {
    "type": "point",
    "source": "nortevel:agent",
    "signal_name": "sq.agent.metric.&lt;metric name&gt;",
    "time": &lt;finish&gt;,
    "location_infra": {...},
    "payload_schema": "metric/2020-01-01T00:00:00.000Z",
    "payload": {"name", "kind", "start", "finish", "observation": {...}}
 }
 * </pre>
 */
public class MetricSampleSerializer extends StdSerializer<MetricSample> {

    public static final String PAYLOAD_SCHEMA = "metric/2020-01-01T00:00:00.000Z";

    public MetricSampleSerializer() {
        super(MetricSample.class);
    }

    @Override
    public void serialize(MetricSample value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        SignalsInfra.writePointSignalStart(gen, provider, "nortevel:agent",
                "sq.agent.metric." + value.getCategory(), value.getFinish(), PAYLOAD_SCHEMA);

        gen.writeStartObject();
        gen.writeStringField("name", value.getCategory());
        gen.writeStringField("kind", value.getMetric().getKind());
        provider.defaultSerializeField("start", value.getStart(), gen);
        provider.defaultSerializeField("finish", value.getFinish(), gen);
        provider.defaultSerializeField("observation", value.getObservation(), gen);
        gen.writeEndObject();

        gen.writeEndObject();
    }
}
