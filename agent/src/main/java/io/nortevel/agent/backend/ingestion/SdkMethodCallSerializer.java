package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.event.SdkMethodCall;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

/**
 * An SDK call as a point signal. A track call is named by its event (names starting with "sq."
 * are reserved to the agent, which uses them for security actions):
 * <pre>
 {"type": "point", "source": "nortevel:sdk:track", "signal_name": &lt;event&gt;, "time",
  "location_infra", "payload_schema": "track_event/2020-01-01T00:00:00.000Z",
  "payload": {"properties": {...}, "user_identifiers": {...}}}
 * </pre>
 * Any other call (identify, login, signup, invalid calls) is named after its method:
 * <pre>
 {"type": "point", "source": "nortevel:sdk:&lt;method&gt;", "signal_name": "sq.sdk.&lt;method&gt;",
  "time", "location_infra", "payload_schema": "sdk_call/2020-01-01T00:00:00.000Z",
  "payload": {"args": [...]}}
 * </pre>
 */
public class SdkMethodCallSerializer extends StdSerializer<SdkMethodCall> {

    public static final String TRACK_PAYLOAD_SCHEMA = "track_event/2020-01-01T00:00:00.000Z";
    public static final String CALL_PAYLOAD_SCHEMA = "sdk_call/2020-01-01T00:00:00.000Z";

    public SdkMethodCallSerializer() {
        super(SdkMethodCall.class);
    }

    @Override
    public void serialize(SdkMethodCall value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        if (value instanceof SdkMethodCall.Track) {
            SdkMethodCall.Track track = (SdkMethodCall.Track) value;
            SignalsInfra.writePointSignalStart(gen, provider, "nortevel:sdk:track",
                    track.getEventId(), track.getTime(), TRACK_PAYLOAD_SCHEMA);
            gen.writeStartObject();
            provider.defaultSerializeField("properties", track.getEventProperties(), gen);
            Map<String, ?> userIdentifiers = track.getUserIdentity();
            if (!userIdentifiers.isEmpty()) {
                provider.defaultSerializeField("user_identifiers", userIdentifiers, gen);
            }
            gen.writeEndObject();
        } else {
            SignalsInfra.writePointSignalStart(gen, provider, "nortevel:sdk:" + value.method,
                    "sq.sdk." + value.method, value.getTime(), CALL_PAYLOAD_SCHEMA);
            gen.writeStartObject();
            provider.defaultSerializeField("args", value.getArguments(), gen);
            gen.writeEndObject();
        }

        gen.writeEndObject();
    }
}
