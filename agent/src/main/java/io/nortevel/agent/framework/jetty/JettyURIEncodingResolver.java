/*
 * Picks the charset for decoding a Jetty request's query string. It uses the charset named by the
 * request's queryEncoding attribute when that is a valid name. Otherwise it uses a default fixed
 * at construction from the org.eclipse.jetty.util.UrlEncoding.charset system property, or UTF-8.
 */
package io.nortevel.agent.framework.jetty;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.nio.charset.Charset;

public class JettyURIEncodingResolver
        implements ServletFramework.URIEncodingResolver {

    private final Charset defaultCharset;
    private final GlobalExceptionReporter reporter;
    private final Logger logger = LoggerFactory.get(getClass());
    /**
     * Reports only the first invalid attribute charset, while every one is still logged.
     */
    private volatile boolean reportedException;

    private static final String QUERY_ENCODING_ATTR =
            "org.eclipse.jetty.server.Request.queryEncoding";

    public JettyURIEncodingResolver(GlobalExceptionReporter reporter) {
        this.reporter = reporter;

        final String property =
                System.getProperty("org.eclipse.jetty.util.UrlEncoding.charset");
        // A property of "ISO-8859-1" sets that charset as the default, while an unknown name
        // throws, is logged and reported, and UTF-8 stays.
        Charset defaultCharset = Charsets.UTF_8;
        if (property != null) {
            try {
                defaultCharset = Charset.forName(property);
            } catch (RuntimeException rte) {
                logger.warn(rte, "Could not get charset %s", property);
                this.reporter.report(rte);
            }
        }
        this.defaultCharset = defaultCharset;
    }

    @Override
    public Charset getCharsetFor(UntypedHttpServletRequest request) {
        final Object attribute = request.getAttribute(QUERY_ENCODING_ATTR);
        // An absent or non-String attribute skips straight to the default.
        if (attribute instanceof String) {
            try {
                return Charset.forName((String) attribute);
            } catch(RuntimeException rte) {
                logger.info(rte, "Invalid charset specified in %s: %s",
                        QUERY_ENCODING_ATTR, attribute);
                if (!reportedException) {
                    reporter.report(rte);
                    reportedException = true;
                }
            }
        }
        // Reached when the attribute is missing, is not a String, or names a charset that cannot
        // be loaded.
        return defaultCharset;
    }
}
