/*
 * Finds request parameter values that match a rule's regex patterns, caches them per request, and
 * reports which of them appear in a given string, with a helper to escape those occurrences. A
 * calculator flattens the request's parameter values and keeps those matching any pattern. The
 * cache stores that result as an immutable set keyed weakly by the request context, so it is
 * computed once per request and released along with the context. The set's
 * subsetOfParamsIncludedIn keeps the values contained in a subject and drops any contained in a
 * longer kept value.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ForwardingSet;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.com.google.common.html.HtmlEscapers;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SuspiciousParameters {
    private final SuspiciousParametersCache suspiciousParametersCache;
    private final SuspiciousParametersCalculator calculateSuspiciousParameters;

    public SuspiciousParameters(
            SuspiciousParametersCache suspiciousParametersCache,
            SuspiciousParametersCalculator calculateSuspiciousParameters) {
        this.suspiciousParametersCache = suspiciousParametersCache;
        this.calculateSuspiciousParameters = calculateSuspiciousParameters;
    }



    /**
     * The first call for a request runs the calculator; later calls return the stored set.
     */
    public SuspiciousParametersSet getSuspiciousParamValues(RuleExecutionContext ctx) {
        return suspiciousParametersCache.retrieve(ctx, calculateSuspiciousParameters);
    }

    /**
     * Replaces every occurrence of each parameter with its escaped form, in one pass over the
     * subject; where several match at one position, the first in the set's iteration order wins.
     * Example: "<b>" in "x<b>y" gives "x&lt;b&gt;y".
     */
    public static String escapeContainedSuspiciousParams(
            Set<String> params, String subject,
            Function<String, String> escapeFunction) {
        // The capacity is only a starting size, since escaping usually lengthens the text.
        StringBuilder ret = new StringBuilder(subject.length());
        int i = 0;
        outer:
        while (i < subject.length()) {
            for (String p: params) {
                // Empty values are skipped because startsWith would match them at every position
                // without advancing i, repeating forever.
                if (!p.isEmpty() && subject.startsWith(p, i)) {
                    ret.append(escapeFunction.apply(p));
                    i += p.length();
                    continue outer;
                }
            }
            // No parameter starts at this position, so one character is copied and the scan moves
            // one step on.
            ret.append(subject.charAt(i));
            i++;
        }

        return ret.toString();
    }

    /**
     * Maps a request to the parameter values it considers suspicious.
     */
    public interface SuspiciousParametersCalculator extends
            Function<UntypedHttpServletRequest,
                    Iterable<String>> {}



    public static class RegexpSuspiciousParamCalculator
            implements SuspiciousParametersCalculator  {

        private final RegexpPatterns regexpPatterns;

        public RegexpSuspiciousParamCalculator(RegexpPatterns regexpPatterns) {
            this.regexpPatterns = regexpPatterns;
        }

        @Override
        public Iterable<String> apply(
                UntypedHttpServletRequest request) {
            // Iterables.filter is lazy; the patterns run only when SuspiciousParametersSet copies
            // the result.
            Iterable<String> flattenedParameterValues = RequestUtils
                    .getFlattenedParameterValues(request);

            return Iterables.filter(flattenedParameterValues, new Predicate<String>() {
                @Override
                public boolean apply(String paramValue) {
                    return regexpPatterns.findMatchingPattern(paramValue).isPresent();
                }
            });
        }
    }


    public static class SuspiciousParametersCache {


        /**
         * Weak keys let a finished request context be garbage collected; the inlined-expunction
         * variant clears stale entries during map calls instead of on a background thread.
         */
        WeakConcurrentMap<HttpReqContext, SuspiciousParametersSet>
                cache = new WeakConcurrentMap.WithInlinedExpunction<>();


        private SuspiciousParametersSet retrieve(
                RuleExecutionContext ctx,
                SuspiciousParametersCalculator calculateValue) {
            HttpReqContext requestContext = ctx.getRequestContext();
            // A missing entry is computed from the request and stored, so later lookups for the
            // same context skip pattern matching.
            SuspiciousParametersSet set = cache.get(requestContext);
            if (set == null) {
                set = new SuspiciousParametersSet(calculateValue.apply(requestContext.getRequest()));
                cache.put(requestContext, set);
            }
            return set;
        }

    }



    static class SuspiciousParametersSet extends ForwardingSet<String> {
        private final ImmutableSet<String> delegate;

        SuspiciousParametersSet(Iterable<String> items) {
            // Copying eagerly forces the lazy filter once and fixes the values for the rest of the
            // request; duplicate values collapse into one.
            this.delegate = ImmutableSet.copyOf(items);
        }

        @Override
        protected Set<String> delegate() {
            return delegate;
        }


        Set<String> subsetOfParamsIncludedIn(final String subject) {

            // Skips filtering and sorting when the request had no suspicious values.
            if (delegate.isEmpty()) {
                return ImmutableSet.of();
            }

            // Sets.filter returns a live view; eliminateSubStrings copies it into its own tree
            // before changing anything.
            return eliminateSubStrings(Sets.filter(delegate, new Predicate<String>() {
                @Override
                public boolean apply(String suspiciousParameter) {
                    return subject.contains(suspiciousParameter);
                }
            }));
        }

        private Set<String> eliminateSubStrings(Collection<String> orig) {
            if (orig.isEmpty()) {
                return ImmutableSet.of();
            }
            // longest strings first; strings contained in a longer one are dropped
            NavigableSet<String> tree = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int length1 = o1.length();
                    int length2 = o2.length();
                    if (length1 > length2) {
                        return -1;
                    }
                    if (length2 > length1) {
                        return 1;
                    }

                    // Equal lengths fall back to natural order so that distinct strings of the
                    // same length are both kept; returning 0 would make the TreeSet treat them as
                    // duplicates.
                    return o1.compareTo(o2);
                }
            });

            tree.addAll(orig);
            String s = tree.first();
            while (s != null) {
                // Example: {"abc", "ab", "c", "xy"} orders as abc, ab, xy, c; from abc, both ab
                // and c are removed, and xy then has nothing after it, leaving abc and xy.
                SortedSet<String> smallerStrings = tree.tailSet(s, false);
                Iterator<String> iterator = smallerStrings.iterator();
                while (iterator.hasNext()) {
                    String smallString = iterator.next();
                    if (s.contains(smallString)) {
                        // tailSet is a view, so this removes the element from the tree
                        iterator.remove();
                    }
                }
                // higher still works after removals because s itself stays in the tree; null after
                // the last element ends the loop.
                s = tree.higher(s);
            }

            // The returned TreeSet is mutable and iterates longest first, so
            // escapeContainedSuspiciousParams tries longer values before shorter ones at each
            // position.
            return tree;
        }
    }

    /**
     * HTML-escapes its input.
     */
    public enum HtmlEscaperFunction implements Function<String, String> {
        INSTANCE;


        @Override
        public String apply(String input) {
            // Guava's HTML escaper replaces &, <, >, double quote and single quote with entity
            // references.
            return HtmlEscapers.htmlEscaper().escape(input);
        }
    }
}
