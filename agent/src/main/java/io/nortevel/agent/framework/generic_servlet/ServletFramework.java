/*
 * Tracks each servlet HTTP request on the thread that serves it, on top of the servlet-context
 * bookkeeping it inherits. Advice woven into HttpServlet.service and FilterChain.doFilter wraps
 * the request and response and hands them to AbstractServletByteBuddyAdviceSupport.INSTANCE.
 * initializeAdviceStaticReference points that field at an implementation built around this
 * framework, so the advice reaches this code only after that call. registerNewRequest and
 * clearCurrentRequest work as a pair: the first sets the thread's application and request context
 * and starts the performance service, and the second ends the request and clears both. Application
 * data stored on the request marks it as already registered, so later entries for the same request
 * are ignored.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.AbstractFramework;
import io.nortevel.agent.framework.CompoundClassloaderFilter;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.instrumentation.ByteBuddyAdvice;
import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.net.bytebuddy.asm.Advice;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedServletContext;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.io.nortevel.agent.framework.generic_servlet.boot.AbstractServletByteBuddyAdviceSupport;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Generic servlet framework handling in Nortevel
 *
 */
public final class ServletFramework
        extends ServletInitFramework
        implements RequestRegisteringHooks {
    /**
     * Key under which registerApplicationData adds the URI encoding resolver to each application's
     * data map.
     */
    public static final String URI_ENCODING_RESOLVER = "uriEncodingResolver";
    /**
     * Application of the request being served on the current thread. registerNewRequest sets it,
     * getCurrentApplication reads it, and the innermost finally of clearCurrentRequest clears it,
     * so a reused thread does not carry it into its next request.
     */
    private final DetachedThreadLocal<Application> threadApplication =
            new DetachedThreadLocal<Application>(DetachedThreadLocal.Cleaner.INLINE);
    private final GlobalExceptionReporter globalExceptionReporter;
    private final URIEncodingResolver uriEncodingResolver;


    public ServletFramework(final CompoundClassloaderFilter classloaderFilter,
            final GlobalExceptionReporter globalExceptionReporter,
            final URIEncodingResolver uriEncodingResolver) {
        super(classloaderFilter);
        this.globalExceptionReporter = globalExceptionReporter;
        this.uriEncodingResolver = uriEncodingResolver;
    }

    /**
     * Uses UTF-8 for the URI encoding of every request.
     */
    public ServletFramework(final CompoundClassloaderFilter classloaderFilter,
            final GlobalExceptionReporter globalExceptionReporter) {
        this(classloaderFilter, globalExceptionReporter, UTF8URIEncodingResolver.INSTANCE);
    }

    /**
     * Every static advice method calls through this static field, so a later call replaces the
     * target for all instrumented classes at once.
     */
    public void initializeAdviceStaticReference() {
        AbstractServletByteBuddyAdviceSupport.INSTANCE =
                new ServletByteBuddyAdviceSupportImpl(this, globalExceptionReporter);
    }

    /**
     * Adds the service and doFilter advice after the superclass's init and destroy hooks;
     * Iterables.concat returns a view, not a copy.
     */
    @Override
    public Iterable<HookSpec> getFrameworkHooks() {
        List<HookSpec> signatures = ImmutableList.of(
                new HookSpec("javax.servlet.http.HttpServlet",
                "service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)",
                        new ByteBuddyAdvice.ByteBuddyAdviceImpl(ServletAdvice.class)),
                new HookSpec("javax.servlet.FilterChain",
                        "doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse)",
                        new ByteBuddyAdvice.ByteBuddyAdviceImpl(FilterChainAdvice.class))
        );

        return Iterables.concat(super.getFrameworkHooks(), signatures);
    }

    /**
     * Reports the servlet API version of one known context as major.minor, so versions 3 and 1
     * give "3.1". It reports "0.0.0" while no servlet has been initialized.
     */
    @Override
    protected String doGetVersion() {
        UntypedServletContext ctx = getFirstServletContext();
        if (ctx == null) {
            return "0.0.0";
        }
        return "" + ctx.getMajorVersion() + "." + ctx.getMinorVersion();
    }

    @Override
    public String getName() {
        UntypedServletContext ctx = getFirstServletContext();
        if (ctx == null) {
            return "servlet";
        }
        return "servlet (" + ctx.getServerInfo() + ")";
    }

    /**
     * Returns null when no servlet has been recorded. Otherwise it returns whichever context the
     * hash-based key set yields first, which has no defined order when several contexts exist.
     */
    private UntypedServletContext getFirstServletContext() {
        if (contextToServlets.keySet().isEmpty()) {
            return null;
        }
        return contextToServlets.keySet().iterator().next();
    }

    @Override
    public Application getCurrentApplication() {
        return threadApplication.get();
    }

    /**
     * Returns without touching thread state when the context path maps to no known application or
     * when the request already carries application data, so only the first entry of a request sets
     * up tracking.
     */
    @Override
    public void registerNewRequest(final String contextPath, final HttpReqContext httpReqContext) {
        ServletContextApplication app = getAppByContextPath(contextPath);
        if (app == null) {
            logger.debug("Could not associate context path %s to an application", contextPath);
            return;
        }

        UntypedHttpServletRequest request = httpReqContext.getRequest();

        if (request.hasApplicationData()) {
            logger.debug("Request %s has already been registered before; " +
                    "skipping tracking of request anew (maybe due to async)",
                    request);
            // takes care of both multiple entries in servlet & filter
            // and ASYNC dispatch
            return;
        }

        logger.debug("Set thread application to %s and thread req context to %s", app, httpReqContext);
        // clearCurrentRequest treats a null thread request context as an unregistered request and
        // does nothing, so these two sets are what later enable it.
        threadApplication.set(app);
        AbstractFramework.CurrentRequestHolder.setThreadReqContext(httpReqContext);

        // rely on application data to prevent instrumenting the same
        // request multiple times (especially due to a servlet + filter)
        Map<String, ?> frameworkAppData = fetchApplicationData(app);
        // The marker is stored before startRequest, so it stays set even if startRequest throws.
        request.setApplicationData(frameworkAppData);

        try {
            // perf instrumentation service should always be injected
            // in order to clear out request structure
            RequestServiceProvider.getPerformanceService(request).startRequest(httpReqContext);

        } finally {
            // Runs in finally so the request-start callbacks fire even when the performance
            // service throws; that exception still propagates afterwards.
            callRequestStartCb(httpReqContext);
        }
    }

    /**
     * Copies the given data and adds the URI encoding resolver before delegating.
     * ImmutableMap.Builder rejects null keys and values, and build() throws
     * IllegalArgumentException if data already has a "uriEncodingResolver" entry.
     */
    @Override
    public void registerApplicationData(Application application,
            Map<String, ?> data) {
        ImmutableMap.Builder<String, Object> builder =
                new ImmutableMap.Builder<String, Object>();
        builder.putAll(data);

        builder.put(URI_ENCODING_RESOLVER, uriEncodingResolver);

        super.registerApplicationData(application, builder.build());
    }

    /**
     * Resolver for the encoding used to interpret operations from a {@link UntypedHttpServletRequest}.
     *
     */
    public interface URIEncodingResolver {
        Charset getCharsetFor(UntypedHttpServletRequest request);
    }

    /**
     * Returns the charset given at construction for every request, including null if null was
     * passed.
     */
    public static class ConstantCharsetURIEncodingResolver implements URIEncodingResolver {
        private final Charset charset;

        public ConstantCharsetURIEncodingResolver(Charset charset) {
            this.charset = charset;
        }

        @Override
        public Charset getCharsetFor(UntypedHttpServletRequest request) {
            return charset;
        }
    }

    /**
     * Singleton used by the two-argument constructor.
     */
    public enum UTF8URIEncodingResolver implements URIEncodingResolver {
        INSTANCE;

        @Override
        public Charset getCharsetFor(UntypedHttpServletRequest request) {
            return Charsets.UTF_8;
        }
    }


    /**
     * Each step is nested in a finally block, so the end callbacks, the performance service end
     * and the thread-state reset each run even if an earlier step throws. The reset comes last.
     */
    @Override
    public void clearCurrentRequest(Throwable thrown) {
        HttpReqContext threadReqContext =
                CurrentRequestHolder.getThreadReqContext();

        // Null when registerNewRequest returned early or the request was registered on another
        // thread.
        if (threadReqContext == null) {
            logger.debug("the request being ended has not been registered on this thread " +
                    "(async or untracked application)");
            return;
        }


        if (thrown != null) {
            logger.debug("Body of doFilter/service threw %s", thrown);
            // An exception raised to block the request is not recorded as the request's failure;
            // any other throwable is stored on the context before the end callbacks run.
            if (!(thrown instanceof BlockedByNortevelAdviceException)) {
                threadReqContext.exception = thrown;
            }
        }

        try {
            callRequestEndCb(threadReqContext);
        } finally {
            UntypedHttpServletRequest request = threadReqContext.getRequest();
            try {
                // perf instrumentation service should always be injected
                // in order to clear out request structure
                RequestServiceProvider.getPerformanceService(request).endRequest(threadReqContext);
            } finally {
                threadApplication.clear();
                CurrentRequestHolder.setThreadReqContext(null);
            }
        }
    }

    /**
     * The enter value sets the course. SKIP_EXIT lets service run and makes the exit do nothing,
     * and CLOSE_REQUEST_IN_EXIT lets service run and ends the request on exit. null is the default
     * value that skipOn matches, so it skips the service body; exit still runs and ends the
     * request.
     */
    public static class ServletAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnDefaultValue.class)
        static Object beforeService(@Advice.Argument(value = 0, readOnly = false) HttpServletRequest req,
                @Advice.Argument(value = 1, readOnly = false) HttpServletResponse resp) {
            // When the support reports a request already in progress on this thread, this nested
            // call is left alone.
            if (AbstractServletByteBuddyAdviceSupport.INSTANCE.isInRequest()) {
                return AbstractServletByteBuddyAdviceSupport.SKIP_EXIT;
            }

            String contentType = req.getContentType();

            // Only a non-form body is wrapped. getContentLength returns -1 when the length is
            // unknown, so length -1 with no content type is wrapped, while length 0 or a
            // form-urlencoded body is not.
            if (req.getContentLength() != 0 &&
                    (contentType == null ||
                            !contentType.contains("application/x-www-form-urlencoded"))) {
                // Because the argument has readOnly = false, this assignment replaces the request
                // passed to service.
                req = (HttpServletRequest) AbstractServletByteBuddyAdviceSupport.INSTANCE.wrapRequest(req,
                        HttpServletRequestWrapper.class);
            }
            resp = (HttpServletResponse) AbstractServletByteBuddyAdviceSupport.INSTANCE.wrapResponse(resp,
                    HttpServletResponseWrapper.class);

            String contextPath = req.getContextPath();
            boolean shouldSkip = AbstractServletByteBuddyAdviceSupport.INSTANCE.registerRequest(
                    contextPath, req, HttpServletRequest.class, resp,
                    HttpServletResponse.class);
            // Returning null makes skipOn bypass the service body.
            if (shouldSkip) {
                return null;
            }

            return AbstractServletByteBuddyAdviceSupport.CLOSE_REQUEST_IN_EXIT;
        }

        /**
         * Runs on both normal and exceptional exit; clearRequest receives the original throwable
         * before it may be cleared below.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        static void afterService(
                @Advice.Thrown(readOnly = false, typing = Assigner.Typing.DYNAMIC)
                Throwable thrown,
                @Advice.Enter(typing = Assigner.Typing.DYNAMIC) Object fromEnter) {
            if (fromEnter == AbstractServletByteBuddyAdviceSupport.SKIP_EXIT) {
                return;
            }

            AbstractServletByteBuddyAdviceSupport.INSTANCE.clearRequest(thrown);

            // Clearing the writable thrown value makes service return normally instead of
            // propagating the blocking exception.
            if (thrown instanceof BlockedByNortevelAdviceException) {
                thrown = null;
            }
        }
    }

    /**
     * Follows the same enter/exit protocol as ServletAdvice for FilterChain.doFilter, whose
     * arguments are typed ServletRequest and ServletResponse.
     */
    public static class FilterChainAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class, skipOn = Advice.OnDefaultValue.class)
        static Object beforeDoFilter(
                @Advice.Argument(value = 0, readOnly = false) ServletRequest req,
                @Advice.Argument(value = 1, readOnly = false) ServletResponse resp) {
            // wrapRequest returns Object, so the possibly wrapped request is kept in o and cast to
            // HttpServletRequest only to read the context path; it is also assigned back to req
            // (readOnly = false) so that the rest of the chain receives it.
            Object o = req;
            if (AbstractServletByteBuddyAdviceSupport.INSTANCE.isInRequest()) {
                return AbstractServletByteBuddyAdviceSupport.SKIP_EXIT;
            }

            // Requests or responses that are not HTTP are left untracked.
            if (!(o instanceof HttpServletRequest) || !(resp instanceof HttpServletResponse)) {
                return AbstractServletByteBuddyAdviceSupport.SKIP_EXIT;
            }

            String contentType = req.getContentType();

            if (req.getContentLength() != 0 &&
                    (contentType == null ||
                            !contentType.contains("application/x-www-form-urlencoded"))) {
                o = AbstractServletByteBuddyAdviceSupport.INSTANCE.wrapRequest(o,
                        HttpServletRequestWrapper.class);
                req = (ServletRequest) o;
            }
            resp = (ServletResponse) AbstractServletByteBuddyAdviceSupport.INSTANCE.wrapResponse(resp,
                    HttpServletResponseWrapper.class);

            String contextPath = ((HttpServletRequest) o).getContextPath();
            boolean shouldSkip = AbstractServletByteBuddyAdviceSupport.INSTANCE.registerRequest(
                    contextPath, o, HttpServletRequest.class, resp,
                    HttpServletResponse.class);
            if (shouldSkip) {
                return null;
            }

            return AbstractServletByteBuddyAdviceSupport.CLOSE_REQUEST_IN_EXIT;
        }

        /**
         * thrown is typed Object here, so it is cast for clearRequest; a null value stays null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        static void afterDoFilter(
                @Advice.Thrown(readOnly = false, typing = Assigner.Typing.DYNAMIC)
                Object thrown,
                @Advice.Enter(typing = Assigner.Typing.DYNAMIC) Object fromEnter) {
            if (fromEnter == AbstractServletByteBuddyAdviceSupport.SKIP_EXIT) {
                return;
            }

            AbstractServletByteBuddyAdviceSupport.INSTANCE.clearRequest((Throwable) thrown);

            // Clears the blocking exception so doFilter returns normally.
            if (thrown instanceof BlockedByNortevelAdviceException) {
                thrown = null;
            }
        }
    }
}
