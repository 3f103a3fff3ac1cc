package io.nortevel.agent;

import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.instrumentation.InstrumentationServiceHolder;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

/**
 * Start and end callbacks pair up through request attributes, so each request gets one
 * requestStart and one requestEnd even if the callbacks fire more than once. The framework's start
 * callback is a {@link StartRequestCallback}: it puts the thread under the tag of the request's
 * application, so the hooks installed for that application are found; the end of the request puts
 * the thread back under the global tag.
 */
public enum RequestLifecycleCallback implements Function<HttpReqContext, Void> {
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
                try {
                    // End hooks run before any deferred events for the request are submitted.
                    HookPoints.requestEnd(ctx);
                    DeferredRequestEventSubmitter submitter = DeferredRequestEventSubmitterProducer.getIfPresent(request);
                    if (submitter != null) {
                        submitter.maybeSubmitToQueue(ctx);
                    }
                } finally {
                    // only the end of the request itself leaves the application's tag
                    setThreadTag(null);
                }
            }
            return null;
        }
    };

    /**
     * Runs the thread under the tag of the framework's current application (the global tag if
     * there is none), then does what START_REQUEST_CALLBACK does.
     */
    public static class StartRequestCallback implements Function<HttpReqContext, Void> {
        private final Framework framework;

        public StartRequestCallback(Framework framework) {
            this.framework = framework;
        }

        @Override
        public Void apply(HttpReqContext ctx) {
            setThreadTag(framework.getCurrentApplication());
            return START_REQUEST_CALLBACK.apply(ctx);
        }
    }

    /**
     * A null tag is the global tag.
     */
    private static void setThreadTag(Object tag) {
        InstrumentationService service = InstrumentationServiceHolder.INSTANCE;
        if (service != null) {
            service.setThreadTag(tag);
        }
    }

    protected final Logger logger = LoggerFactory.get(getClass());

    public static final String ERROR_EXCEPTION_ATTR = "javax.servlet.error.exception";
    private static final String SKIP_END_CALLBACK_ATTR = "io.nortevel.agent.skip_end_callback";
    public static final String DEFERRED_REQUEST_EVENT_SUBMITTER_ATTR = "io.nortevel.agent.deferred_req_evt_submitter";
    private static final String IN_REQUEST = "io.nortevel.agent.in_request";
}
