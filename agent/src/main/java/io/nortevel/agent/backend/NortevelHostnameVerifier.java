/*
 * Checks hostnames for TLS connections to the backend. The session is accepted as soon as its
 * certificate matches one of the three endpoint hosts from EndpointTesting. If none of them match,
 * the usual check against the requested hostname decides.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.org.apache.http.conn.ssl.DefaultHostnameVerifier;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NortevelHostnameVerifier implements HostnameVerifier {

    private static final Set<String> KNOWN_NORTEVEL_HOSTS =
            ImmutableSet.of(
                    EndpointTesting.MAIN_CONTROL_URI.getHost(),
                    EndpointTesting.FALLBACK_ENDPOINT_URI.getHost(),
                    EndpointTesting.MAIN_INGESTION_URI.getHost()
            );
    /**
     * One shared instance from the HTTP client library, used for every check against the session's
     * certificate.
     */
    private static final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // The known hosts are checked before the requested one, and the first match returns true
        // at once.
        for (String host : KNOWN_NORTEVEL_HOSTS) {
            if (hostnameVerifier.verify(host, sslSession)) {
                return true;
            }
        }
        return hostnameVerifier.verify(hostname, sslSession);
    }
}
