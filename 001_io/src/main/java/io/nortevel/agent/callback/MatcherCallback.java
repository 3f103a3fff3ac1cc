package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.rule.Rule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements the 'matcher' callback. Uses a list (incoming from the rule) of regexps to check a
 * String (single argument) for attacks. Expects data to a map containing 'values', which is a list
 * of regexp strings or of maps containing 'type', 'value' and 'options'. See {@link #preparePatterns(Map)}
 * for more details.
 *
 *
 * @see #preparePatterns(Map) 
 */
public abstract class MatcherCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    private final List<Pattern> regexpPatterns = Lists.newArrayList();
    private int minSize = 0;
    private final boolean fullMatch;

    public MatcherCallback(Rule rule, boolean fullMatch) {
        super(rule);
        this.fullMatch = fullMatch;
        //Data is mandatory
        if (rule.getData() == null) {
            throw new BadCallbackDefinition("Expected data to be present");
        }
        preparePatterns(rule.getData());
    }

    protected String getMatchingPattern(String subject, PerformanceService ps, HttpReqContext reqCtx) {
        logger.debug("getMatchingPattern() with subject %s", subject);
        // easy, min size to avoid useless work
        if (subject == null || subject.isEmpty() || subject.length() < minSize) {
            logger.debug("Subject is empty or below min size");
            return null;
        }

        boolean budgetSensitive = isTimeBudgetSensitive();
        for (Pattern p : regexpPatterns) {
        
            if (budgetSensitive && ps.getRemainingBudget(reqCtx) <= 0) {
                logger.debug("Time budget exhausted, skipping match");
                return null;
            }
            Matcher matcher = p.matcher(subject);
            if ((fullMatch && matcher.matches()) || (!fullMatch && matcher.find())) {
                logger.debug("Pattern %s matches", p);
                
                //We just want to return the matching pattern
                return p.pattern();
            } else {
                logger.debug("Pattern %s does not match", p);
            }
        }
        logger.debug("No pattern matches");
        //If we didn't find any match, return null
        return null;
    }

    /**
     * The <i>data</i> map from the rule, pointed by 'data'
     * The data map is expected to contain 'values', which itself is expected to be a list.
     * This list must contain either regexp strings or maps, which must contain at least 'type',
     * 'value' and 'options', and may contain 'min_length' and 'case_sensitive'.
     *
     * <p>
     *  Example:
     *  <pre>
     *     data:
     *        values:
     *        - type: regexp
     *          value:
     *          options: [multiline]
     *
     *        - type: regexp
     *          value:
     *          options: [multiline]
     *  </pre>
     *
     * @param data the data object
     */
    @SuppressWarnings("unchecked")
    private void preparePatterns(Map<String, Object> data) {

        Object values = data.get("values");
        if (!(values instanceof List)) {
            throw new BadCallbackDefinition("Expected data > values to be a list of maps, got " + values);
        }
        List<?> list = (List<?>) values;
        if (list.isEmpty()) {
            logger.warn("Created MatcherCallback with 0 patterns!");
            minSize = Integer.MAX_VALUE;
            return;
        }

        List<Integer> sizes = Lists.newArrayList();

        for (Object pat : list) {
            Map map;
            if (pat instanceof Map) {
                map = (Map) pat;
                sizes.add((Integer) map.get("min_length"));
            } else if (pat instanceof String) {
                map = ImmutableMap.of(
                        "type", "regexp",
                        "value", pat,
                        "options", ImmutableList.of());
                sizes.add(null);
            } else {
                throw new BadCallbackDefinition("Expected data > values > #i to be maps, got " + pat);
            }
            processPattern(map);
        }

        // if one is null, then we can't really do anything
        if (!sizes.contains(null)) {
            minSize = Collections.min(sizes);
        }
    }

    private void processPattern(Map map) {
        String type = (String) map.get("type");
        String value = (String) map.get("value");
        List options = (List) map.get("options");

        if (type == null || value == null || options == null) {
            throw new BadCallbackDefinition("Expected data > values > #i to a map containing type, value"
                    + " and options, but at least one of those is null. Map was: " + map);
        }

        boolean caseSensitive = map.containsKey("case_sensitive") &&
                !map.get("case_sensitive").equals(Boolean.FALSE);

        if (type.equals("regexp")) {
            int flags = !caseSensitive ? Pattern.CASE_INSENSITIVE : 0;
            flags |= options.contains("multiline") ? Pattern.MULTILINE | Pattern.DOTALL : 0;
            try {
                regexpPatterns.add(Pattern.compile(value, flags));
            } catch (PatternSyntaxException pse) {
                throw new BadCallbackDefinition("Bad regexp: " + value, pse);
            }
        } else {
            throw new BadCallbackDefinition("Only regexp patterns are supported for now");
        }
    }

}
