/*
 * Base class for rule-driven hooks that run before an instrumented call ("pre"), after it returns
 * ("post") or after it throws ("failing"). Each public entry point hands its ExecuteCallback to
 * executeCallback, which decides whether and how the hook runs. It first checks the subclass's
 * shouldXRun switch and the shared whitelisting cache. It then checks the request's remaining time
 * budget, starts a measurement and counts the call. Next it evaluates the rule's condition for
 * that hook, calls the subclass's doPre, doPost or doFailing, and passes the resulting action map
 * through handleBlocking. Subclasses build results with action, changeArgsAction or
 * overrideAction, and can record attacks and metric observations for the request.
 */
package io.nortevel.agent.callback;

import io.opentracing.Span;
import io.opentracing.util.GlobalTracer;
import io.nortevel.agent.HookPoints;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorLimits;
import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionResolutionException;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Callback implements Closeable {

    /**
     * Metric category used by incrementCount when it commits a batch of call counts.
     */
    public static final String CALL_COUNTS_METRIC_NAME = "nortevel_call_counts";
    public static final String WHITELISTED_METRIC_NAME = "whitelisted";
    /**
     * An empty map, meaning no action is to be performed.
     */
    protected static final Map<String, Object> NO_ACTION = Collections.emptyMap();
    // a global whitelisting cache to keep each request from being checked for whitelisting multiple times
    protected static final WhitelistingCache WHITELISTING_CACHE = new WhitelistingCache();
    /**
     * Created with getClass(), so log lines carry the concrete subclass rather than Callback.
     */
    protected final Logger logger = LoggerFactory.get(getClass());
    protected final Rule rule;
    /**
     * One executor per hook kind, each with its own call counter and metric category.
     */
    private final ExecuteCallback preCallback;
    private final ExecuteCallback postCallback;
    private final ExecuteCallback failingCallback;

    public Callback(Rule rule) {
        // Checked first because the constructor reads rule.name right below to name the three
        // executors.
        Preconditions.checkArgument(null != rule, "rule is required");
        this.rule = rule;
        // Each anonymous executor binds the generic pipeline to this instance's overridable
        // methods: pre narrows the context with asEnter, while post and failing use asExit.
        this.preCallback = new ExecuteCallback(rule.name, "pre") {
            @Override
            boolean shouldRun() {
                return Callback.this.shouldPreRun();
            }

            @Override
            protected Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                                                    CallContext callCtx, SimplifiedBindingAccessorsStore store) {
                return Callback.this.doPre(executionCtx, callCtx.asEnter(), store);
            }
        };
        this.postCallback = new ExecuteCallback(rule.name, "post") {
            @Override
            boolean shouldRun() {
                return Callback.this.shouldPostRun();
            }

            @Override
            protected Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                                                    CallContext callCtx, SimplifiedBindingAccessorsStore store) {
                return Callback.this.doPost(executionCtx, callCtx.asExit(), store);
            }
        };
        this.failingCallback = new ExecuteCallback(rule.name, "failing") {
            @Override
            boolean shouldRun() {
                return Callback.this.shouldFailingRun();
            }

            @Override
            public Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                                                 CallContext callCtx, SimplifiedBindingAccessorsStore store) {
                return Callback.this.doFailing(executionCtx, callCtx.asExit(), store);
            }
        };
    }

    /**
     * @return true if the running time of this callback should be part of the time budget.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean isTimeBudgetSensitive() {
        // With the default true, a request whose budget is used up skips this callback. Subclasses
        // return false to keep running regardless.
        return true;
    }

    protected boolean isOverTimeBudgetCheck(long timeBudget) {
        // Example: remainingBudget 0 with the default gives true and the hook is skipped; with a
        // subclass returning false it gives false, and executeCallback runs the hook but logs the
        // over-budget run.
        return isTimeBudgetSensitive() && timeBudget <= 0;
    }

    public final Map<String, Object> pre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
        return executeCallback(preCallback, executionCtx, callCtx);
    }

    protected boolean shouldPreRun() {
        // Hooks are off by default, so overriding doPre alone never runs anything; shouldPreRun
        // must also return true.
        return false;
    }

    /**
     * execute pre hook logic. to perform actions, return a map obtained via action(), changeArgsAction or overrideAction
     */
    protected Map<String, Object> doPre(
            RuleExecutionContext executionCtx,
            CallContext.Enter callCtx, SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    public final Map<String, Object> post(RuleExecutionContext executionCtx, CallContext callCtx) {
        return executeCallback(postCallback, executionCtx, callCtx);
    }

    protected boolean shouldPostRun() {
        return false;
    }

    /**
     * Execute post hook logic. To perform actions, return a map obtained via action(), changeArgsAction or overrideAction
     */
    protected Map<String, Object> doPost(
            RuleExecutionContext executionCtx,
            CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    public final Map<String, Object> failing(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
        return executeCallback(failingCallback, executionCtx, callCtx);
    }

    protected boolean shouldFailingRun() {
        return false;
    }

    /**
     * Execute failing hook logic. To perform actions, return a map obtained via action(), changeArgsAction or overrideAction
     */
    protected Map<String, Object> doFailing(
            RuleExecutionContext executionCtx,
            CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    @Override
    public void close() {
    }

    /**
     * Per-hook state and dispatch used by executeCallback: the gate (shouldRun), the body
     * (doExecute), a metric category and a call counter.
     */
    private abstract static class ExecuteCallback {
        private final String metricCategory;
        private final String methodName;
        /**
         * Incremented from any thread calling the hook, so it is atomic. It only drives the
         * periodic call-count metric.
         */
        private final AtomicLong callCount;

        protected ExecuteCallback(String ruleName, String methodName) {
            Preconditions.checkArgument(methodName != null);
            this.methodName = methodName;
            this.callCount = new AtomicLong();
            // Example: rule "xss" with method "pre" gives "sq.xss.pre", the category under which
            // PerformanceService measures this hook.
            this.metricCategory = String.format("sq.%s.%s", ruleName, methodName);
        }

        abstract boolean shouldRun();

        String getMetricCategory() {
            return metricCategory;
        }

        String getMethodName() {
            return methodName;
        }

        AtomicLong getCallCount() {
            return callCount;
        }

        protected abstract Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                CallContext callCtx, SimplifiedBindingAccessorsStore store);
    }

    private Map<String, Object> executeCallback(ExecuteCallback callback, RuleExecutionContext executionCtx, CallContext callCtx) {
        // shouldRun is tested first, so disabled hooks never trigger a whitelisting lookup. Both a
        // disabled hook and a whitelisted request fall through to NO_ACTION.
        if (callback.shouldRun() && !WHITELISTING_CACHE.isRequestWhitelisted(executionCtx)) {
            String methodName = callback.getMethodName();
            PerformanceService ps = executionCtx.getPerformanceService();
            HttpReqContext reqCtx = executionCtx.getRequestContext();
            long remainingBudget = ps.getRemainingBudget(reqCtx);
            // Performance budget check
            if (isOverTimeBudgetCheck(remainingBudget)) {
                logger.debug("over budget, skipping %s", methodName);
                return NO_ACTION;
            }

            // Reached only by callbacks that are not time-budget sensitive, because sensitive ones
            // have already returned above.
            if (remainingBudget <= 0) {
                // over budget, but this callback is not time budget sensitive
                logger.debug(
                        "callback executed over-budget, metric category = %s",
                        callback.getMetricCategory()
                );
            }

            // Started before the try so the finally block always ends it, including on the early
            // condition return or an exception from the hook.
            long measId = ps.startMeasurement(reqCtx, callback.getMetricCategory());
            // Stays false when the rule has no condition for this hook, so endCallbackMeasurement
            // then gets false even though the hook body runs.
            boolean conditionsPassed = false;
            // Left null when there is no condition, so doExecute and extractArgsForSlowCall may
            // receive a null store.
            SimplifiedBindingAccessorsStore simplifiedBaStore = null;

            try {
                // Counting happens before the condition is evaluated, so calls later skipped by a
                // false condition are still counted.
                incrementCount(methodName, callback.getCallCount(), executionCtx);

                if (hasConditions(methodName)) {
                    simplifiedBaStore = createSimplifiedBindingAccessorsStore();
                    conditionsPassed = areConditionsSatisfied(methodName, executionCtx, callCtx, simplifiedBaStore);
                    if (!conditionsPassed) {
                        return NO_ACTION;
                    }
                }

                // Every hook result goes through handleBlocking, so a subclass can't return a
                // blocking status that bypasses the rule's block flag.
                return handleBlocking(callback.doExecute(executionCtx, callCtx, simplifiedBaStore), executionCtx);
            } finally {
                // A non-null function means the measurement should be registered as a slow call.
                // Arguments are only extracted in that case, keeping the common path cheap.
                Function<Object[], Void> registerSlowCall =
                        ps.endCallbackMeasurement(reqCtx, measId, conditionsPassed);

                if (registerSlowCall != null) {
                    // lazy evaluation of args
                    logger.debug("Extracting arguments for slow call registering");
                    registerSlowCall.apply(extractArgsForSlowCall(executionCtx, callCtx, simplifiedBaStore));
                }
            }
        }
        return NO_ACTION;
    }

    /**
     * Default hands the raw call arguments to slow-call registration. Subclasses can override it,
     * for example to use values gathered in the store.
     */
    protected Object[] extractArgsForSlowCall(RuleExecutionContext executionCtx,
                                              CallContext callCtx, SimplifiedBindingAccessorsStore simplifiedBaStore
    ) {
        return callCtx.getArguments();
    }

    /**
     * Conditions are keyed by hook name ("pre", "post" or "failing"), matching ExecuteCallback's
     * methodName.
     */
    private boolean hasConditions(String method) {
        return rule.conditions != null && rule.conditions.containsKey(method);
    }

    /**
     * Fails open: a missing condition passes, and a ConditionResolutionException is reported as an
     * event and logged, then treated as satisfied so the rule still runs.
     */
    private boolean areConditionsSatisfied(String method, RuleExecutionContext executionCtx, CallContext callCtx, SimplifiedBindingAccessorsStore simplifiedBaStore) {
        Condition condition = rule.conditions.get(method);
        if (condition == null) {
            return true;
        }

        BindingAccessorContext bac = createBindingAccessorContext(executionCtx, callCtx);
        try {
            boolean result = condition.resolveBoolean(bac, simplifiedBaStore);
            if (!result) {
                logger.debug("Skipping execution of %s/%s due to condition", rule.name, method);
            }
            return result;
        } catch (ConditionResolutionException cre) {
            reportException(executionCtx, callCtx, cre);
            logger.warn(cre, "Error resolving condition for %s method. Proceeding with rule execution", method);
            return true;
        }
    }

    /**
     * Statuses that handleBlocking keeps only when the rule is allowed to block.
     */
    private static final Set<String> BLOCKING_STATUSES = ImmutableSet.of("raise", "override", "modify_args");

    /**
     * Adapts the callback result: turns "pass-thru-raise" into "raise", strips blocking statuses
     * when the rule cannot block, and renders the blocked page on "raise".
     */
    protected Map<String, Object> handleBlocking(Map<String, Object> originalReturn, RuleExecutionContext executionCtx) {
        // A null hook result is passed through unchanged.
        if (originalReturn == null) {
            return null;
        }
        Object originalStatus = originalReturn.get("status");
        // Rewritten before the block check, so "pass-thru-raise" becomes "raise" even for rules
        // that cannot block, and the blocked page is not rendered for it. The copy leaves the
        // original map, possibly an ImmutableMap from action(), untouched.
        if ("pass-thru-raise".equals(originalStatus)) {
            HashMap<String, Object> newReturn = Maps.newHashMap(originalReturn);
            newReturn.put("status", "raise");
            return newReturn;
        }
        // A missing status (null) is not in the set, so maps without a status are returned as they
        // are.
        if (!BLOCKING_STATUSES.contains(originalStatus)) {
            // not a blocking command
            return originalReturn;
        }
        if (!rule.block) {
            logger.info("This callback for rule %s cannot block, removing 'status'", rule.name);
            // Example: {status=override, new_return_value=x, rule_name=r} becomes the filtered
            // view {new_return_value=x, rule_name=r}, so the caller sees no action status.
            return Maps.filterKeys(originalReturn, Predicates.not(Predicates.equalTo("status")));
        }

        // the blocking status is kept, but the blocked response has to be rendered
        if ("raise".equals(originalStatus)) {
            HttpReqContext requestContext = executionCtx.getRequestContext();
            // Only "raise" renders the blocked response here. "override" and "modify_args" keep
            // their status and are returned without touching the response.
            HookPoints.blockedByNortevel(requestContext.getResponse());
        }

        return originalReturn;
    }

    protected void recordAttack(RuleExecutionContext ctx, Object extraData) {
        // The attack carries the rule, caller-supplied extra data and the rulespack id of the
        // current execution.
        Attack event = new Attack(rule, extraData, ctx.getRulespackId());
        logger.info("Recording attack %s", event);
        getReqEventSubmitter(ctx).addAttack(event);
        // If a tracing span is active, it is tagged to mark that it carries a Nortevel event.
        Span span = GlobalTracer.get().activeSpan();
        if (span != null) {
            span.setTag("manual.keep", true);
            span.setTag("nortevel.event", true);
        }
    }

    protected void recordObservation(RuleExecutionContext ctx, MetricObservation observation) {
        getReqEventSubmitter(ctx).addMetricObservation(observation);
    }

    private DeferredRequestEventSubmitter getReqEventSubmitter(RuleExecutionContext ctx) {
        // Gets the request's deferred submitter, creating it on first use, so attacks and
        // observations from one execution context go to the same submitter.
        return DeferredRequestEventSubmitterProducer.getOrCreate(ctx);
    }

    private void incrementCount(String hookName, AtomicLong atomic, RuleExecutionContext ctx) {
        // An interval of zero or less turns call counting off entirely; the counter is not even
        // incremented.
        if (rule.callCountInterval <= 0) {
            return;
        }
        long newCount = atomic.incrementAndGet();
        // Example: interval 100 commits at calls 100, 200 and so on, each time reporting a value
        // of 100. Calls past the last full batch are not reported.
        if (newCount % rule.callCountInterval != 0L) {
            return;
        }
        // Example key: "<rulespackId>/<ruleName>/pre".
        String key = ctx.getRulespackId() + '/' + rule.name + '/' + hookName;
        logger.debug("Committing call count of %d for %s", rule.callCountInterval, key);
        recordObservation(ctx, new MetricObservation(
                CALL_COUNTS_METRIC_NAME,
                key,
                rule.callCountInterval
        ));
    }

    protected Map<String, Object> action(String action) {
        return ImmutableMap.<String, Object>of("status", action, "rule_name", rule.name);
    }

    protected Map<String, Object> changeArgsAction(List<?> newArguments) {
        // Unlike action and overrideAction, this map carries no rule_name.
        return ImmutableMap.<String, Object>of("status", "modify_args", "args", newArguments);
    }

    protected Map<String, Object> overrideAction(Object newReturnValue) {
        return ImmutableMap.<String, Object>of(
                "status",
                "override",
                "new_return_value",
                newReturnValue,
                "rule_name",
                rule.name
        );
    }

    protected BindingAccessorContext createBindingAccessorContext(RuleExecutionContext executionCtx, CallContext callCtx) {
        // Uses BindingAccessorLimits.NO_LIMITS; the three-argument overload lets subclasses pass
        // tighter limits.
        return createBindingAccessorContext(executionCtx, callCtx, BindingAccessorLimits.NO_LIMITS);
    }

    protected BindingAccessorContext createBindingAccessorContext(RuleExecutionContext executionCtx, CallContext callCtx, BindingAccessorLimits limits) {
        return new BindingAccessorContext(
                callCtx, executionCtx.getApplication().getApplicationClassLoader(),
                rule.getData(), executionCtx.getRequestContext(), limits
        );
    }

    protected SimplifiedBindingAccessorsStore createSimplifiedBindingAccessorsStore() {
        return new SimplifiedBindingAccessorsStore();
    }

    /**
     * Validates rule data for subclasses that need data > values to be a non-empty List, throwing
     * BadCallbackDefinition for each missing or wrong case.
     */
    protected static List<?> extractNonEmptyValuesList(Rule rule) {
        Map<String, Object> data = rule.getData();
        if (data == null) {
            throw new BadCallbackDefinition("rule data not provided for rule " + rule.name);
        }
        Object values = data.get("values");
        if (values == null) {
            throw new BadCallbackDefinition("rule data > values not provided for rule " + rule.name);
        }
        if (!(values instanceof List<?>)) {
            throw new BadCallbackDefinition("rule data > values is not a List for rule " + rule.name + ", got: " + values);

        }
        List<?> valuesList = (List<?>) values;
        if (valuesList.isEmpty()) {
            throw new BadCallbackDefinition("rule data > values is an empty list for rule " + rule.name);
        }
        return valuesList;
    }

    /**
     * The method label is "pre" for an enter context, "post" for an exit with nothing thrown, and
     * "failure" otherwise. The event is queued on the execution context's queues.
     */
    protected final void reportException(RuleExecutionContext ruleExecutionContext, CallContext cc, Exception e) {
        ExceptionEvent event = ExceptionEvent.builder(e)
                .method(
                        cc.isEnter() ? "pre" : cc.asExit().getThrown() == null ? "post" : "failure",
                        cc.getArguments()
                )
                .httpRequestContext(ruleExecutionContext.getRequestContext())
                .build();
        ruleExecutionContext.getQueues().putEvent(event);
    }

    /**
     * Adapter for subclasses that don't use the store: the store-taking overloads are final and
     * delegate to two-argument versions, which default to NO_ACTION.
     */
    public static abstract class IgnoringSimplifiedbindingAccessorStore extends Callback {
        public IgnoringSimplifiedbindingAccessorStore(Rule rule) {
            super(rule);
        }

        @Override
        protected final Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
                                                  SimplifiedBindingAccessorsStore store) {
            return doPre(executionCtx, callCtx);
        }

        protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {
            return NO_ACTION;
        }

        @Override
        protected final Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx,
                                                   SimplifiedBindingAccessorsStore store) {
            return doPost(executionCtx, callCtx);
        }

        protected Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
            return NO_ACTION;
        }

        @Override
        protected final Map<String, Object> doFailing(RuleExecutionContext executionCtx, CallContext.Exit callCtx,
                                                      SimplifiedBindingAccessorsStore store) {
            return doFailing(executionCtx, callCtx);
        }

        protected Map<String, Object> doFailing(RuleExecutionContext executionCtx, CallContext.Exit callCtx) {
            return NO_ACTION;
        }
    }

    /**
     * Caches whether the current request is whitelisted so repeated hooks within one request check
     * it only once.
     */
    public static class WhitelistingCache {

        private static final class RequestAndValue {

            /**
             * Weak so the cache does not keep a finished request context reachable.
             */
            final WeakReference<HttpReqContext> requestCtx;
            final boolean value;

            private RequestAndValue(HttpReqContext request, boolean value) {
                this.requestCtx = new WeakReference<>(request);
                this.value = value;
            }
        }

        final Logger logger = LoggerFactory.get(Callback.class);

        /*
         * Holds the whitelisting result of the most recently seen request context, so that it is
         * computed only once per request. A weak reference is used so that the cached request
         * context can still be garbage collected.
         */
        volatile RequestAndValue pair = new RequestAndValue(null, false);

        boolean isRequestWhitelisted(RuleExecutionContext ctx) {
            // The volatile field is read once into a local so that the identity check and the
            // returned value come from the same pair.
            RequestAndValue pair = this.pair;
            // Identity comparison against the single most recent request. Requests alternating
            // across threads overwrite each other, and each then recomputes.
            if (ctx.getRequestContext() == pair.requestCtx.get()) {
                return pair.value;
            }
            UntypedHttpServletRequest request = ctx.getRequestContext().getRequest();
            boolean isWhitelisted = RequestServiceProvider.isWhitelisted(request);
            if (logger.isDebug()) {
                logger.debug(
                        "Request %s whitelisted, attribute is %s",
                        isWhitelisted ? "is" : "is not",
                        RequestServiceProvider.getWhitelistedAttribute(request)
                );
            }
            // Published as a new pair object in one volatile write, so readers never see a request
            // from one pair matched with a value from another.
            this.pair = new RequestAndValue(ctx.getRequestContext(), isWhitelisted);
            return isWhitelisted;
        }
    }

}
