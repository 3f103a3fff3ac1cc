/*
 * Exercises the callback dispatcher that inlined advice calls. setUp installs global state: an
 * Instrumentation proxy that answers null to every call, an InstrumentationService that hands out
 * the shared spec set only for KEY, a reporter that collects throwables, and the
 * ExecutablePayloadCallbackDispatcher as the global instance. tearDown clears these static fields
 * so that no state carries into the next test. Each test adds HookSpecs whose payloads record
 * their name and arguments in ran, then drives invokeBefore through before().
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dispatcher that the inlined advice calls: re-entry guard, pause/resume with excludes, and
 * what becomes of payload exceptions.
 */
class AbstractReentrantCallbackDispatcherTest {
    /**
     * KEY is the type and method name joined by a space. The service returns specs only for this
     * exact string.
     */
    private static final String KEY = "a.B m";

    private final List<String> ran = new ArrayList<>();
    private final List<Throwable> reported = new ArrayList<>();
    /**
     * The tests rely on specs running in ascending order number. A spec added later with a lower
     * number runs before the ones already in the set.
     */
    private final SortedSet<HookSpec> specs = new TreeSet<>();
    private final ExecutablePayloadCallbackDispatcher dispatcher = new ExecutablePayloadCallbackDispatcher();

    @BeforeEach
    void setUp() {
        // A proxy that returns null is enough here only as long as nothing calls an
        // Instrumentation method with a primitive return type, since unboxing null would throw
        // NullPointerException.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Instrumentation.class}, (p, m, a) -> null);
        InstrumentationServiceHolder.INSTANCE = new InstrumentationService(instrumentation, null, Collections.<String>emptyList()) {
            @Override
            public SortedSet<HookSpec> getHookSpecsForMethod(String typeAndMethod) {
                // Any other key gets a fresh empty set, so no hooks run for it.
                return KEY.equals(typeAndMethod) ? specs : new TreeSet<HookSpec>();
            }
        };
        AbstractReentrantCallbackDispatcher.setGlobalExceptionReporter(new GlobalExceptionReporter(null, JvmTime.get(), null) {
            @Override
            public Future<Boolean> report(Throwable t) {
                reported.add(t);
                return null;
            }
        });
        AbstractCallbackDispatcher.INSTANCE = dispatcher;
    }

    @AfterEach
    void tearDown() {
        AbstractCallbackDispatcher.INSTANCE = null;
        InstrumentationServiceHolder.INSTANCE = null;
        AbstractReentrantCallbackDispatcher.setGlobalExceptionReporter(null);
    }

    /**
     * The payload records its name followed by its arguments, throws toThrow if one is given, and
     * otherwise returns answer, which may be null.
     */
    private HookSpec spec(int order, final String name, final RuntimeException toThrow, final Map<String, Object> answer) {
        HookSpec spec = new HookSpec("a.B", "m", new ExecutablePayload() {
            @Override
            public Map<String, Object> apply(CallContext ctx) {
                // Arrays.asList prints as "[old]", which gives entries such as "first[old]".
                ran.add(name + Arrays.asList(ctx.getArguments()));
                if (toThrow != null) {
                    throw toThrow;
                }
                return answer;
            }
        }, order);
        specs.add(spec);
        return spec;
    }

    private Map<String, Object> before(Object... args) {
        return AbstractCallbackDispatcher.INSTANCE.invokeBefore(null, KEY, "a.B m", args);
    }

    @Test
    void hookedCallsMadeByAPayloadAreNotDispatched() {
        specs.add(new HookSpec("a.B", "m", new ExecutablePayload() {
            @Override
            public Map<String, Object> apply(CallContext ctx) {
                ran.add("outer");
                // The nested invokeBefore made from inside the payload returns an empty map, and
                // invokeAfter returns null. Each outer call therefore runs the payload once, so
                // ran ends with exactly two "outer" entries.
                Map<String, Object> inner = before("inner");
                assertTrue(inner.isEmpty());
                assertEquals(null, AbstractCallbackDispatcher.INSTANCE.invokeAfter(null, KEY, "a.B m", new Object[0], null, null));
                return NO_ACTION;
            }
        }));

        assertTrue(before().isEmpty());
        assertTrue(before().isEmpty());
        assertEquals(Arrays.asList("outer", "outer"), ran);
    }

    @Test
    void pausedThreadRunsOnlyExcludedSpecs() {
        spec(1, "plain", null, null);
        AbstractReentrantCallbackDispatcher.addPauseExclude(spec(2, "excluded", null, null));

        // Pauses nest as a count. With two pauses only the excluded spec runs. After one resume it
        // is still paused, so again only the excluded spec runs. After the second resume both
        // specs run, "plain" (order 1) before "excluded" (order 2).
        AbstractCallbackDispatcher.instancePauseDispatcher();
        AbstractCallbackDispatcher.instancePauseDispatcher();
        before();
        AbstractCallbackDispatcher.instanceResumeDispatcher();
        before();
        AbstractCallbackDispatcher.instanceResumeDispatcher();
        before();

        assertEquals(Arrays.asList("excluded[]", "excluded[]", "plain[]", "excluded[]"), ran);
    }

    @Test
    void modifiedArgumentsReachLaterPayloadsAndARaiseStopsTheRest() {
        Map<String, Object> modifyArgs = new HashMap<>();
        modifyArgs.put("status", "modify_args");
        modifyArgs.put("args", Collections.singletonList("new"));
        // "first" returns modify_args with ["new"], so "second" sees [new]. "second" then returns
        // raise, which stops "third" from running. invokeBefore returns that same raise map.
        spec(1, "first", null, modifyArgs);
        Map<String, Object> raise = Collections.<String, Object>singletonMap("status", "raise");
        spec(2, "second", null, raise);
        spec(3, "third", null, null);

        assertSame(raise, before("old"));
        assertEquals(Arrays.asList("first[old]", "second[new]"), ran);
    }

    @Test
    void blockingExceptionGoesThroughOthersAreReported() {
        IllegalStateException failure = new IllegalStateException("payload bug");
        spec(1, "failing", failure, null);
        spec(2, "next", null, null);

        // The failing payload's exception is reported, "next" still runs, and the result is an
        // empty map.
        Map<String, Object> res = before();
        assertTrue(res.isEmpty());
        assertEquals(Arrays.asList("failing[]", "next[]"), ran);
        assertEquals(Collections.singletonList(failure), reported);

        // The spec with order 0 runs before "failing" and throws BlockedByNortevelAdviceException,
        // which comes out of invokeBefore without being reported. "failing" never runs, so the
        // report count stays at 1.
        spec(0, "blocking", new BlockedByNortevelAdviceException(null, null), null);
        assertThrows(BlockedByNortevelAdviceException.class, this::before);
        assertEquals(1, reported.size());
    }
}
