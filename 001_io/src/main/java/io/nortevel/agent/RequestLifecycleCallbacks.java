package io.nortevel.agent;

import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

/**
 * Start and end callbacks pair up through request attributes, so each request gets one
 * requestStart and one requestEnd even if the callbacks fire more than once.
 */
public enum RequestLifecycleCallbacks implements Function<HttpReqContext, Void> {
    START_REQUEST_CALLBACK {
        @Override
        public Void apply(HttpReqContext ctx) {
            UntypedHttpServletRequest request = ctx.getRequest();
            // A request carrying the servlet error exception attribute gets no start, and the next
            // end call is marked to do nothing.
            if (request.getAttribute(ERROR_EXCEPTION_ATTR) != null) {
                request.setAttribute(SKIP_END_CALLBACK_ATTR, Boolean.TRUE);
            } else if (request.getAttribute(IN_REQUEST) == null) {
                request.setAttribute(IN_REQUEST, true);
                HookPoints.requestStart(ctx);
            }
            return null;
        }
    },
    END_REQUEST_CALLBACK {
        @Override
        public Void apply(HttpReqContext ctx) {
            UntypedHttpServletRequest request = ctx.getRequest();
            // Consumes the skip marker left by the error start, so a later end can still run.
            if (request.getAttribute(SKIP_END_CALLBACK_ATTR) != null) {
                request.removeAttribute(SKIP_END_CALLBACK_ATTR);
            } else if (request.getAttribute(IN_REQUEST) != null) {
                request.removeAttribute(IN_REQUEST);
                // End hooks run before any deferred events for the request are submitted.
                HookPoints.requestEnd(ctx);
                DeferredRequestEventSubmitter submitter = DeferredRequestEventSubmitter.getDeferredRequestEventSubmitter(request);
                if (submitter != null) {
                    submitter.maybeSubmitToQueue(ctx);
                }
            }
            return null;
        }
    };

    protected final Logger logger = LoggerFactory.get(getClass());

    public static final String ERROR_EXCEPTION_ATTR = "javax.servlet.error.exception";
    private static final String SKIP_END_CALLBACK_ATTR = "io.nortevel.agent.skip_end_callback";
    public static final String DEFERRED_REQUEST_EVENT_SUBMITTER_ATTR = "io.nortevel.agent.deferred_req_evt_submitter";
    private static final String IN_REQUEST = "io.nortevel.agent.in_request";
}
