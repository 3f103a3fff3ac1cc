/*
 * Binds a Scrubber to a Jackson ObjectWriter as a writer attribute, so serializers running under
 * that writer can fetch it from their SerializerProvider with fetchScrubber.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectWriter;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

/**
 * A Jackson object writer with scrubbing support: the {@link Scrubber} is
 * passed to the serializers as a writer attribute.
 */
public class ScrubbingMapper {

    static final String SCRUBBER_ATTR = "NortevelScrubber";

    private final ObjectWriter objectWriter;
    private final Scrubber scrubber;

    public ScrubbingMapper(ObjectWriter jacksonWriter, Scrubber scrubber) {
        Preconditions.checkArgument(jacksonWriter != null);
        Preconditions.checkArgument(scrubber != null);
        this.scrubber = scrubber;
        // withAttribute returns a new writer, so the caller's writer is left without the scrubber.
        objectWriter = jacksonWriter.withAttribute(SCRUBBER_ATTR, scrubber);
    }

    public ScrubbingMapper(ObjectMapper jacksonMapper, Scrubber scrubber) {
        this(jacksonMapper.writer(), scrubber);
    }

    public static Scrubber fetchScrubber(SerializerProvider provider) {
        // Returns null when the provider's writer carries no scrubber attribute, for example a
        // writer not obtained from getObjectWriter.
        return (Scrubber) provider.getAttribute(SCRUBBER_ATTR);
    }


    public ObjectWriter getObjectWriter() {
        return objectWriter;
    }

}
