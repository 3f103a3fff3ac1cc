package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.LocationInfra;
import io.nortevel.agent.util.SystemInformation;

import java.io.IOException;
import java.util.Date;

/**
 * Where the agent's signals come from (agent, OS, host, runtime). The ingestion mapper holds one as
 * the serialization attribute "signals_infra", and the ingestion serializers write it into each
 * signal as "location_infra".
 */
public class SignalsInfra {

    /**
     * The attribute under which ObjectMapperProducer stores this object.
     */
    private static final String ATTRIBUTE = "signals_infra";

    private final LocationInfra locationInfra;

    /**
     * Reads the system information once, as a trace transaction does.
     */
    public SignalsInfra(SystemInformation si) {
        locationInfra = new LocationInfra();
        locationInfra.infra = new LocationInfra.Infra();
        locationInfra.infra.agentType = AgentInformation.AGENT_TYPE;
        locationInfra.infra.agentVersion = AgentInformation.getAgentVersion();
        locationInfra.infra.osType = si.getOsName();
        locationInfra.infra.hostname = si.getHostname();
        locationInfra.infra.runtimeType = si.getRuntimeType();
        locationInfra.infra.runtimeVersion = si.getRuntimeVersion();
        locationInfra.infra.libsqreenVersion = "0.7.0";
    }

    public LocationInfra getLocationInfra() {
        return locationInfra;
    }

    /**
     * Writes the "location_infra" field from the provider's SignalsInfra; nothing when the mapper
     * has none.
     */
    static void writeLocationInfra(JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        SignalsInfra signalsInfra = (SignalsInfra) provider.getAttribute(ATTRIBUTE);
        if (signalsInfra != null) {
            gen.writeFieldName("location_infra");
            provider.defaultSerializeValue(signalsInfra.getLocationInfra(), gen);
        }
    }

    /**
     * Opens a point signal and writes everything up to the "payload" field name: type, source,
     * signal_name, time, location_infra, payload_schema. The caller writes the payload and then
     * closes the signal with writeEndObject.
     */
    static void writePointSignalStart(JsonGenerator gen, SerializerProvider provider,
                                      String source, String signalName, Date time,
                                      String payloadSchema) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("type", "point");
        gen.writeStringField("source", source);
        gen.writeStringField("signal_name", signalName);
        gen.writeFieldName("time");
        provider.defaultSerializeValue(time, gen);
        writeLocationInfra(gen, provider);
        gen.writeStringField("payload_schema", payloadSchema);
        gen.writeFieldName("payload");
    }

    /**
     * Writes the field unless the value is null.
     */
    static void writeFieldIfNotNull(JsonGenerator gen, SerializerProvider provider,
                                    String name, Object value) throws IOException {
        if (value != null) {
            provider.defaultSerializeField(name, value, gen);
        }
    }
}
