/*
 * A hook payload maps a call context to a result map; NO_ACTION is the shared empty, immutable
 * result.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Function;

import java.util.Collections;
import java.util.Map;

public interface ExecutablePayload extends Function<CallContext, Map<String, Object>> {
    Map<String, Object> NO_ACTION = Collections.emptyMap();
}
