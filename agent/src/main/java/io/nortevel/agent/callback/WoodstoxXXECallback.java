/*
 * Before a Woodstox entity resolution call runs, this decides whether the entity's system id comes
 * from the request and, if so, passes it to the XXE check in the parent. Argument 0 is an input
 * source, 1 a context URL, 4 the system id and 5 a resolver. Woodstox's own URLUtil is loaded
 * reflectively from argument 0's class loader and expands the system id against the context. With
 * body consultation on, the parent's body-based path does the checking. Otherwise the id goes on,
 * with a placeholder body, only when expansion changes the protocol or there was no original
 * context.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.base.Suppliers;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.spring.SpringHttpMessageConverterPayload;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.Map;

public class WoodstoxXXECallback extends XXECallback {

    public WoodstoxXXECallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule, callbackDefinition);
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
            SimplifiedBindingAccessorsStore store) {

        Object customResolver = callCtx.argumentAt(5);
        if (customResolver != null) {
            logger.debug("A custom resolver was specified; skipping callback");
            return NO_ACTION;
        }

        if (!consultBody && !SpringHttpMessageConverterPayload.isConverterExecuting()) {
            logger.debug("Body is not being consulted, and a Spring HttpMessageConverter" +
                    " is not running, so assuming the XML file being parsed is not user" +
                    " input. Skipping callback");
            return NO_ACTION;
        }

        final String systemId = callCtx.argumentAt(4, String.class);
        if (systemId == null) {
            logger.debug("No systemId; skipping callback");
            return NO_ACTION;
        }

        URL ctx = callCtx.argumentAt(1, URL.class);

        final URLUtil urlUtil = getURLUtil(callCtx);
        // When argument 1 is null, the context comes from the input source's "source" property,
        // read by reflection.
        if (ctx == null) {
            // fetch the source URL from the wstx input source object
            UntypedWstxInputSource inputSource = new UntypedWstxInputSource(callCtx.argumentAt(0));
            ctx = inputSource.getSource();
        }

        // This is captured before the current-directory fallback, so the protocol comparison below
        // applies only to a context that came from the call or its input source, never to the
        // default.
        final boolean hadCtxBeforeCurDirFallback = ctx != null;

        if (ctx == null) {
            ctx = urlUtil.urlFromCurrentDir();
        }

        final URL ctxCopy = ctx;
        // Expansion is deferred: on the body path the supplier is only called after the body check
        // passes, so ids that have nothing to do with the request are never expanded.
        Supplier<URL> expandedSystemIdURLProvider = new Supplier<URL>() {
            @Override
            public URL get() {
                return urlUtil.urlFromSystemId(systemId, ctxCopy);
            }
        };
        // This turns the expanded URL into its external form and yields null when expansion yields
        // null.
        Supplier<String> expandedSystemIdProvider = Suppliers.compose(
                ToExternalFormFunction.INSTANCE, expandedSystemIdURLProvider);

        if (consultBody) {
            return doWithBodyConsultation(executionCtx, callCtx, store,
                    ctx.toExternalForm(), systemId, expandedSystemIdProvider);
        }

        /* if we had an original context URL, then abort if the protocol didn't
         * change, since we didn't use the default in current dir case
         */
        URL expandedSystemId = expandedSystemIdURLProvider.get();
        // Example: base file:/app/a.xml with system id b.dtd expands to file:/app/b.dtd, the
        // "file" protocol is unchanged, and no action follows; an id with an http scheme changes
        // the protocol and continues.
        if (hadCtxBeforeCurDirFallback && expandedSystemId != null) {
            String protocolBase = ctx.getProtocol();
            String protocolNew = expandedSystemId.getProtocol();
            if (Objects.equal(protocolBase, protocolNew)) {
                logger.debug("Skipping action because there is a base system id and the " +
                        "protocol didn't change: base=%s system=%s", ctx, systemId);
                return NO_ACTION;
            }
        }

        if (expandedSystemId == null) {
            logger.debug("Skipping action because the systemId %s could not be expanded" +
                    " against base %s", systemId, ctx);
            return NO_ACTION;
        }

        // The parent receives the expanded id as argument 0 and a placeholder string in place of
        // the body, because this path never reads the body.
        CallContext.Enter fakeEnter = new CallContext.Enter(callCtx.getThis(),
                callCtx.getMethod(),
                new Object[]{expandedSystemId.toExternalForm(), "<body was not inspected>"});
        return super.doPre(executionCtx, fakeEnter, store);
    }

    private URLUtil getURLUtil(CallContext cc) {
        // When argument 0's class was loaded by the bootstrap loader, getClassLoader returns null
        // and the system loader is used. A missing Woodstox URLUtil class surfaces as an
        // UndeclaredThrowableException.
        ClassLoader classLoader = cc.argumentAt(0).getClass().getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        try {
            URLUtil urlUtil = new URLUtil(classLoader.loadClass(
                    "com.ctc.wstx.util.URLUtil"));
            return urlUtil;
        } catch (ClassNotFoundException cnf) {
            throw new UndeclaredThrowableException(cnf);
        }
    }

    private URL tryHarderForContext(URLUtil urlUtil, CallContext.Enter callCtx) {
        UntypedWstxInputSource inputSource = new UntypedWstxInputSource(callCtx.argumentAt(0));
        URL ctx = inputSource.getSource();
        if (ctx == null) {
            ctx = urlUtil.urlFromCurrentDir();
        }
        return ctx;
    }

    /**
     * Wraps a WstxInputSource by class name, so its "source" URL can be read without linking
     * against Woodstox.
     */
    static class UntypedWstxInputSource extends UntypedReference {
        UntypedWstxInputSource(Object obj) {
            super(obj, "com.ctc.wstx.io.WstxInputSource");
        }

        public URL getSource() {
            return getProperty("source", URL.class);
        }
    }

    /**
     * Calls the static urlFromCurrentDir and urlFromSystemId methods of the given class
     * reflectively, using parameter-type arrays built once and shared.
     */
    static class URLUtil {
        private static final Class<?>[] URL_FROM_CURRENT_DIR_PARAM_TYPES =
                new Class<?>[0];
        private static final Class<?>[] URL_FROM_SYSTEM_ID_PARAM_TYPES =
                new Class<?>[]{String.class, URL.class};
        private final Class<?> urlUtilClass;

        URLUtil(Class<?> urlUtilClass) {
            this.urlUtilClass = urlUtilClass;
        }

        public URL urlFromCurrentDir() {
            return (URL) UntypedReference.invokeMethodStatic(urlUtilClass,
                    "urlFromCurrentDir", URL_FROM_CURRENT_DIR_PARAM_TYPES);
        }

        public URL urlFromSystemId(String sysId, URL ctxt) {
            return (URL) UntypedReference.invokeMethodStatic(urlUtilClass,
                    "urlFromSystemId", URL_FROM_SYSTEM_ID_PARAM_TYPES, sysId, ctxt);
        }

    }

    private static enum ToExternalFormFunction implements Function<URL, String> {
        INSTANCE;

        @Override
        public String apply(URL input) {
            if (input == null) {
                return null;
            }
            return input.toExternalForm();
        }
    }
}
