/*
 * Checks TomcatLikeURIEncodingResolver.forOldJBoss against two small public classes shaped like a
 * connector request and its connector. Each one reaches the resolver only as an Object inside an
 * UntypedHttpServletRequest. The resolver picks the charset for the URI from the connector's
 * settings. When resolution fails, it falls back to ISO-8859-1, and the failures reach the
 * exception reporter only once across calls.
 */
package io.nortevel.agent.framework.tomcat;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.util.JvmTime;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TomcatLikeURIEncodingResolverTest {

    /**
     * Stands for Catalina's connector Request, behind the facade.
     */
    public static class ConnectorRequest {
        private final Connector connector;
        private final String characterEncoding;

        /**
         * The resolver gets this object only as a plain Object, so it can reach getConnector and
         * getCharacterEncoding only by name.
         */
        ConnectorRequest(Connector connector, String characterEncoding) {
            this.connector = connector;
            this.characterEncoding = characterEncoding;
        }

        public Connector getConnector() {
            return connector;
        }

        public String getCharacterEncoding() {
            return characterEncoding;
        }
    }

    public static class Connector {
        private final String uriEncoding;
        /**
         * When this is true, the request's body encoding is used for the URI in place of
         * uriEncoding.
         */
        private final boolean useBodyEncodingForURI;

        Connector(String uriEncoding, boolean useBodyEncodingForURI) {
            this.uriEncoding = uriEncoding;
            this.useBodyEncodingForURI = useBodyEncodingForURI;
        }

        public String getURIEncoding() {
            return uriEncoding;
        }

        public boolean getUseBodyEncodingForURI() {
            return useBodyEncodingForURI;
        }
    }

    private final List<Throwable> reported = new ArrayList<>();
    /**
     * The reporter is overridden to collect throwables in reported rather than handing them on. It
     * returns no future.
     */
    private final TomcatLikeURIEncodingResolver resolver = TomcatLikeURIEncodingResolver.forOldJBoss(
            new GlobalExceptionReporter(null, JvmTime.get(), null) {
                @Override
                public Future<Boolean> report(Throwable t) {
                    reported.add(t);
                    return null;
                }
            });

    private UntypedHttpServletRequest request(Object connectorRequest) {
        // The class passed alongside the connector request is simply Object.class.
        return new UntypedHttpServletRequest(connectorRequest, Object.class);
    }

    @Test
    void theConnectorDecidesTheCharset() {
        // Cases: with useBodyEncodingForURI false, the connector's UTF-8 wins over the request's
        // UTF-16. With it true, UTF-16 wins. With both encodings null, the result is ISO-8859-1.
        assertEquals(StandardCharsets.UTF_8, resolver.getCharsetFor(
                request(new ConnectorRequest(new Connector("UTF-8", false), "UTF-16"))));
        assertEquals(StandardCharsets.UTF_16, resolver.getCharsetFor(
                request(new ConnectorRequest(new Connector("UTF-8", true), "UTF-16"))));
        assertEquals(StandardCharsets.ISO_8859_1, resolver.getCharsetFor(
                request(new ConnectorRequest(new Connector(null, false), null))));
    }

    @Test
    void failuresGiveTheDefaultAndAreReportedOnce() {
        // A plain Object has no getConnector method, and "no-such-charset" is not a known charset
        // name. Both cases give ISO-8859-1.
        assertEquals(StandardCharsets.ISO_8859_1, resolver.getCharsetFor(request(new Object())));
        assertEquals(StandardCharsets.ISO_8859_1, resolver.getCharsetFor(
                request(new ConnectorRequest(new Connector("no-such-charset", false), null))));
        // Two failed resolutions produce just one report.
        assertEquals(1, reported.size());
    }
}
