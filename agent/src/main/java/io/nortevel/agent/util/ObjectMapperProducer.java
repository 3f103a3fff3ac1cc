/*
 * Builds a new Jackson ObjectMapper for the agent's JSON, with snake_case property names, the GMT
 * time zone, ISO-8601 dates, unknown properties ignored, and custom deserializers for Rule and
 * Condition. The Rule deserializer wraps Jackson's default one, which has to be looked up before
 * the wrapper is registered. Each call returns a separate mapper.
 */
package io.nortevel.agent.util;

import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationFeature;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JavaType;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonMappingException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.PropertyNamingStrategy;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.module.SimpleModule;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.type.TypeFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionDeserializer;

import java.util.TimeZone;

public class ObjectMapperProducer {
    private ObjectMapperProducer() {
    }

    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // A Java property named actionId reads and writes as the JSON field action_id.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        mapper.setTimeZone(TimeZone.getTimeZone("GMT+00"));

        mapper.setDateFormat(new ISO8601DateFormat());

        try {
            //Get Rule deserializer and save rawData from json
            final JavaType ruleType = TypeFactory.defaultInstance().constructType(Rule.class);
            // Creates a fresh deserialization context from the mapper's own config to resolve the
            // default Rule deserializer now; once the module below is registered, the same lookup
            // would find the wrapper instead.
            JsonDeserializer<Object> defaultDeserializer =
                    ((DefaultDeserializationContext) mapper.getDeserializationContext())
                            .createInstance(mapper.getDeserializationConfig(), null, mapper.getInjectableValues())
                            .findRootValueDeserializer(ruleType);

            final SimpleModule module = new SimpleModule();
            module.addDeserializer(Rule.class,
                    new Rule.RuleSaveRawDataDeserializer(defaultDeserializer));
            mapper.registerModule(module);
        } catch (JsonMappingException e) {
            // On failure the error is only logged and Rule falls back to default deserialization;
            // the Condition module and the other settings still apply.
            LoggerFactory.get(ObjectMapperProducer.class).error(e, "Error getting default Rule deserializer");
        }

        //Override deserializer for Condition object :
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(Condition.class, new ConditionDeserializer());
        mapper.registerModule(module);

        // JSON fields with no matching property are skipped instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper;
    }

}
