/*
 * Tests rule conditions and binding accessor expressions. ctx wraps a CallContext.Enter for "a.B
 * m" with the given this and arguments, together with the test class loader and the rule's data.
 * Conditions from a parsed rule, and expressions parsed by BindingAccessorParser, are both
 * resolved against that context. The tests show how operators treat mixed types, which failures
 * throw, which give false, and how the flattening transforms and limits behave.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorLimits;
import io.nortevel.agent.callback.ba.BindingAccessorParser;
import io.nortevel.agent.callback.ba.BindingAccessorParsingException;
import io.nortevel.agent.callback.ba.BindingAccessorResolutionException;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.TestRules;
import io.nortevel.ecosystem.instrumentation.CallContext;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rule conditions and the binding accessor expressions they and the JS callbacks are given.
 */
class ConditionsAndBindingAccessorsTest {

    private static BindingAccessorContext ctx(Rule rule, Object thiz, Object... args) {
        return new BindingAccessorContext(new CallContext.Enter(thiz, "a.B m", args),
                ConditionsAndBindingAccessorsTest.class.getClassLoader(), rule.getData(), null);
    }

    private static Object resolve(String expression, BindingAccessorContext ctx) throws Exception {
        return BindingAccessorParser.parse(expression).resolve(ctx);
    }

    @Test
    void conditionsOfARuleDecideWhetherEachHookRuns() {
        Rule rule = TestRules.parse("{`name`: `c`, `data`: {`values`: [`a`, `b`]}, `conditions`: {"
                + "`pre`: {`%and`: [{`%equal`: [`#.args[0]`, `'abc'`]}, {`%gte`: [`#.args[1]`, 3]},"
                + "                 {`%include`: [`#.data['values']`, `#.args[2]`]}]},"
                + "`post`: {`%or`: [{`%not_equal`: [`#.args[0]`, 5]}, {`%lt`: [`#.args[1]`, 3]}]},"
                + "`failing`: {`%no_such_function`: []}}}");
        Condition pre = rule.conditions.get("pre");
        Condition post = rule.conditions.get("post");

        // Trace: "abc" equals 'abc', 3 is at least 3, and "b" is in data.values, so every branch
        // of %and holds.
        assertTrue(pre.resolveBoolean(ctx(rule, null, "abc", 3, "b"), null));
        // "2" gives false here, while "many" throws below. The test thus expects a numeric string
        // to be compared as the number 2, which is less than 3.
        assertFalse(pre.resolveBoolean(ctx(rule, null, "abc", "2", "b"), null));
        // "c" is not among the data values.
        assertFalse(pre.resolveBoolean(ctx(rule, null, "abc", 3, "c"), null));
        // 5 equals '5' through its text, so only the second branch holds
        assertTrue(post.resolveBoolean(ctx(rule, null, 5, 2), null));
        // 5 against 5 fails %not_equal, and 3 is not less than 3, so %or is false.
        assertFalse(post.resolveBoolean(ctx(rule, null, 5, 3), null));
        // The test expects a condition with an unknown function to resolve to true rather than
        // throw.
        assertTrue(rule.conditions.get("failing").resolveBoolean(ctx(rule, null), null));
        // "many" cannot be compared with 3, so resolution throws ConditionResolutionException.
        assertThrows(ConditionResolutionException.class,
                () -> pre.resolveBoolean(ctx(rule, null, "abc", "many", "b"), null));
    }

