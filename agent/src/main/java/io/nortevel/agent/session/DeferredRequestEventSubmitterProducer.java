/*
 * Creates the per-request DeferredRequestEventSubmitter and caches it as a request attribute, so
 * later lookups for the same request get the same instance. getOrCreate first checks that
 * attribute, then finds the producer in the request's application data and lets it build one. The
 * producer reads the current rule execution context from its supplier and the latest useSignals
 * setting from feature updates.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.base.Suppliers;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

public class DeferredRequestEventSubmitterProducer implements Features.FeaturesAware {

    private final Logger logger;

    private final Supplier<RuleExecutionContext> getRuleExecutionContext;
    /**
     * Volatile because feature updates can arrive on a different thread from the requests that
     * read this flag.
     */
    private volatile boolean useSignals;

    /**
     * Leaves the supplier null, unlike the public constructor, which rejects null.
     */
    protected DeferredRequestEventSubmitterProducer() {
        this.logger = LoggerFactory.get(this.getClass());
        this.getRuleExecutionContext = null;
    }

    /**
     * Its supplier always returns null, so doCreate on this instance always returns absent and
     * caches nothing.
     */
    public static final DeferredRequestEventSubmitterProducer NOOP =
            new DeferredRequestEventSubmitterProducer(Suppliers.<RuleExecutionContext>ofInstance(null));

    public DeferredRequestEventSubmitterProducer(Supplier<RuleExecutionContext> getRuleExecutionContext) {
        this.logger = LoggerFactory.get(this.getClass());
        if (getRuleExecutionContext == null) {
            throw new IllegalArgumentException("getRuleExecutionContext cannot be null");
        }
        this.getRuleExecutionContext = getRuleExecutionContext;
    }

    protected Optional<DeferredRequestEventSubmitter> doCreate(UntypedHttpServletRequest req) {
        RuleExecutionContext rec = getRuleExecutionContext.get();

        if (rec == null) {
            logger.debug("No RuleExecutionContext could be gotten");
            return Optional.absent();
        }

        logger.debug("Creating new DeferredRequestEventSubmitter (non-rule variant). rec=%s this=%s", rec, this);

        // useSignals is read at creation time, so a submitter keeps the value it was built with
        // even after later feature updates.
        DeferredRequestEventSubmitter sub = new DeferredRequestEventSubmitter(rec.getQueues(), rec.getRulespackId(), useSignals);
        // This attribute name must match the one read in getIfPresent, or cached submitters would
        // never be found.
        req.setAttribute("io.nortevel.agent.deferred_req_evt_submitter", sub);
        return Optional.of(sub);
    }


    public static Optional<DeferredRequestEventSubmitter> getOrCreate(UntypedHttpServletRequest req) {
        DeferredRequestEventSubmitter submitter = getIfPresent(req);
        if (submitter != null) {
            return Optional.of(submitter);
        }
        DeferredRequestEventSubmitterProducer producer =
                req.getApplicationData("deferredRequestSubmitterProducer",
                        DeferredRequestEventSubmitterProducer.class);
        // Throws IllegalStateException when no producer was stored under
        // "deferredRequestSubmitterProducer", rather than returning absent.
        if (producer == null) {
            throw new IllegalStateException("No request producer set up");
        }
        return producer.doCreate(req);
    }

    public static DeferredRequestEventSubmitter getOrCreate(RuleExecutionContext rec) {
        // Optional.get throws IllegalStateException when no submitter could be created, for
        // example when the producer's supplier returns null.
        return getOrCreate(rec.getRequestContext().getRequest()).get();
    }

    public static DeferredRequestEventSubmitter getIfPresent(UntypedHttpServletRequest req) {
        // Returns null when no submitter has been stored on this request yet.
        return (DeferredRequestEventSubmitter)
                req.getAttribute("io.nortevel.agent.deferred_req_evt_submitter");
    }

    @Override
    public void featuresUpdate(Features newFeatures) {
        this.useSignals = newFeatures.useSignals;
    }
}
