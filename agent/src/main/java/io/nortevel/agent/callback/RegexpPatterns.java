package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.rule.Rule;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The regexps of a rule, read from its data > values: a list of regexp strings or of maps
 * containing 'type', 'value' and 'options', which may also contain 'min_length' and
 * 'case_sensitive'. See {@link #preparePatterns(Map)}.
 */
public class RegexpPatterns {

    private static final Logger LOGGER = LoggerFactory.get(RegexpPatterns.class);

    private final List<Pattern> regexpPatterns = Lists.newArrayList();
    private int minSize = 0;

    public RegexpPatterns(Rule rule) {
        preparePatterns(rule.getData());
    }

    /**
     * Returns the first pattern found in the subject; subjects shorter than every pattern's
     * min_length are not looked at.
     */
    public Optional<Pattern> findMatchingPattern(String subject) {
        if (subject == null || subject.length() < minSize) {
            return Optional.absent();
        }
        for (Pattern p : regexpPatterns) {
            if (p.matcher(subject).find()) {
                return Optional.of(p);
            }
        }
        return Optional.absent();
    }

    List<Pattern> getPatterns() {
        return regexpPatterns;
    }

    int getMinSize() {
        return minSize;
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
            LOGGER.warn("Created MatcherCallback with 0 patterns!");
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
