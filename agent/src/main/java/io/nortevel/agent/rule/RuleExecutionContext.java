/*
 * Value object handed to rule callbacks for one execution, bundling the application, request
 * context, event queues, performance service and rules pack id.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.Application;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.runner.NortevelQueues;

/**
 * Holds the application, request context and services used while executing a rule
 */
public class RuleExecutionContext {
    private final Application application;
    private final HttpReqContext requestContext;
    private final PerformanceService performanceService;
    private final NortevelQueues queues;
    private final String rulespackId;

    /**
     * Application and request context may be null, and RuleExecutablePayload skips the rule when
     * the request context or its request is missing. Queues, performance service and pack id are
     * required; passing null for any of them throws IllegalArgumentException.
     */
    public RuleExecutionContext(Application application,
                                HttpReqContext requestContext,
                                NortevelQueues queues,
                                PerformanceService performanceService,
                                String rulespackId) {
        this.application = application;
        this.requestContext = requestContext;

        Preconditions.checkArgument(queues != null);
        this.queues = queues;

        Preconditions.checkArgument(performanceService != null);
        this.performanceService = performanceService;

        Preconditions.checkArgument(rulespackId != null);
        this.rulespackId = rulespackId;
    }

    public Application getApplication() {
        return application;
    }

    public HttpReqContext getRequestContext() {
        return requestContext;
    }

    /**
     * RuleExecutablePayload puts the exception events from failed callbacks on these queues.
     */
    public NortevelQueues getQueues() {
        return queues;
    }

    public PerformanceService getPerformanceService() {
        return performanceService;
    }

    /**
     * Sent with each rule exception event, alongside the rule name.
     */
    public String getRulespackId() {
        return rulespackId;
    }

    /**
     * Two contexts are equal only when all five fields are equal, with null matching null.
     * hashCode combines the same five fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RuleExecutionContext that = (RuleExecutionContext) o;
        return Objects.equal(application, that.application) &&
                Objects.equal(requestContext, that.requestContext) &&
                Objects.equal(performanceService, that.performanceService) &&
                Objects.equal(queues, that.queues) &&
                Objects.equal(rulespackId, that.rulespackId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(application, requestContext, performanceService, queues, rulespackId);
    }
}
