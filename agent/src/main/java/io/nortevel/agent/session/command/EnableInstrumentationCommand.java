/*
 * Builds hook specs from the rule set and installs them with replaceInstrumentation, which
 * replaces the application's current instrumentation. If the rule set is empty and
 * fetchRulesIfNone is true, it first fetches rules through the injected RulesUpdater, stores them
 * in the session and reads the session's rule set again. Rule metrics are registered before any
 * hook is built, so a metric that already exists aborts the command before instrumentation
 * changes. Reactive rules add hooks through their ReactiveWAF callback and start its engine, while
 * other rules become one hook each. The pack id is returned.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.Application;
import io.nortevel.agent.callback.ReactiveWAF;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.metric.Metric;
import io.nortevel.agent.metric.MetricAlreadyExistsException;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutablePayload;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.LinkedList;
import java.util.List;

/**
 * Command that creates and start Instrumentation for a {@link RuleSet}.
 */
public class EnableInstrumentationCommand extends Command {
    /**
     * When false, an empty rule set is used as is instead of fetching the server rules.
     */
    @JsonIgnore public boolean fetchRulesIfNone = true;

    /**
     * inside = true is passed to SessionInject for this updater, which doExecute uses to fetch
     * rules when the set is empty.
     */
    @SessionInject(inside = true) public RulesUpdater rulesUpdater = new RulesUpdater();
    @SessionInject public Application application;
    @SessionInject public InstrumentationService instrumentationService;
    @SessionInject public Supplier<RuleExecutionContext> getRuleExecutionContext;
    @SessionInject public RuleSet ruleSet;
    @SessionInject public MetricsService metricsService;
    @SessionInject public Predicate<ClassLoader> classLoaderFilter;
    @SessionInject public Session session;


    @SessionInject public NortevelQueues queues;


    @Override
    protected Object doExecute() throws CommandExecutionException {
        if((ruleSet.isEmpty()) && fetchRulesIfNone) {
            logger.info("Fetching rules because we have none yet");
            RuleSet newRuleSet = rulesUpdater.fetchServerRules();
            session.updateServerRules(newRuleSet);
            // Re-read from the session rather than taken from newRuleSet, so the command uses
            // whatever the session holds after the update.
            ruleSet = session.getRuleSet();
        }
        registerRuleMetrics(ruleSet.getRules());
        List<HookSpec> hookSpecs = new LinkedList<>();
        for(Rule rule : ruleSet.getRules()) {
            if (rule.reactive != null) {
                // The cast requires a reactive rule's callbacks to be a ReactiveWAF. Anything else
                // throws ClassCastException, which execute wraps in a CommandExecutionException.
                ReactiveWAF callback = (ReactiveWAF) rule.callbacks;
                hookSpecs.addAll(callback.getHooks(getRuleExecutionContext));
                // The engine is started while hooks are still being collected, before
                // replaceInstrumentation runs.
                callback.initReactiveEngine(application, queues);
            } else {
                hookSpecs.add(buildHook(rule, getRuleExecutionContext));
            }
        }

        InstrumentationConfiguration config = new InstrumentationConfiguration(hookSpecs, classLoaderFilter);
        instrumentationService.replaceInstrumentation(config, application);

        return ruleSet.getPackId();
    }

    private void registerRuleMetrics(Iterable<Rule> rules) throws CommandExecutionException {
        for (Rule rule : rules) {
            if (rule.metrics != null) {
                for (Metric metric : rule.metrics) {
                    try {
                        metricsService.registerMetric(metric);
                    } catch (MetricAlreadyExistsException e) {
                        // Metrics registered earlier in this loop stay registered when this
                        // throws.
                        throw new CommandExecutionException(e);
                    }
                }
            }
        }
    }

    private HookSpec buildHook(Rule rule, Supplier<RuleExecutionContext> getRuleExecutionContext) {
        // Each hook's payload runs the rule with an execution context obtained from the supplier.
        ExecutablePayload payload = new RuleExecutablePayload(application, rule, getRuleExecutionContext);
        return new HookSpec(rule.hookpoint.klass, rule.hookpoint.method, payload);
    }
}
