/*
 * Before a ProcessBuilder call runs, checks the builder's environment variable values against the
 * rule's matching patterns. On the first match, it records an attack and returns a raise action.
 * Pattern lookups are memoized per value in a bounded LoadingCache whose loader needs the current
 * performance service and request context. doPre passes these to the loader through thread-locals
 * before any lookup, so a cache miss computes with the calling thread's request.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ShellEnvironmentCallback extends MatcherCallback {

    /**
     * Stored for values with no matching pattern, because a LoadingCache loader may not return
     * null; doPre tests for it by comparing with the empty literal.
     */
    protected static final String NO_PATTERN = "";
    private final PatternCacheLoader cacheLoader = new PatternCacheLoader();
    private final LoadingCache<String, String> cache;

    public ShellEnvironmentCallback(Rule rule, Map<String, Object> ignored) {
        super(rule, false);
        // Sized to the process environment plus 100 entries, so the inherited variables fit along
        // with some extra values; beyond that, entries are evicted.
        cache = CacheBuilder.newBuilder()
                .maximumSize(System.getenv().size() + 100)
                .build(cacheLoader);
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(
            RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        // Only instance calls on a ProcessBuilder are checked; anything else passes through
        // unchanged.
        if (callCtx.getThis() == null
                || !UntypedReference.isInstanceOf(
                callCtx.getThis(),
                "java.lang.ProcessBuilder")) {
            return NO_ACTION;
        }
        // Must come before checkValue, since a cache miss on this thread reads these
        // thread-locals; values left from an earlier request are overwritten here.
        cacheLoader.set(executionCtx.getPerformanceService(), executionCtx.getRequestContext());

        ProcessBuilder thiz = (ProcessBuilder) callCtx.getThis();
        // ProcessBuilder.environment() returns the builder's live map, which starts as a copy of
        // the process environment.
        Map<String, String> environment = thiz.environment();

        for (Map.Entry<String, String> entry : environment.entrySet()) {
            String name = entry.getKey();
            String val = entry.getValue();

            // Results are keyed by value only, so a cache hit returns the pattern computed under
            // whichever request first loaded that value.
            String pattern = checkValue(val);
            if ("".equals(pattern)) {
                continue;
            }

            logger.info("Environment variable %s with value '%s' matches pattern '%s'",
                    name, val, pattern);

            @SuppressWarnings("redundant")
            ImmutableMap<String,String> info = ImmutableMap.of(
                    "found", pattern,
                    "variable_name", name,
                    "variable_value", val
            );
            recordAttack(executionCtx, info);

            // Stops at the first matching variable; later variables are neither checked nor
            // recorded.
            return action("raise");
        }

        return NO_ACTION;
    }

    protected String checkValue(String val) {
        try {
            return cache.get(val);
        } catch (ExecutionException e) {
            // load declares no checked exceptions, so its runtime failures surface as Guava's
            // UncheckedExecutionException rather than through this branch.
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * An inner class, so load can call the enclosing callback's getMatchingPattern.
     */
    private final class PatternCacheLoader extends CacheLoader<String, String> {
        private final ThreadLocal<PerformanceService> performanceService =
                new ThreadLocal<PerformanceService>();
        private final ThreadLocal<HttpReqContext> reqCtx = new ThreadLocal<HttpReqContext>();

        void set(PerformanceService performanceService, HttpReqContext reqCtx) {
            this.performanceService.set(performanceService);
            this.reqCtx.set(reqCtx);
        }

        @Override
        public String load(String key) {
            // Reads what set stored on this thread; both are null if set was never called on it.
            String pattern = getMatchingPattern(key, performanceService.get(), reqCtx.get());
            return pattern == null ? NO_PATTERN : pattern;
        }
    }
}
