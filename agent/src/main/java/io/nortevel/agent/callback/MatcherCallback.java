package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.rule.Rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the 'matcher' callback. Uses a list (incoming from the rule) of regexps to check a
 * String (single argument) for attacks. Expects data to a map containing 'values', which is a list
 * of regexp strings or of maps containing 'type', 'value' and 'options'. See {@link RegexpPatterns}
 * for more details.
 *
 *
 * @see RegexpPatterns
 */
public abstract class MatcherCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    private final RegexpPatterns regexpPatterns;
    private final boolean fullMatch;

    public MatcherCallback(Rule rule, boolean fullMatch) {
        super(rule);
        this.fullMatch = fullMatch;
        //Data is mandatory
        if (rule.getData() == null) {
            throw new BadCallbackDefinition("Expected data to be present");
        }
        regexpPatterns = new RegexpPatterns(rule);
    }

    protected String getMatchingPattern(String subject, PerformanceService ps, HttpReqContext reqCtx) {
        logger.debug("getMatchingPattern() with subject %s", subject);
        // easy, min size to avoid useless work
        if (subject == null || subject.isEmpty() || subject.length() < regexpPatterns.getMinSize()) {
            logger.debug("Subject is empty or below min size");
            return null;
        }

        boolean budgetSensitive = isTimeBudgetSensitive();
        for (Pattern p : regexpPatterns.getPatterns()) {
        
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

}
