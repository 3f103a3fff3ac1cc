/*
 * Marks a handler parameter that ParametrizedInvoker fills with the intercepted call's whole
 * argument array.
 */
package io.nortevel.ecosystem.instrumentation.invoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Arguments {
}
