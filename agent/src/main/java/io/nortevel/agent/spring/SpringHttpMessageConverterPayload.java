package io.nortevel.agent.spring;

import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.List;
import java.util.Map;

/**
 * Tells whether a Spring HttpMessageConverter is reading a request body on the current thread, so
 * that XML parsed there counts as request input (XXE callbacks).
 */
public final class SpringHttpMessageConverterPayload implements ExecutablePayload {
    /**
     * Depth of the read calls in progress on each thread: converters may delegate to others.
     */
    private static final ThreadLocal<int[]> DEPTH = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private final Framework framework;

    private SpringHttpMessageConverterPayload(Framework framework) {
        this.framework = framework;
    }

    /**
     * Hooks read(...) of every HttpMessageConverter (GenericHttpMessageConverter extends it).
     */
    public static List<HookSpec> createHookSpecs(Framework framework) {
        return ImmutableList.of(new HookSpec(
                "org.springframework.http.converter.HttpMessageConverter", "read",
                new SpringHttpMessageConverterPayload(framework)));
    }

    public static boolean isConverterExecuting() {
        return DEPTH.get()[0] > 0;
    }

    /**
     * Counts only reads made while a request is being served: a converter reading the answer of
     * an outgoing call outside a request is no request input. The current request is the same at
     * enter and at exit, so both are counted or neither.
     */
    @Override
    public Map<String, Object> apply(CallContext input) {
        if (framework.getCurrentReqContext() == null) {
            return NO_ACTION;
        }
        int[] depth = DEPTH.get();
        if (input.isEnter()) {
            depth[0]++;
        } else if (depth[0] > 0) {
            depth[0]--;
        }
        return NO_ACTION;
    }
}
