/*
 * Builds one servlet request for callback tests and runs a rule's callbacks against it. A dynamic
 * proxy answers the HttpServletRequest calls from the query string, the headers and an attribute
 * map held here. The request is wrapped into an HttpReqContext and a RuleExecutionContext for an
 * anonymous application at /app. pre and post give a rule's callbacks enter and exit contexts for
 * the call a.B m. Attacks and observations the callbacks record go to the request's deferred
 * submitter, where attacks and observations read them back.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.Application;
import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.AbstractApplication;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.performance.PerformanceServiceNoop;
import io.nortevel.agent.relocated.com.google.common.base.Suppliers;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One request of an application, as the callbacks get it: a servlet request (a proxy holding a
 * query string, headers and attributes) and the rule execution context around it.
 */
final class CallbackFixture {

    /**
     * An anonymous subclass with no overrides, with /app as its path, which matches the /app/page
     * URI the proxy reports.
     */
    final Application app = new AbstractApplication("/app", CallbackFixture.class.getClassLoader()) {
    };
    /**
     * Shared by the rule execution context and, in ReactiveWAFTest, by the reactive engine.
     */
    final NortevelQueues queues = new NortevelQueues(100, 100);
    final HttpReqContext reqContext;
    final RuleExecutionContext ctx;
    /**
     * Backs getAttribute, setAttribute and removeAttribute, so values the agent stores on the
     * request persist across the pre and post calls of one fixture.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private final String queryString;
    private final Map<String, String> headers;

    CallbackFixture(String queryString, Map<String, String> headers) {
        this.queryString = queryString;
        this.headers = headers;
        // Every call on the request goes to answer, which reads this fixture's fields.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                CallbackFixture.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> answer(proxy, method, args));
        UntypedHttpServletRequest untyped = new UntypedHttpServletRequest(request);
        // No response object is given; the callbacks tested here read only the request.
        reqContext = new HttpReqContext(untyped, null);
        ctx = new RuleExecutionContext(app, reqContext, queues, PerformanceServiceNoop.getInstance(), "pack");
        // This step must come after ctx is assigned, because the producer's supplier hands back
        // that exact context.
        untyped.setApplicationData(ImmutableMap.of("deferredRequestSubmitterProducer",
                new DeferredRequestEventSubmitterProducer(Suppliers.ofInstance(ctx))));
    }

    /**
     * Same request with no headers.
     */
    CallbackFixture(String queryString) {
        this(queryString, Collections.<String, String>emptyMap());
    }

    /**
     * Fixed answers for method GET and URI /app/page. Header lookup is an exact key match in the
     * map. Unhandled methods return false for boolean, 0 for int, and null otherwise.
     */
    private Object answer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getQueryString":
                return queryString;
            case "getRequestURI":
                return "/app/page";
            case "getMethod":
                return "GET";
            case "getHeader":
                return headers.get(args[0]);
            case "getHeaderNames":
                return Collections.enumeration(headers.keySet());
            case "getParameterMap":
                return Collections.emptyMap();
            case "getAttribute":
                return attributes.get(args[0]);
            case "setAttribute":
                attributes.put((String) args[0], args[1]);
                return null;
            case "removeAttribute":
                attributes.remove(args[0]);
                return null;
            // Identity-based hashCode and equals let the proxy behave consistently as a map key or
            // in comparisons.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return args[0] == proxy;
            case "toString":
                return "request " + queryString;
            default:
                return method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null;
        }
    }

    /**
     * The call name a.B m matches the hookpoint of the rules the tests parse; thiz and args become
     * the call's receiver and arguments.
     */
    Map<String, Object> pre(Rule rule, Object thiz, Object... args) {
        return rule.callbacks.pre(ctx, new CallContext.Enter(thiz, "a.B m", args));
    }

    /**
     * The exit context has no receiver and no thrown exception, only the arguments and the return
     * value.
     */
    Map<String, Object> post(Rule rule, Object returnValue, Object... args) {
        return rule.callbacks.post(ctx, new CallContext.Exit(null, "a.B m", args, returnValue, null));
    }

    private DeferredRequestEventSubmitter submitter() {
        // Looks up the submitter stored for this request through the producer placed in the
        // application data.
        return DeferredRequestEventSubmitterProducer.getIfPresent(reqContext.getRequest());
    }

    List<Attack> attacks() {
        // A request with no submitter counts as having recorded nothing, so the test sees an empty
        // list instead of a null.
        return submitter() == null ? ImmutableList.<Attack>of() : submitter().getAttacks();
    }

    List<MetricObservation> observations() {
        return submitter() == null ? ImmutableList.<MetricObservation>of() : submitter().getObservations();
    }
}
