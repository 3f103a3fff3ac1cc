/*
 * Screens the text argument of an instrumented call for request parameter values that the rule's
 * regular expressions flag, records an attack when any of them appears in it, and, if the rule
 * blocks, replaces the argument with those values HTML-escaped. shouldPreRun joins a hook group
 * through a MultiHookpointHookSynchronizer and lets the pre hook run only when the group was not
 * already running. shouldPostRun and shouldFailingRun only leave the group and never run a body.
 * doPre then goes from request to suspicious values, to the call's string, to the contained
 * values, to the report and optional rewrite.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.primitives.Primitives;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class JspXSSCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    /**
     * Static, so every instance of this callback shares one cache of per-request suspicious
     * values.
     */
    private static final SuspiciousParameters.SuspiciousParametersCache SUSPICIOUS_PARAMETERS_CACHE =
            new SuspiciousParameters.SuspiciousParametersCache();

    private final boolean debug;
    private final RegexpPatterns regexpPatterns;
    private final SuspiciousParameters suspiciousParameters;
    private final MultiHookpointHookSynchronizer sync;

    public JspXSSCallback(Rule rule, Map<String, Object> parameters) {
        super(rule);
        // Only a Boolean TRUE turns debug on; a string such as "true" leaves it off.
        this.debug = Boolean.TRUE.equals(parameters.get("debug"));
        this.regexpPatterns = new RegexpPatterns(rule);

        // The same patterns both pick the suspicious parameter values and later name the pattern
        // that matched one of them.
        this.suspiciousParameters = new SuspiciousParameters(SUSPICIOUS_PARAMETERS_CACHE,
                new SuspiciousParameters.RegexpSuspiciousParamCalculator(regexpPatterns));
        this.sync = new MultiHookpointHookSynchronizer(rule);
    }


    @Override
    protected boolean shouldPreRun() {
        boolean running = sync.isGroupRunning();
        // A suppressed call enters too, as its post or failing hook exits.
        sync.enter();
        // A call made while the group is already running, such as a nested call, is not inspected.
        return !running;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        // Without a request there are no parameters to compare against.
        if (executionCtx.getRequestContext() == null
                || executionCtx.getRequestContext().getRequest() == null) {
            return NO_ACTION;
        }

        SuspiciousParameters.SuspiciousParametersSet suspiciousParamValues =
                suspiciousParameters.getSuspiciousParamValues(executionCtx);
        if (suspiciousParamValues.isEmpty()) {
            return NO_ACTION;
        }

        final String strArgument = fetchStringArgument(callCtx);
        if (strArgument == null) {
            return NO_ACTION;
        }

        // For example, with suspicious values {"<script>", "x\"onload="} and the argument "hi
        // <script>", the result is {"<script>"}.
        Set<String> suspiciousParametersInArgument = suspiciousParamValues.subsetOfParamsIncludedIn(strArgument);
        if (suspiciousParametersInArgument.isEmpty()) {
            // no match
            return NO_ACTION;
        }

        // Only the first contained value, in the set's iteration order, decides the pattern
        // reported as "found"; all contained values are still escaped below.
        Optional<Pattern> pattern = regexpPatterns.findMatchingPattern(
                suspiciousParametersInArgument.iterator().next());
        recordAttack(executionCtx,
                ImmutableMap.<String, Object>of("found", pattern.get().toString(), "payload", strArgument));

        // When the rule does not block, the attack is only recorded and the call proceeds
        // unchanged.
        if (rule.block) {
            return changeArgsAction(callCtx, suspiciousParametersInArgument, strArgument);
        } else {
            return NO_ACTION;
        }
    }

    private Map<String, Object> changeArgsAction(CallContext.Enter callCtx, Set<String> suspiciousParamsInArgument,
                                                 String strArgument) {
        // escape all
        Object newArgument = SuspiciousParameters.escapeContainedSuspiciousParams(suspiciousParamsInArgument,
                strArgument,
                SuspiciousParameters.HtmlEscaperFunction.INSTANCE
        );
        // The prefix is added before the length is taken, so the length passed on covers it.
        if (debug) {
            newArgument = "(escaped by Nortevel) " + newArgument;
        }

        int size = ((String) newArgument).length();

        // The replacement keeps the kind of the original first argument: char[] stays char[],
        // anything else becomes a String.
        if (callCtx.argumentAt(0) instanceof char[]) {
            newArgument = ((String) newArgument).toCharArray();
        } // else it was a CharSequence, so target wants a String

        final List<Object> newArguments;
        // For the three-argument form the new text is passed with 0 and its full length, so the
        // whole escaped string replaces the original slice.
        if (callCtx.getArguments().length == 1) {
            newArguments = ImmutableList.of(newArgument);
        } else {
            // should be 3 args
            newArguments = ImmutableList.of(newArgument, 0, size);
        }

        return changeArgsAction(newArguments);
    }

    @Override
    protected boolean shouldPostRun() {
        sync.exit();
        return false;
    }

    @Override
    protected boolean shouldFailingRun() {
        sync.exit();
        return false;
    }

    private String fetchStringArgument(CallContext.Enter callCtx) {
        if (callCtx.getArguments().length == 1) {
            Object argument = callCtx.argumentAt(0);
            if (argument instanceof char[]) {
                return new String((char[]) argument);
            } else if (argument == null) {
                return null;
            } else if (Primitives.allWrapperTypes().contains(argument.getClass())) {
                return null;
            } else {
                return argument.toString();
            }
        } else if (callCtx.getArguments().length == 3
                && callCtx.argumentAt(1) instanceof Integer
                && callCtx.argumentAt(2) instanceof Integer) {
            // from==1; to==2
            Object argument = callCtx.argumentAt(0);
            if (argument instanceof char[]) {
                argument = new String((char[])argument);
            } else if (!(argument instanceof CharSequence)) {
                return null;
            }
            argument = argument.toString();
            // Two ints mean start and end for "append" and offset and length otherwise; for
            // "abcdef" with 1 and 3, append yields "bc" and insert yields "bcd".
            if (callCtx.getMethod().endsWith("append")) {
                return ((CharSequence) argument).subSequence((int) callCtx.argumentAt(1),
                        (int) callCtx.argumentAt(2)).toString();
            } else { // insert
                return ((CharSequence) argument).subSequence((int) callCtx.argumentAt(1),
                        (int) callCtx.argumentAt(1) + (int) callCtx.argumentAt(2)).toString();
            }
        } else {
            return null;
        }
    }

}
