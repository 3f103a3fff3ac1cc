/*
 * Base for metrics, holding the name, period, optional rule and kind that Metric exposes, while
 * subclasses supply update and finishSample.
 */
package io.nortevel.agent.metric;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.rule.Rule;

public abstract class AbstractMetric implements Metric {

    private final String name;
    private final int period;
    private Optional<Rule> rule = Optional.absent();
    private final String kind;

    public AbstractMetric(String name, int period) {
        this.name = name;
        this.period = period;
        // The kind comes from the runtime class: AverageMetric gives "Average", while a subclass
        // named Foo keeps "Foo".
        String simpleName = this.getClass().getSimpleName();
        if (simpleName.endsWith("Metric")) {
            this.kind = simpleName.substring(0, simpleName.length() - "Metric".length());
        } else {
            this.kind = simpleName;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public int getPeriod() {
        return period;
    }

    /**
     * Left out of JSON output.
     */
    @JsonIgnore
    @Override
    public Optional<Rule> getRule() {
        return rule;
    }

    /**
     * Passing null resets the rule to absent instead of storing null.
     */
    public void setRule(Rule rule) {
        this.rule = Optional.fromNullable(rule);
    }
}
