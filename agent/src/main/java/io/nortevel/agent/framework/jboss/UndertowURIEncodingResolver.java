/*
 * Finds the charset Undertow uses for a servlet request's query parameters. It takes the Undertow
 * HttpServletRequestImpl, directly or from a ServletRequestWrapper's inner request, reads its
 * exchange, and reflectively calls QueryParameterUtils.getQueryParamEncoding on that exchange.
 * That method is looked up once through the exchange's class loader and cached. A runtime failure
 * is logged and reported, then sets hasFailed, so every later call returns UTF-8 without trying
 * again.
 */
package io.nortevel.agent.framework.jboss;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Throwables;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;

public class UndertowURIEncodingResolver
        implements ServletFramework.URIEncodingResolver {

    private static final String HTTP_SERVLET_REQUEST_IMPL_CLASS =
            "io.undertow.servlet.spec.HttpServletRequestImpl";
    private static final Charset DEFAULT_CHARSET = Charsets.UTF_8;
    private final Logger logger = LoggerFactory.get(getClass());
    /**
     * Stays null until the first successful lookup, and is volatile so other threads see the
     * published Method.
     */
    private volatile Method getQueryParamEncoding;
    private final GlobalExceptionReporter reporter;
    /**
     * Once set, it is never cleared for the life of this resolver.
     */
    private volatile boolean hasFailed;

    public UndertowURIEncodingResolver(GlobalExceptionReporter reporter) {
        this.reporter = reporter;
    }

    private void cacheGetQueryParamEncoding(ClassLoader cl) {

        if (getQueryParamEncoding != null) {
            return;
        }

        try {
            // Both classes come from the loader passed in, which defined the exchange, so the
            // parameter type matches the exchange object's class.
            final Class<?> clazzParamUtils = cl.loadClass(
                    "io.undertow.util.QueryParameterUtils");
            final Class<?> clazzExchange = cl.loadClass(
                    "io.undertow.server.HttpServerExchange");
            getQueryParamEncoding = clazzParamUtils.getMethod(
                    "getQueryParamEncoding", clazzExchange);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Turns checked lookup failures into an unchecked exception, which getCharsetFor
            // catches, so the caller gets the default charset instead.
            throw new UndeclaredThrowableException(e);
        }
    }

    @Override
    public Charset getCharsetFor(UntypedHttpServletRequest request) {
        if (hasFailed) {
            return DEFAULT_CHARSET;
        }
        try {
            return doGetCharsetFor(request);
        } catch (RuntimeException e) {
            hasFailed = true;
            logger.warn(e, "Error obtaining charset for request. Will not be " +
                    "attempted further");
            reporter.report(e);
            return DEFAULT_CHARSET;
        }
    }

    private Charset doGetCharsetFor(UntypedHttpServletRequest request) {
        UntypedReference untypedHttpReqImpl;

        // For a wrapper, the object in its "request" property is treated as the Undertow
        // implementation.
        if (request.isA("javax.servlet.ServletRequestWrapper")) {
            UntypedReference reqWrapper = request.cast(
                    "javax.servlet.ServletRequestWrapper");
            untypedHttpReqImpl = new UntypedReference(
                    reqWrapper.getProperty("request"),
                    HTTP_SERVLET_REQUEST_IMPL_CLASS);
        } else {
            untypedHttpReqImpl = request.cast(HTTP_SERVLET_REQUEST_IMPL_CLASS);
        }

        final Object exchange = untypedHttpReqImpl.getProperty("exchange");
        // The cache keeps the method found through the first exchange's loader, and every later
        // request reuses it.
        cacheGetQueryParamEncoding(exchange.getClass().getClassLoader());
        try {
            // getQueryParamEncoding is static, hence the null target.
            final String charsetName = (String) getQueryParamEncoding
                    .invoke(null, exchange);
            // If the name is null, no encoding was set for this exchange and UTF-8 is used.
            if (charsetName == null) {
                return DEFAULT_CHARSET;
            }
            // An unknown or illegal name throws an unchecked exception here, which reaches
            // getCharsetFor's handler.
            return Charset.forName(charsetName);
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged, while checked ones such as
            // InvocationTargetException are wrapped below.
            Throwables.throwIfUnchecked(e);
            throw new UndeclaredThrowableException(e);
        }
    }
}
