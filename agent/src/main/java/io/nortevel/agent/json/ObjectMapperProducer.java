/*
 * Builds the agent's Jackson mappers, each call returning a new one. Both public factories start
 * from createObjectMapperCommon. That method sets snake-case naming, UTC dates in ISO 8601 and the
 * JsonScrubbed-aware introspector. It also passes Jackson's own Rule deserializer to
 * Rule.RuleSaveRawDataDeserializer, adds the Condition deserializer, and installs an instantiator
 * that hands an error reporter to annotated deserializers and converters. The legacy factory then
 * adds only a stack trace element serializer. The ingestion factory adds a serialization attribute
 * plus serializers for event, metric and message types, several of them given preconfigured
 * ScrubbingSerializer instances.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.backend.AgentMessage;
import io.nortevel.agent.backend.ingestion.AgentMessageSerializer;
import io.nortevel.agent.backend.ingestion.AttackSerializer;
import io.nortevel.agent.backend.ingestion.ExceptionEventSerializer;
import io.nortevel.agent.backend.ingestion.IngestionStackTraceElementSerializer;
import io.nortevel.agent.backend.ingestion.MetricSampleSerializer;
import io.nortevel.agent.backend.ingestion.RequestEventSerializer;
import io.nortevel.agent.backend.ingestion.SdkMethodCallSerializer;
import io.nortevel.agent.backend.ingestion.SignalsInfra;
import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.event.SdkMethodCall;
import io.nortevel.agent.metric.MetricSample;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationConfig;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationFeature;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JavaType;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonMappingException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.KeyDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.PropertyNamingStrategy;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializationConfig;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.cfg.HandlerInstantiator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.cfg.MapperConfig;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.deser.std.StdDelegatingDeserializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.introspect.Annotated;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.module.SimpleModule;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.type.TypeFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.Converter;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionDeserializer;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.TimeZone;

public class ObjectMapperProducer {
    private ObjectMapperProducer() {}

    /**
     * Creates a Jackson mapper with the common configuration and a
     * serializer for stack trace elements.
     * See also {@link #createObjectMapperForIngestion(io.nortevel.agent.util.SystemInformation)}.
     */
    public static ObjectMapper createLegacyObjectMapper() {
        ObjectMapper mapper = createObjectMapperCommon();

        SimpleModule module = new SimpleModule();
        // The legacy output formats stack trace elements with StacktraceElementSerializer; the
        // ingestion mapper registers a different serializer for them.
        module.addSerializer(StackTraceElement.class, new StacktraceElementSerializer());
        mapper.registerModule(module);

        return mapper;
    }

    /**
     * Returns a Jackson mapper used to produce the JSON payload sent to
     * ingestion.
     */
    public static ObjectMapper createObjectMapperForIngestion(SystemInformation si) {
        ObjectMapper mapper = createObjectMapperCommon();

        // pass the signals infrastructure information to the serializers
        SerializationConfig serializationConfig =
                mapper.getSerializationConfig()
                        .withAttribute("signals_infra", new SignalsInfra(si));
        // withAttribute returns a new immutable config, so it only takes effect once set back on
        // the mapper; serializers can then read it with provider.getAttribute("signals_infra").
        mapper.setConfig(serializationConfig);

        ScrubbingSerializer scrubSafeKeys =
                new ScrubbingSerializer(true, false);

        // The flags follow the order in which JacksonIntrospector passes the annotation's values:
        // safeKeys true, then saveOriginalValues false. There is no annotated member, and
        // SafeTypesSerializer, which writes only plain types, is the inner serializer class.
        ScrubbingSerializer scrubSafeKeysSafeTypes =
                new ScrubbingSerializer(true, false, null, SafeTypesSerializer.class);

        ScrubbingSerializer scrubSave =
                new ScrubbingSerializer(false, true);

        ScrubbingSerializer scrubSafeKeysAndSave =
                new ScrubbingSerializer(true, true);

        SimpleModule module = new SimpleModule();

        module.addSerializer(Attack.class,
                new AttackSerializer(scrubSafeKeys));

        module.addSerializer(ExceptionEvent.class,
                new ExceptionEventSerializer(scrubSafeKeysSafeTypes));

        // Uses the ingestion stack trace element format instead of the StacktraceElementSerializer
        // registered by the legacy factory.
        module.addSerializer(StackTraceElement.class,
                new IngestionStackTraceElementSerializer());

        // Request events receive two of the scrubbing serializers; which one applies to which part
        // is decided inside RequestEventSerializer.
        module.addSerializer(RequestEvent.class,
                new RequestEventSerializer(scrubSave, scrubSafeKeysAndSave));

        module.addSerializer(MetricSample.class,
                new MetricSampleSerializer());

        module.addSerializer(SdkMethodCall.class,
                new SdkMethodCallSerializer());

        module.addSerializer(AgentMessage.class,
                new AgentMessageSerializer());

        mapper.registerModule(module);

        return mapper;
    }

    /**
     * Shared base for both public factories; each call configures and returns a new, independent
     * mapper.
     */
    private static ObjectMapper createObjectMapperCommon() {
        ObjectMapper mapper = new ObjectMapper();

        mapper.setAnnotationIntrospector(new JacksonIntrospector());
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        // Dates are written in UTC through the ISO 8601 format set next, regardless of the JVM's
        // default time zone.
        mapper.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mapper.setDateFormat(new ISO8601DateFormat());

        try {
            JavaType ruleType = TypeFactory
                    .defaultInstance().constructType(Rule.class);

            // Asks a fresh deserialization context for Jackson's own Rule deserializer before the
            // custom Rule module exists, so the lookup cannot return the custom one. The cast
            // expects Jackson to have wrapped that deserializer in a StdDelegatingDeserializer,
            // and its delegatee is what gets passed on below.
            StdDelegatingDeserializer<Object> delegatingDeserializer =
                    (StdDelegatingDeserializer<Object>) ((DefaultDeserializationContext)
                            mapper.getDeserializationContext())
                            .createInstance(mapper.getDeserializationConfig(),
                                    null,
                                    mapper.getInjectableValues())
                            .findRootValueDeserializer(ruleType);

            JsonDeserializer defaultDeserializer =
                    delegatingDeserializer.getDelegatee();

            SimpleModule module = new SimpleModule();
            module.addDeserializer(Rule.class,
                    new Rule.RuleSaveRawDataDeserializer(
                            defaultDeserializer));

            mapper.registerModule(module);
        } catch (JsonMappingException e) {
            LoggerFactory.get(ObjectMapperProducer.class)
                    .error(e, "Error getting default Rule deserializer");
        }


        SimpleModule module = new SimpleModule();
        module.addDeserializer(Condition.class, new ConditionDeserializer());
        mapper.registerModule(module);

        // Unknown JSON properties are ignored instead of raising an error, so input carrying extra
        // fields still deserializes.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);

        // inject error reporters
        mapper.setHandlerInstantiator(new ErrorReporterInjectorInstantiator());

        return mapper;
    }


    /**
     * Jackson consults this instantiator when an annotation names a handler class. Returning null
     * lets Jackson create the handler its own way, so only deserializers and converters go through
     * createInstanceWithErrorReporter.
     */
    private static class ErrorReporterInjectorInstantiator extends
            HandlerInstantiator {

        /**
         * Deserializers named by annotations get an error reporter injected when they implement
         * ErrorReportingAware.
         */
        @Override
        public JsonDeserializer<?> deserializerInstance(
                DeserializationConfig config,
                Annotated annotated,
                Class<?> deserClass) {
            return (JsonDeserializer<?>) createInstanceWithErrorReporter(config,
                    deserClass);
        }

        @Override
        public KeyDeserializer keyDeserializerInstance(
                DeserializationConfig config,
                Annotated annotated,
                Class<?> keyDeserClass) {
            // Null here and in the methods below lets Jackson instantiate key deserializers,
            // serializers, type resolvers and type id resolvers itself, without any error
            // reporter.
            return null;
        }

        @Override
        public JsonSerializer<?> serializerInstance(SerializationConfig config,
                Annotated annotated,
                Class<?> serClass) {
            return null;
        }

        @Override
        public TypeResolverBuilder<?> typeResolverBuilderInstance(
                MapperConfig<?> config, Annotated annotated, Class<?> builderClass) {
            return null;
        }

        @Override
        public TypeIdResolver typeIdResolverInstance(MapperConfig<?> config,
                Annotated annotated,
                Class<?> resolverClass) {
            return null;
        }

        @Override
        public Converter<?, ?> converterInstance(MapperConfig<?> config, Annotated annotated,
                Class<?> implClass) {
            return (Converter<?, ?>) createInstanceWithErrorReporter(config, implClass);
        }

        private <T> T createInstanceWithErrorReporter(MapperConfig<?> config,
                Class<?> implClass) {
            // The reporter is read from a config attribute under this key; when the attribute is
            // absent, the cast yields null and instances are created without a reporter.
            ErrorReportingAware.ErrorReporter errorReporter =
                    (ErrorReportingAware.ErrorReporter) config.getAttributes()
                            .getAttribute("deserialization error reporter");


            try {
                // Creates the handler through its accessible no-argument constructor, so every
                // annotated deserializer or converter class needs one.
                T o = (T) implClass.newInstance();

                // A reporter is set only when the instance accepts one and the config supplies
                // one.
                if (o instanceof ErrorReportingAware && errorReporter != null) {
                    ((ErrorReportingAware)o).setErrorReporter(errorReporter);
                }

                return o;
            } catch (InstantiationException | IllegalAccessException e) {
                // Wrapped as an unchecked exception because the overridden Jackson methods cannot
                // throw these checked exceptions.
                throw new UndeclaredThrowableException(e);
            }
        }

    }

}
