/*
 * Inspects each non-null String returned by an instrumented call for request parameter values that
 * the rule's regex patterns flagged. When any of those values appear, it records an attack, and if
 * the rule blocks, it overrides the return value with them HTML-escaped. SuspiciousParameters
 * computes the suspicious values once per request and then narrows them to those contained in the
 * returned string, dropping any that sit inside a longer kept value. The debug parameter only adds
 * a marker prefix to the overridden value.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ReturnedReflectedXSSCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    private final boolean debug;
    private final RegexpPatterns regexpPatterns;
    private final SuspiciousParameters suspiciousParameters;

    public ReturnedReflectedXSSCallback(Rule rule, Map<String, Object> parameters) {
        super(rule);
        regexpPatterns = new RegexpPatterns(rule);
        // Only a Boolean TRUE enables debug; a missing key or the string "true" leaves it off.
        this.debug = Boolean.TRUE.equals(parameters.get("debug"));
        suspiciousParameters =  new SuspiciousParameters(
                    new SuspiciousParameters.SuspiciousParametersCache(),
                    new SuspiciousParameters.RegexpSuspiciousParamCalculator(regexpPatterns)
            );
    }

    @Override
    protected boolean shouldPostRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
        Object subject = callCtx.getReturnValue();

        if (subject == null) {
            return NO_ACTION;
        }

        // Return values are always escaped on this path; calling doForSubject with escape false
        // keeps the string unchanged when the rule blocks.
        return doForSubject(executionCtx, subject, true);
    }


    protected Map<String, Object> doForSubject(
            RuleExecutionContext executionCtx, Object subject, boolean escape) {
        if (! (subject instanceof String)) {
            return NO_ACTION;
        }

        String strSubject = (String) subject;

        // The suspicious set is cached per request context, so several returns within one request
        // reuse it; only values occurring in this string are kept.
        Set<String> suspiciousParamsInSubject = suspiciousParameters
                .getSuspiciousParamValues(executionCtx)
                .subsetOfParamsIncludedIn(strSubject);


        if (suspiciousParamsInSubject.isEmpty()) {
            return NO_ACTION;
        }

        Map<String, ?> attackData = createAttackData(
                suspiciousParamsInSubject, strSubject);

        recordAttack(executionCtx, attackData);

        // The attack is recorded whether or not the rule blocks; only blocking rules alter the
        // return value.
        if (!rule.block) {
            return NO_ACTION;
        }

        String newReturnValue;
        if (escape) {
            // Example: a returned "hi <script>" with suspicious value "<script>" is overridden as
            // "hi &lt;script&gt;".
            newReturnValue = SuspiciousParameters
                    .escapeContainedSuspiciousParams(
                            suspiciousParamsInSubject,
                            strSubject,
                            SuspiciousParameters.HtmlEscaperFunction.INSTANCE);
        } else {
            newReturnValue = strSubject;
        }

        if (debug) {
            newReturnValue = "(escaped by Nortevel) " + newReturnValue;
        }

        logger.debug("Modifying return value. Returning string '%s'",
                newReturnValue);
        return overrideAction(newReturnValue);
    }

    private Map<String, ?> createAttackData(
            Set<String> relevantSuspiciousParams, String subject) {
        // The set is non-empty here, and its members were filtered by these same patterns, so
        // get() finds one. The reported pattern comes from whichever member the iterator yields
        // first.
        Pattern matchingPattern = regexpPatterns.findMatchingPattern(
                relevantSuspiciousParams.iterator().next()).get();
        return ImmutableMap.of(
                "found", matchingPattern.toString(),
                "payload", subject
        );
    }

}
