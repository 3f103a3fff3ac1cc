/*
 * Method annotation kept at runtime for reflection, holding a target class name and a method
 * string.
 */
package io.nortevel.ecosystem.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface HookPost {
    String clazz();

    String method();
}
