/*
 * Runtime-retained marker for advice parameters that receive the hook key.
 */
package io.nortevel.agent.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NortevelHookKey {

}
