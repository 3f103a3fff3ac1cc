/*
 * Tests signature checks on server rules. validSubset keeps only the rules whose signature
 * verifies and passes each dropped rule to the callback, which here records the rule's name.
 * normalizedValue builds the text that gets signed from the chosen keys of a rule.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Server rules are kept only with a valid signature; the signed text is the canonical JSON of the
 * signed keys.
 */
class RuleSignatureTest {

    private static final String HOOK = "`hookpoint`: {`klass`: `a.B`, `method`: `m`, `callback_class`: `UnknownCallback`}";
    /**
     * ALL_KEYS names every key that the tests treat as needing a signature.
     */
    private static final String ALL_KEYS = "[`hookpoint`, `name`, `callbacks`, `conditions`]";

    @Test
    void validSubsetDropsAndReportsEachRuleWithoutAValidSignature() {
        // The five rules each fail differently: no signature, signature version v0_1 rather than
        // v0_9, only name signed, a value that is not a valid signature encoding, and a
        // well-formed signature that does not verify.
        List<Rule> rules = TestRules.parseList("["
                + "{`name`: `unsigned`, " + HOOK + "},"
                + "{`name`: `other_version`, " + HOOK + ", `signature`: {`v0_1`: {`keys`: " + ALL_KEYS + ", `value`: `AAAA`}}},"
                + "{`name`: `few_keys`, " + HOOK + ", `signature`: {`v0_9`: {`keys`: [`name`], `value`: `AAAA`}}},"
                + "{`name`: `bad_der`, " + HOOK + ", `signature`: {`v0_9`: {`keys`: " + ALL_KEYS + ", `value`: `AAAA`}}},"
                // a well-formed ECDSA signature (r = s = 1) that does not verify
                + "{`name`: `mismatch`, " + HOOK + ", `signature`: {`v0_9`: {`keys`: " + ALL_KEYS + ", `value`: `MAYCAQECAQE=`}}}"
                + "]", null);
        List<String> reported = new ArrayList<>();

        // Every rule is dropped and reported, in input order. The empty result still keeps the
        // pack id.
        RuleSet valid = new RuleSet("pack", rules).validSubset(e -> {
            reported.add(e.getRule().name);
            return null;
        });

        assertTrue(valid.isEmpty());
        assertEquals("pack", valid.getPackId());
        assertEquals(Arrays.asList("unsigned", "other_version", "few_keys", "bad_der", "mismatch"), reported);
    }

    @Test
    void normalizedValueIsTheSortedJsonOfTheSignedKeysOnly() {
        // title and block lie outside the signed key set, so they must not appear in the
        // normalized text.
        Rule rule = TestRules.parse("{`name`: `x`, `title`: `not signed`, " + HOOK + ","
                + "`callbacks`: {`pre`: [`#.args[0]`, `code`]}, `block`: true}");

        // The signature bytes are empty because normalizedValue depends only on the key set and
        // the rule.
        String normalized = new RuleSignature(ImmutableSet.of("name", "hookpoint", "callbacks"), new byte[0])
                .normalizedValue(rule);

        // Keys are sorted at every depth and there is no whitespace. title is left out.
        assertEquals(TestRules.json("{`callbacks`:{`pre`:[`#.args[0]`,`code`]},"
                + "`hookpoint`:{`callback_class`:`UnknownCallback`,`klass`:`a.B`,`method`:`m`},`name`:`x`}"), normalized);
        // booleans are no part of what can be signed
        assertThrows(RuleSignatureVerificationException.class,
                () -> new RuleSignature(ImmutableSet.of("block"), new byte[0]).normalizedValue(rule));
    }
}