    @Test
    void includeConditionsFindParametersInValuesAndKeys() throws Exception {
        Rule rule = TestRules.parse("{`name`: `h`, `conditions`: {"
                + "`pre`: {`%hash_val_include`: [`#.args[0]`, `#.args[1]`, 3]},"
                + "`post`: {`%hash_key_include`: [`#.args[0]`, `#.args[1]`, 2]}}}");
        String query = "select * from t where a='' or 1=1 --'";
        Map<String, Object> params = ImmutableMap.<String, Object>of(
                "q", ImmutableList.of("' or 1=1 --"), "x", "ab", "y", "zzzz");
        SimplifiedBindingAccessorsStore store = new SimplifiedBindingAccessorsStore();

        // The parameter value "' or 1=1 --", found inside a list, occurs in the query. It is
        // recorded in the store under the expression #.args[1] as cond_matched_values.
        assertTrue(rule.conditions.get("pre").resolveBoolean(ctx(rule, null, query, params), store));
        assertEquals(ImmutableMap.of("cond_matched_values", ImmutableSet.of("' or 1=1 --")),
                store.get(BindingAccessorParser.parse("#.args[1]")).get());
        // "select 1" contains no parameter value, so the condition is false.
        assertFalse(rule.conditions.get("pre").resolveBoolean(ctx(rule, null, "select 1", params), null));

        Map<String, Object> nested = ImmutableMap.<String, Object>of("outer", ImmutableMap.of("name", 1));
        // "name" appears as a key nested inside "outer", so the key search reaches inner maps. A
        // list holding only "id" finds nothing.
        assertTrue(rule.conditions.get("post").resolveBoolean(ctx(rule, null, ImmutableList.of("id", "name"), nested), null));
        assertFalse(rule.conditions.get("post").resolveBoolean(ctx(rule, null, ImmutableList.of("id"), nested), null));
    }

    /** An object with a bean property, a public field and a method. */
    public static class Holder {
        public final String field = "f";

        public String getName() {
            return "n";
        }

        public String hello() {
            return "h";
        }
    }

    @Test
    void bindingAccessorExpressionsResolveAgainstTheCall() throws Exception {
        Rule rule = TestRules.parse("{`name`: `b`, `data`: {`values`: [`v0`, `v1`]}}");
        Map<String, Object> map = ImmutableMap.<String, Object>of("k", ImmutableList.of("x", "y"), "n", ImmutableMap.of("deep", "z"));
        BindingAccessorContext ctx = ctx(rule, new Holder(), map, new int[]{7, 8});

        // Map and list indexes chain: the key 'k' gives ["x","y"], and index 1 of that gives "y".
        assertEquals("y", resolve("#.args[0]['k'][1]", ctx));
        assertEquals(8, resolve("#.args[1][1]", ctx));
        // An index past the end of the array gives null rather than an exception.
        assertNull(resolve("#.args[1][2]", ctx));
        assertEquals("v1", resolve("#.data['values'][1]", ctx));
        // "@name" goes through the getName getter, "@field" reads the public field, and a bare
        // name calls the method.
        assertEquals("n", resolve("#.inst.@name", ctx));
        assertEquals("f", resolve("#.inst.@field", ctx));
        assertEquals("h", resolve("#.inst.hello", ctx));
        // "::" reads a static field of a class looked up by name.
        assertEquals(Integer.MAX_VALUE, resolve("java.lang.Integer::MAX_VALUE", ctx));
        // In the expression, a backslash escapes the quote inside a single-quoted string.
        assertEquals("it's", resolve("'it\\'s'", ctx));
        assertEquals(42, resolve("42", ctx));
        // flat_values collects the leaf values of nested maps, lists and arrays into a set: x and
        // y from the list, z from the inner map, and 7 and 8 from the array. Map keys are not
        // included.
        assertEquals(ImmutableSet.of("x", "y", "z", 7, 8), resolve("#.args | flat_values", ctx));
        // flat_keys collects map keys at every depth: k, n and deep.
        assertEquals(ImmutableSet.of("k", "n", "deep"), resolve("#.args[0] | flat_keys", ctx));
        BindingAccessorContext limited = new BindingAccessorContext(ctx.callContext, ctx.appClassLoader,
                ctx.ruleData, null, new BindingAccessorLimits(2, 10));
        // With the first limit set to 2, flat_values stops after 2 of its 5 values.
        assertEquals(2, ((Collection<?>) resolve("#.args | flat_values", limited)).size());

        // "noSuchMethod" parses but fails when it is resolved against Holder.
        assertThrows(BindingAccessorResolutionException.class, () -> resolve("#.inst.noSuchMethod", ctx));
        // Each of these fails at parse time: an unknown root, an unknown transform, an unclosed
        // bracket, a trailing dot and a stray token. The failing expression is passed as the
        // assertion message.
        for (String bad : new String[]{"#.nope", "#.args | nosuch", "#.args[0", "#.args.", "#.args 1"}) {
            assertThrows(BindingAccessorParsingException.class, () -> BindingAccessorParser.parse(bad), bad);
        }
    }
}
