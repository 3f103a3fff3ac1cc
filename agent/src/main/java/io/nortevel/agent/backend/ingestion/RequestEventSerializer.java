package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.NortevelException;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.event.RequestInformation;
import io.nortevel.agent.event.SdkMethodCall;
import io.nortevel.agent.json.ScrubbingSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * A request record as a trace: the HTTP context and the actor, then the request's attacks,
 * exceptions and SDK calls as signals.
 * <pre>
 {
    "type": "trace",
    "time": &lt;time&gt;,
    "location_infra": {...},
    "context": {
        "request": {"request_id", "scheme", "verb", "host", "port", "path", "remote_ip",
                    "remote_port", "user_agent", "referer", "headers": [[name, value]...],
                    "parameters": {"form", "other", "query"}},
        "response": {"status", "content_type", "content_length"}
    },
    "actor": {"ip_addresses": [&lt;client ip&gt;], "user_agent"},
    "data": [&lt;point signals&gt;...]
 }
 * </pre>
 * The request is written before the signals, so the values its scrubbing saves are known when
 * the attacks are written (WAF data hides them too). Observations are not written: with signals,
 * they are sent as metrics.
 */
public class RequestEventSerializer extends StdSerializer<RequestEvent> {

    private final ScrubbingSerializer headersSerializer;
    private final ScrubbingSerializer parametersSerializer;

    /**
     * The headers and the parameters are written through the given scrubbing serializers.
     */
    public RequestEventSerializer(ScrubbingSerializer headersSerializer,
                                  ScrubbingSerializer parametersSerializer) {
        super(RequestEvent.class);
        this.headersSerializer = headersSerializer;
        this.parametersSerializer = parametersSerializer;
    }

    @Override
    public void serialize(RequestEvent value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        RequestInformation request = value.request;

        gen.writeStartObject();
        gen.writeStringField("type", "trace");
        provider.defaultSerializeField("time", value.time, gen);
        SignalsInfra.writeLocationInfra(gen, provider);

        gen.writeObjectFieldStart("context");
        gen.writeObjectFieldStart("request");
        SignalsInfra.writeFieldIfNotNull(gen, provider, "request_id", request.requestId);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "scheme", request.scheme);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "verb", request.verb);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "host", request.host);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "port", request.port);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "path", request.path);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "remote_ip", request.remoteIp);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "remote_port", request.remotePort);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "user_agent", request.userAgent);
        SignalsInfra.writeFieldIfNotNull(gen, provider, "referer", request.referer);
        gen.writeFieldName("headers");
        headersSerializer.serialize(request.headers, gen, provider);
        gen.writeFieldName("parameters");
        parametersSerializer.serialize(request.getParameters(), gen, provider);
        gen.writeEndObject();
        provider.defaultSerializeField("response", value.response, gen);
        gen.writeEndObject();

        gen.writeObjectFieldStart("actor");
        gen.writeArrayFieldStart("ip_addresses");
        gen.writeString(value.clientIP);
        gen.writeEndArray();
        SignalsInfra.writeFieldIfNotNull(gen, provider, "user_agent", request.userAgent);
        gen.writeEndObject();

        gen.writeArrayFieldStart("data");
        for (Attack attack : value.attacks) {
            provider.defaultSerializeValue(attack, gen);
        }
        for (NortevelException exception : value.nortevelExceptions) {
            writeException(exception, gen, provider);
        }
        for (SdkMethodCall sdkCall : value.sdkCalls) {
            provider.defaultSerializeValue(sdkCall, gen);
        }
        gen.writeEndArray();

        gen.writeEndObject();
    }

    /**
     * RequestEvent is an Event, whose type id (event_type) belongs to the legacy protocol: the
     * trace is written without it.
     */
    @Override
    public void serializeWithType(RequestEvent value, JsonGenerator gen,
                                  SerializerProvider provider, TypeSerializer typeSer)
            throws IOException {
        serialize(value, gen, provider);
    }

    /**
     * An exception caught while the request ran, as the same point signal as an agent exception.
     */
    private static void writeException(NortevelException exception, JsonGenerator gen,
                                       SerializerProvider provider) throws IOException {
        SignalsInfra.writePointSignalStart(gen, provider, "nortevel:agent",
                "sq.agent.exception", exception.time, ExceptionEventSerializer.PAYLOAD_SCHEMA);
        gen.writeStartObject();
        gen.writeStringField("klass", exception.getKlass());
        SignalsInfra.writeFieldIfNotNull(gen, provider, "message", exception.getMessage());
        SignalsInfra.writeFieldIfNotNull(gen, provider, "rule_name", exception.getRuleName());
        provider.defaultSerializeField("infos", exception.getInfos(), gen);
        provider.defaultSerializeField("backtrace", exception.getBacktrace(), gen);
        gen.writeEndObject();
        gen.writeEndObject();
    }
}
