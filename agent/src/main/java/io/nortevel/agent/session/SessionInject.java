package io.nortevel.agent.session;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is injected with the member of {@link SessionContext} of the same
 * name, or, when {@link #inside()} is set, the field's object is injected itself.
 * This does not perform cycle detection.
 */
@JacksonAnnotationsInside
@JsonIgnore
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SessionInject {
    /**
     * Whether field object should be injected rather than the field with the 
     * same name.
     *
     */
    boolean inside() default false;
}
