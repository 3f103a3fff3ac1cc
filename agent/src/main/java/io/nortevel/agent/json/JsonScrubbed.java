package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JacksonAnnotation;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method whose value is serialized through a
 * {@link ScrubbingSerializer}.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonScrubbed {

    /** The serializer to use; defaults to Jackson's built-in serializer. */
    public Class<? extends JsonSerializer<?>> serializer() default JsonSerializer.None.class;

    // Passed to ScrubbingSerializer as its first flag by JacksonIntrospector.
    public boolean safeKeys() default false;

    // Passed to ScrubbingSerializer as its second flag by JacksonIntrospector.
    public boolean saveOriginalValues() default false;
}
