/*
 * Marks a handler parameter that receives the thrown exception on exit; inside this package it
 * shadows java.lang.Exception.
 */
package io.nortevel.ecosystem.instrumentation.invoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Exception {
}
