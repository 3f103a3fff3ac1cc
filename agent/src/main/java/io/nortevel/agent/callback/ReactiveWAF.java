/*
 * Parses each authorized address of the rule into a binding accessor and builds a WAF from the
 * rule's data values, failing the whole callback on any bad address or WAF rule set. getHooks must
 * run first, since initReactiveEngine reuses the context supplier it stores. Until
 * initReactiveEngine sets the payload, the installed hook does nothing. At call time doPre
 * resolves the addresses and publishes the values to the application's engine. The subscriber runs
 * the WAF on them, records a match as an attack and reports it back as the publish result.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.Application;
import io.nortevel.agent.callback.ba.BindingAccessor;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorParser;
import io.nortevel.agent.callback.ba.BindingAccessorParsingException;
import io.nortevel.agent.callback.ba.BindingAccessorResolutionException;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.reactive.engine.Engine;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.io.nortevel.waf.Waf;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutablePayload;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The callback of a rule that carries {@code reactive}. Its hook, at the rule's hook point, resolves
 * the rule's authorized addresses (binding accessor expressions such as {@code #.request_params})
 * and publishes their values to the application's reactive engine; the WAF subscribed there checks
 * them against the WAF rules of the rule's data > values, and a match is recorded as an attack whose
 * {@code waf_data} is the WAF's result ({@link WafData}), raising when the rule blocks.
 */
public class ReactiveWAF extends Callback {

    /**
     * Insertion order keeps the addresses in rule order; the keys are the raw address strings,
     * used both as the engine subscription keys and as the keys of the published values.
     */
    private final Map<String, BindingAccessor> addresses = new LinkedHashMap<>();
    private final Waf waf;
    private Supplier<RuleExecutionContext> getRuleExecutionContext;
    /**
     * Null until initReactiveEngine; volatile so that hooks running on other threads see the
     * payload once it is set.
     */
    private volatile ExecutablePayload payload;

    public ReactiveWAF(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule);
        // Without authorized addresses there is nothing to resolve or subscribe to, so the rule is
        // rejected outright.
        if (rule.reactive == null || rule.reactive.authorizedAddresses == null) {
            throw new BadCallbackDefinition("Expected reactive > authorized_addresses in rule " + rule.name);
        }
        for (String address : rule.reactive.authorizedAddresses) {
            try {
                addresses.put(address, BindingAccessorParser.parse(address));
            } catch (BindingAccessorParsingException e) {
                throw new BadCallbackDefinition("Invalid address " + address, e);
            }
        }
        try {
            // An IllegalArgumentException from the WAF constructor is rethrown as a
            // BadCallbackDefinition, so an unusable WAF rule set rejects the rule like a bad
            // address.
            waf = new Waf(extractNonEmptyValuesList(rule));
        } catch (IllegalArgumentException e) {
            throw new BadCallbackDefinition("Invalid WAF rules in rule " + rule.name, e);
        }
    }

    /**
     * The hook runs as a rule's hook once {@link #initReactiveEngine} has given it the application.
     */
    public Collection<? extends HookSpec> getHooks(Supplier<RuleExecutionContext> getRuleExecutionContext) {
        // Kept for initReactiveEngine; if it runs before this method, the payload and subscriber
        // get a null supplier.
        this.getRuleExecutionContext = getRuleExecutionContext;
        ExecutablePayload hook = new ExecutablePayload() {
            @Override
            public Map<String, Object> apply(CallContext ctx) {
                // Read once into a local so that the null check and the call use the same value
                // even if initReactiveEngine runs concurrently.
                ExecutablePayload current = payload;
                return current == null ? NO_ACTION : current.apply(ctx);
            }
        };
        return ImmutableList.of(new HookSpec(rule.hookpoint.klass, rule.hookpoint.method, hook));
    }

    /**
     * Subscribes the WAF to the application's engine; its failures go to the queues.
     */
    public void initReactiveEngine(Application application, final NortevelQueues queues) {
        payload = new RuleExecutablePayload(application, rule, getRuleExecutionContext);
        Set<String> keys = addresses.keySet();
        application.getReactiveEngine().subscribe(rule.name, keys, new Engine.Subscriber<String, Object>() {
            @Override
            public boolean onPublish(Map<String, Object> values) {
                // Fetched on each publication, so the attack and any error event are tied to the
                // request being checked.
                RuleExecutionContext ctx = getRuleExecutionContext.get();
                try {
                    String result = waf.run(values);
                    // A null result means no WAF rule matched, so the publication is reported as
                    // not matched.
                    if (result == null) {
                        return false;
                    }
                    recordAttack(ctx, ImmutableMap.of("waf_data", new WafData(result)));
                    // The true result is what doPre turns into the "raise" action when publish
                    // returns true.
                    return true;
                } catch (RuntimeException e) {
                    // A WAF failure is logged and queued as an exception event, and the call goes
                    // on unblocked.
                    logger.warn(e, "Error running the WAF of rule %s", rule.name);
                    queues.putEvent(ExceptionEvent.builder(e)
                            .rule(rule.name, ctx.getRulespackId())
                            .httpRequestContext(ctx.getRequestContext())
                            .build());
                    return false;
                }
            }
        });
    }

    @Override
    protected boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
                                        SimplifiedBindingAccessorsStore store) {
        BindingAccessorContext bac = createBindingAccessorContext(executionCtx, callCtx);
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, BindingAccessor> address : addresses.entrySet()) {
            Object value;
            try {
                value = address.getValue().resolve(bac);
            } catch (BindingAccessorResolutionException e) {
                // A failed resolution aborts the pre step and carries the call's arguments in the
                // exception.
                throw new CallbackExecutionException("pre", callCtx.getArguments(), e);
            }
            // Null values are left out, so if #.request_params resolves to null the WAF sees no
            // such key.
            if (value != null) {
                values.put(address.getKey(), value);
            }
        }
        Engine<String, Object> engine = executionCtx.getApplication().getReactiveEngine();
        return engine.publish(values) ? action("raise") : NO_ACTION;
    }
}
