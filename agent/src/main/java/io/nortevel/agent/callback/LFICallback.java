/*
 * Raises when a file-opening call receives a path that request parameters appear to have supplied,
 * either as an exact absolute path or as a suffix holding a ".." step. The constructor reads which
 * argument holds the path from the rule's first value, a 1-based ordinal. Suspicious values are
 * taken from request parameters by a calculator that keeps only those long enough and containing a
 * slash, backslash or NUL, and they are cached per request. doPre compares every such value with
 * the path and, on a hit, records the attack and returns a "raise" action.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LFICallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    /**
     * Static, so every instance of this class shares it; it is separate from other callbacks'
     * caches.
     */
    private static final SuspiciousParameters.SuspiciousParametersCache SUSPICIOUS_PARAMETERS_CACHE =
            new SuspiciousParameters.SuspiciousParametersCache();

    private static final SuspiciousParameters.SuspiciousParametersCalculator SUSPICIOUS_PARAMETERS_CALCULATOR =
            new LFISuspiciousParametersCalculator();

    /**
     * Splits on the platform separator and drops empty pieces, so "../" gives [".."] and "a//b"
     * gives ["a", "b"].
     */
    private static final Splitter PATH_SPLITTER = Splitter.on(File.separatorChar)
            .omitEmptyStrings();

    private final SuspiciousParameters suspiciousParameters;
    private final int argumentOrdinal;

    public LFICallback(Rule rule, Map<String, Object> params) {
        super(rule);

        List<?> values = extractNonEmptyValuesList(rule);
        // The rule must give a number as its first value; it selects which call argument is the
        // path.
        Object ordinal = values.get(0);
        if (!(ordinal instanceof Number)) {
            throw new BadCallbackDefinition("rule data > values > element #1 is not a number");
        }
        this.argumentOrdinal = ((Number) ordinal).intValue();
        // Zero and negatives are rejected so that the zero-based index ordinal - 1 is never
        // negative.
        if (argumentOrdinal <= 0) {
            throw new BadCallbackDefinition("argument_ordinal starts at 1, but given " + argumentOrdinal);
        }

        this.suspiciousParameters = new SuspiciousParameters(
                SUSPICIOUS_PARAMETERS_CACHE,
                SUSPICIOUS_PARAMETERS_CALCULATOR
        );
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        SuspiciousParameters.SuspiciousParametersSet suspiciousParamValues =
                suspiciousParameters.getSuspiciousParamValues(executionCtx);
        if (suspiciousParamValues.isEmpty()) {
            return NO_ACTION;
        }

        String filePath = fetchStringArgument(callCtx);
        if (filePath == null) {
            // can't do anything with no File
            return NO_ACTION;
        }

        // The first matching value wins; later values are not checked once an attack is reported.
        for (String paramValue : suspiciousParamValues) {
            // if a directly opened file is in a param, alert
            if (paramValue.startsWith("/") && paramValue.equals(filePath)) {
                // absolute path: equality is enough
                return reportAttack(executionCtx, filePath, filePath);
            }
            // For example, the path "/srv/app/../../etc/passwd" ends with the parameter
            // "../../etc/passwd", which splits into four parts including "..", so it is reported.
            if (filePath.endsWith(paramValue)) {
                // could be a directory traversal attack
                List<String> parts = PATH_SPLITTER.splitToList(paramValue);
                // A single part, such as ".." alone, is never reported, and neither is a suffix
                // without a ".." step.
                if (parts.contains("..") && parts.size() > 1) {
                    // reject if contains ".." and is not directly the file
                    return reportAttack(executionCtx, filePath, paramValue);
                }
            }
        }
        return NO_ACTION;
    }

    /**
     * The path and the parameter value go into the report; the returned "raise" action is what
     * doPre returns.
     */
    private Map<String, Object> reportAttack(RuleExecutionContext executionCtx, String found, String what) {
        ImmutableMap<String, Object> attackInfo = ImmutableMap.<String, Object>of("what", what,
                "found", found);
        recordAttack(executionCtx, attackInfo);
        return action("raise");
    }

    private String fetchStringArgument(CallContext.Enter callCtx) {
        // A rule that points past the call's arguments only logs and skips the check.
        if (argumentOrdinal > callCtx.getArguments().length) {
            logger.debug("Looking for argument #%d, but there are only %d",
                    argumentOrdinal,
                    callCtx.getArguments().length
            );
            return null;
        }
        Object arg = callCtx.argumentAt(argumentOrdinal - 1);
        // A FileDescriptor carries no path to compare, so it is skipped like null.
        if (arg == null || arg instanceof FileDescriptor) {
            return null;
        }

        return arg.toString();
    }

    private static final class LFISuspiciousParametersCalculator
            implements SuspiciousParameters.SuspiciousParametersCalculator {

        /**
         * Values shorter than 6 characters are never treated as suspicious.
         */
        private static final int MIN_SIZE = 6;
        /**
         * Matches a forward slash, a backslash or a NUL character anywhere in the value.
         */
        private static final Pattern REGEX = Pattern.compile("[/\\\\\0]");

        @Override
        public Iterable<String> apply(final UntypedHttpServletRequest req) {
            Iterable<String> flattenedParams = RequestUtils.getFlattenedParameterValues(req);
            return Iterables.filter(flattenedParams,
                    new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // anything longer than 6 could be suspicious, but we target absolute paths
                            // or directory traversal
                            return input != null && input.length() >= MIN_SIZE
                                    && REGEX.matcher(input).find();
                        }
                    }
            );
        }
    }
}
