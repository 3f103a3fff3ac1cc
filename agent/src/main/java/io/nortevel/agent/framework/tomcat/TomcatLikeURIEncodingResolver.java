package io.nortevel.agent.framework.tomcat;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.nio.charset.Charset;

/**
 * Finds the charset in which a Catalina-based container (Tomcat, GlassFish, JBoss before
 * Undertow) decodes the query string of a request, as its connector says: the request's
 * character encoding if the connector has useBodyEncodingForURI, else the connector's URIEncoding.
 * The connector is reached through the container's request behind the RequestFacade that the
 * application sees (and behind any request wrappers). On failure the default is returned, and
 * the first failure is reported.
 */
public final class TomcatLikeURIEncodingResolver
        implements ServletFramework.URIEncodingResolver {

    private static final String REQUEST_WRAPPER_CLASS = "javax.servlet.ServletRequestWrapper";
    private static final String REQUEST_FACADE_CLASS = "org.apache.catalina.connector.RequestFacade";
    private static final String CONNECTOR_CLASS = "org.apache.catalina.connector.Connector";

    /**
     * Catalina's charset for URIs and bodies when the connector or the request names none.
     */
    private static final Charset DEFAULT_CHARSET = Charsets.ISO_8859_1;

    private final Logger logger = LoggerFactory.get(getClass());
    private final GlobalExceptionReporter reporter;
    private volatile boolean reportedException;

    TomcatLikeURIEncodingResolver(GlobalExceptionReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * @param cl the loader of Tomcat's classes; it must see the connector classes, else this
     *           throws (and the caller falls back to a constant charset)
     */
    public static TomcatLikeURIEncodingResolver forTomcat(ClassLoader cl,
                                                          GlobalExceptionReporter reporter) {
        checkLoadable(cl, REQUEST_FACADE_CLASS);
        checkLoadable(cl, CONNECTOR_CLASS);
        return new TomcatLikeURIEncodingResolver(reporter);
    }

    /**
     * GlassFish loads its web container in modules that the launcher's loader cl does not see,
     * so its classes are only looked up from each request.
     */
    public static TomcatLikeURIEncodingResolver forGlassfish(ClassLoader cl,
                                                             GlobalExceptionReporter reporter) {
        return new TomcatLikeURIEncodingResolver(reporter);
    }

    /**
     * JBoss loads its web container in modules; its classes are looked up from each request.
     */
    public static TomcatLikeURIEncodingResolver forOldJBoss(GlobalExceptionReporter reporter) {
        return new TomcatLikeURIEncodingResolver(reporter);
    }

    private static void checkLoadable(ClassLoader cl, String className) {
        try {
            cl.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class " + className + " not found in " + cl, e);
        }
    }

    @Override
    public Charset getCharsetFor(UntypedHttpServletRequest request) {
        try {
            return doGetCharsetFor(request);
        } catch (RuntimeException rte) {
            logger.info(rte, "Could not read the URI encoding of the connector; using %s",
                    DEFAULT_CHARSET);
            if (!reportedException) {
                reportedException = true;
                reporter.report(rte);
            }
            return DEFAULT_CHARSET;
        }
    }

    private Charset doGetCharsetFor(UntypedHttpServletRequest request) {
        Object req = request.unwrap();
        while (UntypedReference.isInstanceOf(req, REQUEST_WRAPPER_CLASS)) {
            req = new UntypedReference(req, REQUEST_WRAPPER_CLASS).getProperty("request");
        }
        if (UntypedReference.isInstanceOf(req, REQUEST_FACADE_CLASS)) {
            req = new UntypedReference(req, REQUEST_FACADE_CLASS).getPrivateField("request");
        }

        UntypedReference connectorRequest = new UntypedReference(req);
        UntypedReference connector = new UntypedReference(
                connectorRequest.getProperty("connector"));

        String charsetName;
        if (connector.getProperty("useBodyEncodingForURI", Boolean.class)) {
            charsetName = connectorRequest.getProperty("characterEncoding", String.class);
        } else {
            charsetName = connector.getProperty("URIEncoding", String.class);
        }
        return charsetName != null ? Charset.forName(charsetName) : DEFAULT_CHARSET;
    }
}
