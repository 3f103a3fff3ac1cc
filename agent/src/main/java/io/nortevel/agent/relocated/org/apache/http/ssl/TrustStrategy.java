package io.nortevel.agent.relocated.org.apache.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Interface representing a trust strategy for an X509 certificate chain.
 */
public interface TrustStrategy {

    /**
     * Determines whether an X509 certificate chain should be trusted without
     * consulting trust material configured in the actual trust manager.
     *
     * @param chain the peer certificate chain
     * @param authType the authentication type based on the client certificate
     * @throws CertificateException thrown if the certificate is not trusted or invalid
     * @return true if the certification chain should be trusted without 
     * verification of the trust path, otherwise false.
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
        
}
