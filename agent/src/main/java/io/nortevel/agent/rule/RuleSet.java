/*
 * Holds a read-only view of a named collection of rules, loads local rules from disk, and derives
 * subsets whose signatures check out. loadLocalRules reads either every .json file in a directory,
 * one rule per file, or a single file holding a JSON array, then keeps only enabled rules under
 * the pack id "local". validSubset runs each rule's signature check once and builds a new set with
 * the same pack id, handing each failure to a caller-supplied reporter. closeAllRules closes the
 * rules in iteration order.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.type.TypeReference;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuleSet {

    private static final Logger LOGGER = LoggerFactory.get(RuleSet.class);

    /**
     * FilenameFilter that excludes anything non json
     */
    private static final FilenameFilter JSON_EXT_FILTER =
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".json");
                }
            };

    private static final String LOCAL_RULESET_PACK_ID = "local";

    /**
     * Shared instance returned by every call to empty(); its backing set has no elements, so
     * isEmpty() is true.
     */
    private static final RuleSet EMPTY = new RuleSet("empty", Collections.<Rule>emptySet());

    /**
     * Reporter that ignores failures; it stands in when the caller passes none, so the filter
     * never needs a null check.
     */
    private static final Function<RuleSignatureVerificationCheckedException, Void> NOOP_REPORTER = new Function<RuleSignatureVerificationCheckedException, Void>() {
        @Override
        public Void apply(RuleSignatureVerificationCheckedException rule) {
            return null;
        }
    };

    private final String packId;
    private final Iterable<Rule> rules;

    /**
     * Both arguments must be non-null or IllegalArgumentException is thrown. The stored iterable
     * is a read-only view, so nothing can be removed through it, but it still reflects later
     * changes to the passed collection.
     */
    public RuleSet(String packId, Iterable<Rule> rules) {
        Preconditions.checkArgument(packId != null);
        this.packId = packId;
        Preconditions.checkArgument(rules != null);
        this.rules = Iterables.unmodifiableIterable(rules);
    }

    /**
     * Returns a new {@code RuleSet} from which invalid rules are removed.
     *
     * @deprecated call {@link #validSubset(Function)} with a function reporting errors
     */
    @Deprecated
    public RuleSet validSubset() {
        return validSubset(NOOP_REPORTER);
    }

    /**
     * A null reporter falls back to the no-op one.
     */
    public RuleSet validSubset(Function<RuleSignatureVerificationCheckedException, Void> reportInvalidSigRulesArg) {
        final Function<RuleSignatureVerificationCheckedException, Void> reportInvalidSigRules =
                reportInvalidSigRulesArg != null ? reportInvalidSigRulesArg : NOOP_REPORTER;
        // Iterables.filter is lazy: the predicate runs only when the result is iterated.
        Iterable<Rule> filteredRules = Iterables.filter(rules, new Predicate<Rule>() {
            @Override
            public boolean apply(Rule rule) {
                try {
                    rule.checkSignatures();
                    return true;
                } catch (RuleSignatureVerificationCheckedException e) {
                    reportInvalidSigRules.apply(e);
                    LOGGER.warn("Discarding rule without valid signature: %s", rule);
                    return false;
                }
            }
        });
        // Copying into a list forces the filter now, so each rule's signatures are checked and
        // reported exactly once instead of on every later iteration of the new set.
        return new RuleSet(packId, Lists.newArrayList(filteredRules));
    }

    public String getPackId() {
        return packId;
    }

    public Iterable<Rule> getRules() {
        return rules;
    }

    /**
     * Asks for a first element, which also works for lazy filtered views; there it runs the
     * predicate until one element matches.
     */
    public boolean isEmpty() {
        return !rules.iterator().hasNext();
    }

    /**
     * Loading stops at the first unreadable or null file with an IOException or
     * IllegalStateException naming the path, so no partial set is returned.
     */
    public static RuleSet loadLocalRules(File location) throws IOException {
        ObjectMapper mapper = ObjectMapperProducer.createLegacyObjectMapper();
        List<Rule> rules;
        if (location.isDirectory()) {
            rules = parseLocalRulesInFolder(location, mapper);
        }
        else {
            rules = parseLocalRulesInJsonArray(location, mapper);
        }

        // This count includes disabled rules, because the enabled filter is applied afterwards.
        LOGGER.info("Loaded %d local rules", rules.size());

        // Lazy view: the enabled flag is read each time the returned set is iterated, not once
        // here.
        Iterable<Rule> enabledRules = Iterables.filter(rules, new Predicate<Rule>() {
            @Override
            public boolean apply(Rule rule) {
                return rule.enabled;
            }
        });
        return new RuleSet(LOCAL_RULESET_PACK_ID, enabledRules);
    }

    public static RuleSet empty() {
        return EMPTY;
    }

    private static List<Rule> parseLocalRulesInJsonArray(File location, ObjectMapper mapper)
            throws IOException {

        boolean parsed;
        List<Rule> rules;
        try {
            // The TypeReference keeps the element type so Jackson builds Rule objects rather than
            // maps.
            rules = mapper.readValue(location.toURI().toURL(), new TypeReference<List<Rule>>() {
            });
            // readValue yields null when the file holds the JSON literal null; checkState below
            // then throws IllegalStateException.
            parsed = null != rules;
        }
        catch (IOException e) {
            throw new IOException(
                    String.format("unable to parse rules from %s", location.getAbsolutePath()), e);
        }

        Preconditions.checkState(parsed, "unable to parse rules in file %s", location.getAbsolutePath());
        return rules;
    }

    private static List<Rule> parseLocalRulesInFolder(File location, ObjectMapper mapper)
            throws IOException {

        List<Rule> rules = new ArrayList<Rule>();
        // listFiles returns null when the path cannot be listed as a directory; its order is
        // unspecified, so rule order can differ between systems.
        File[] files = location.listFiles(JSON_EXT_FILTER);

        Preconditions.checkState(null != files, "unable to get files in folder %s", location.getAbsolutePath());
        for (File file : files) {
            boolean parsed;
            Rule r;
            try {
                r = mapper.readValue(file.toURI().toURL(), Rule.class);
                parsed = null != r;
            }
            catch (IOException e) {
                throw new IOException(
                        String.format("unable to parse rule from %s", file.getAbsolutePath()), e);
            }

            // A file whose whole content is the JSON literal null is rejected here as invalid.
            Preconditions.checkState(parsed, "invalid rule in file %s", file.getAbsolutePath());
            rules.add(r);
        }

        return rules;
    }

    public void closeAllRules() {
        // An exception thrown by one close ends the loop, leaving later rules unclosed.
        for (Rule r : rules) {
            r.close();
        }
    }

}
