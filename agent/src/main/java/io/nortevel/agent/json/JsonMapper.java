/*
 * Pairs a Jackson ObjectMapper with a Scrubber and hands out builders for JSON object and array
 * nodes. The writer it exposes carries this mapper as an attribute, so serializers running under
 * that writer can reach the scrubber through fetchScrubber. ObjectToJsonSerializer finds the
 * mapper the same way to render ObjectToJson values. Builders turn each value into a node through
 * its own toJson method or through Jackson's convertValue. ObjectBuilder skips null values and
 * empty nested nodes.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectReader;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectWriter;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ArrayNode;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import static io.nortevel.agent.relocated.com.google.common.base.Preconditions.checkArgument;

public class JsonMapper {

    static final String JSON_MAPPER_ATTR = "JsonMapper";

    private final ObjectMapper jacksonMapper;
    /**
     * A thread-safe object writer, with the provider attribute holding this mapper
     * instance.
     */
    private final ObjectWriter objectWriter;
    private final Scrubber scrubber;

    public JsonMapper(ObjectMapper jacksonMapper, Scrubber scrubber) {
        checkArgument(jacksonMapper != null);
        this.jacksonMapper = jacksonMapper;
        checkArgument(scrubber != null);
        this.scrubber = scrubber;
        // withAttribute returns a new writer that carries this mapper under the key that
        // fetchScrubber and ObjectToJsonSerializer read.
        objectWriter = jacksonMapper.writer().withAttribute(JSON_MAPPER_ATTR, this);
    }

    /**
     * Returns null when the provider comes from a writer without the attribute, such as a plain
     * jacksonMapper.writer().
     */
    public static Scrubber fetchScrubber(SerializerProvider serializerProvider) {
        Object jsonMapper = serializerProvider.getAttribute(JSON_MAPPER_ATTR);
        if (jsonMapper == null) {
            return null;
        }
        return ((JsonMapper) jsonMapper).getScrubber();
    }


    @Deprecated
    public ObjectBuilder newObject() {
        return new ObjectBuilder(this);
    }

    @Deprecated
    public ArrayBuilder newArray() {
        return new ArrayBuilder(this);
    }

    public Scrubber getScrubber() {
        return scrubber;
    }

    /**
     * Converts each element in iteration order with toJsonNode, so a list of two strings becomes
     * an array of two text nodes.
     */
    public ArrayNode arrayOf(Collection<?> collection) {
        return newArray().values(collection).build();
    }

    public ObjectWriter getObjectWriter() {
        return objectWriter;
    }

    /**
     * A fresh reader with no attributes attached, so code reading JSON cannot reach this mapper
     * through it.
     */
    public ObjectReader getObjectReader() {
        return jacksonMapper.reader();
    }

    public static class JsonBuilder<T extends JsonNode> {
        private final T node;
        private final JsonMapper jsonMapper;

        protected JsonBuilder(T node, JsonMapper jsonMapper) {
            checkArgument(node != null);
            this.node = node;
            checkArgument(jsonMapper != null);
            this.jsonMapper = jsonMapper;
        }

        protected T getNode() {
            return node;
        }

        protected Scrubber getScrubber() {
            return jsonMapper.getScrubber();
        }

        protected ObjectMapper getJacksonMapper() {
            return jsonMapper.jacksonMapper;
        }

        /**
         * ObjectToJson values build their own node with this mapper; Jackson converts any other
         * value and throws IllegalArgumentException if it cannot.
         */
        protected JsonNode toJsonNode(Object o) {
            JsonNode json;
            if (o instanceof ObjectToJson) {
                json = ((ObjectToJson) o).toJson(jsonMapper);
            } else {
                json = jsonMapper.jacksonMapper.convertValue(o, JsonNode.class);
            }
            return json;
        }

        /**
         * Returns the builder's own node, not a copy, so later builder calls still change it.
         */
        public T build() {
            return node;
        }
    }

    public static class ArrayBuilder extends JsonBuilder<ArrayNode> {
        private ArrayBuilder(JsonMapper jsonMapper) {
            super(jsonMapper.jacksonMapper.createArrayNode(), jsonMapper);
        }

        public ArrayBuilder values(Object[] values) {
            return values(Arrays.asList(values));
        }


        public ArrayBuilder values(Collection<?> values) {
            for (Object v : values) {
                getNode().add(toJsonNode(v));
            }
            return this;
        }

        public ArrayBuilder add(JsonNode v) {
            getNode().add(v);
            return this;
        }

    }

    public static class ObjectBuilder extends JsonBuilder<ObjectNode> {

        private ObjectBuilder(JsonMapper jsonMapper) {
            super(jsonMapper.jacksonMapper.createObjectNode(), jsonMapper);
        }

        /**
         * A null value adds no key instead of writing JSON null; all scalar overloads below follow
         * this rule.
         */
        public ObjectBuilder attribute(String name, Boolean value) {
            if (value != null) {
                getNode().put(name, value);
            }
            return this;
        }

        public ObjectBuilder attribute(String name, Integer value) {
            if (value != null) {
                getNode().put(name, value);
            }
            return this;
        }

        public ObjectBuilder attribute(String name, Long value) {
            if (value != null) {
                getNode().put(name, value);
            }
            return this;
        }

        public ObjectBuilder attribute(String name, String value) {
            if (value != null) {
                getNode().put(name, value);
            }
            return this;
        }

        public ObjectBuilder attribute(String name, Date value) {
            if (value != null) {
                // Each call formats with a clone of the mapper's DateFormat, because DateFormat is
                // not thread-safe.
                getNode().put(name, ((DateFormat) getJacksonMapper().getDateFormat().clone()).format(value));
            }
            return this;
        }

        public ObjectBuilder attribute(String name, ObjectNode value) {
            // Nested nodes that are null or have no entries are dropped like null scalars, so an
            // empty object adds no key.
            if (value != null && value.size() > 0) {
                getNode().set(name, value);
            }
            return this;
        }

        public ObjectBuilder attribute(String name, ArrayNode value) {
            if (value != null && value.size() > 0) {
                getNode().set(name, value);
            }
            return this;
        }


    }

}
