/*
 * Builds the Apache HTTP client for backend calls and checks it with one GET request.
 * buildWithConnectionTests first builds a client through createHttpClient with the builder's
 * default SSL setup. On an SSLException it closes that client, sets useEmbeddedKeystore and
 * rebuilds once with getEmbeddedKeystoreSSLFactory, which trusts only the bundled keystore and
 * pins the TLS version and ciphers chosen by getLatestTLSVersion and getCiphers. Other I/O
 * failures are logged and the tested client is still returned. useEmbeddedKeystore stays set on
 * the builder, so later builds from the same instance start with the embedded keystore.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.config.ProxyConfig;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.com.google.common.io.Closeables;
import io.nortevel.agent.relocated.org.apache.http.HttpHost;
import io.nortevel.agent.relocated.org.apache.http.StatusLine;
import io.nortevel.agent.relocated.org.apache.http.auth.AuthScope;
import io.nortevel.agent.relocated.org.apache.http.auth.UsernamePasswordCredentials;
import io.nortevel.agent.relocated.org.apache.http.client.config.RequestConfig;
import io.nortevel.agent.relocated.org.apache.http.client.methods.CloseableHttpResponse;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpGet;
import io.nortevel.agent.relocated.org.apache.http.conn.ssl.DefaultHostnameVerifier;
import io.nortevel.agent.relocated.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import io.nortevel.agent.relocated.org.apache.http.impl.NoConnectionReuseStrategy;
import io.nortevel.agent.relocated.org.apache.http.impl.client.BasicCredentialsProvider;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.relocated.org.apache.http.impl.client.HttpClientBuilder;
import io.nortevel.agent.relocated.org.apache.http.ssl.SSLContexts;
import io.nortevel.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * Builds an HTTP client used to communicate with the Nortevel backend.
 *
 * This performs clients-specific setup such as:
 * - trust store
 * - SSL protocols
 * - Cipher suites
 */
public class BackendHttpClientBuilder {

    /**
     * Used as both the per-route and the total connection pool limit in createHttpClient.
     */
    public static final int MAX_CONCURRENT_CONN = 40;
    /**
     * How long a request waits to borrow a pooled connection before failing; it is passed as the
     * connection request timeout.
     */
    private static final int CONNECTION_BORROW_TIMEOUT = 200; // in millis
    private static final int MAX_REDIRECTS = 2;


    private GlobalConfiguration config;
    /**
     * Starts as the proxy from the configuration, can be replaced through proxy(), and is read on
     * each build.
     */
    private ProxyConfig proxyConfig;


    /**
     * False until an SSL failure in buildWithConnectionTests, then true for every later build from
     * this builder.
     */
    private boolean useEmbeddedKeystore;


    public BackendHttpClientBuilder(GlobalConfiguration config) {
        Preconditions.checkArgument(config != null);
        this.config = config;
        this.proxyConfig = config.getProxy();
        this.useEmbeddedKeystore = false;
    }

    /**
     * Overrides the default proxy configuration.
     */
    public BackendHttpClientBuilder proxy(ProxyConfig config) {
        // Only affects clients built after this call; the null check keeps createHttpClient from
        // dereferencing a null proxy.
        Preconditions.checkArgument(config != null);
        this.proxyConfig = config;
        return this;
    }

    /**
     * Attempts a connection, retrying with the embedded keystore on SSL errors.
     */
    public CloseableHttpClient buildWithConnectionTests(Logger logger) {
        Preconditions.checkArgument(logger != null);
        // Tests the alternate backend URL when the configuration has one, otherwise the main
        // control URI.
        String url = config.getAltBackendURL().or(EndpointTesting.MAIN_CONTROL_URI).toString();
        final CloseableHttpClient httpClient = createHttpClient(config, proxyConfig, useEmbeddedKeystore, logger);

        try {
            // Any HTTP response counts as reachable. The result only chooses the log wording, and
            // a false result does not trigger a retry.
            boolean success = testConnection(httpClient, url);
            logger.info("connection %s to Nortevel backend %s", (success ? "success" : "error"), url);
        } catch (SSLException e) {
            // SSL error: retry with embedded key store
            if (!useEmbeddedKeystore) {
                logger.warn("SSL connection error, trying with embedded keystore");
                try {
                    httpClient.close();
                } catch (IOException ignored) {
                    // the client is not used anymore
                }
                // Set before recursing so that a second SSL failure in the nested call takes the
                // else branch, which limits the retry to one.
                useEmbeddedKeystore = true;
                return buildWithConnectionTests(logger);
            } else {
                // Only picks the error message; the client from the embedded keystore attempt is
                // still returned.
                if (hasProbableLimitedCryptoSetup()) {
                    logger.error(e, "SSL connection error, please check limited cryptography policy");
                } else {
                    logger.error(e, "SSL connection error");
                }

            }
        }
        catch (IOException e) {
            // work offline
            logger.error(e, "Unable to connect to Nortevel backend %s", url);
        }
        // Reached after a success, a logged I/O error or a second SSL error, and in each case the
        // caller gets the client that was tested.
        return httpClient;
    }

    /**
     * Sends one GET and reports whether a status of 200 or more came back, so 200, 302 and 404 all
     * give true, while a missing status line leaves -1 and gives false. The response is closed in
     * finally, and connection failures, SSLException included, propagate as IOException.
     */
    public static boolean testConnection(CloseableHttpClient httpClient, String url) throws IOException {
        int statusCode = -1;
        HttpGet req = new HttpGet(url);
        CloseableHttpResponse response = httpClient.execute(req);
        try {
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                statusCode = statusLine.getStatusCode();
            }
        } finally {
            response.close();
        }
        return statusCode >= 200;
    }


    CloseableHttpClient createHttpClient(GlobalConfiguration config,
                                                ProxyConfig proxy,
                                                boolean useEmbeddedKeystore,
                                                Logger logger) {



        // Redirects are followed at most twice, and the connect and read timeouts come from the
        // configuration.
        final RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setMaxRedirects(MAX_REDIRECTS)
                .setConnectTimeout(config.getBackendConnectTimeout())
                .setConnectionRequestTimeout(CONNECTION_BORROW_TIMEOUT)
                .setSocketTimeout(config.getBackendReadTimeout());

        // Stays null when the proxy is disabled or has no credentials, so the client then has no
        // default credentials provider.
        BasicCredentialsProvider credsProvider = null;
        if (!proxy.isDisabled()) {
            if (proxy.hasCredentials()) {
                credsProvider = new BasicCredentialsProvider();
                // The credentials are scoped to the proxy's host and port, so they are offered
                // only to the proxy.
                credsProvider.setCredentials(
                        new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUserLogin(), proxy.getUserPassword()));
            }
            // The proxy route is set even when no credentials are configured.
            requestConfig.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        }

        // NoConnectionReuseStrategy closes each connection after its exchange, so the limit of 40
        // bounds concurrent requests rather than idle kept-alive connections. A null SSL factory
        // leaves the builder's default in place.
        return HttpClientBuilder.create()
                .setMaxConnPerRoute(MAX_CONCURRENT_CONN)
                .setMaxConnTotal(MAX_CONCURRENT_CONN)
                .setDefaultRequestConfig(requestConfig.build())
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultCredentialsProvider(credsProvider)
                .setSSLSocketFactory(useEmbeddedKeystore ? getEmbeddedKeystoreSSLFactory(logger) : null)
                .build();
    }



    /**
     * Builds a socket factory that offers a single TLS version and the cipher list from
     * getCiphers, and checks host names with the default verifier. Keystore and SSL context
     * failures surface as IllegalStateException.
     */
    static SSLConnectionSocketFactory getEmbeddedKeystoreSSLFactory(Logger logger) {
        final KeyStore ks = getEmbeddedKeystore(BackendHttpService.class.getClassLoader());
        // With a null trust strategy, the loaded keystore is the only source of trust anchors.
        try {
            // trust only the certificates of the embedded keystore
            final SSLContext sslContext =
                    SSLContexts.custom()
                            .loadTrustMaterial(ks, null)
                            .build();

            // The protocol and cipher choices are made from what this SSL context supports.
            final SSLParameters supportedSSLParameters =
                    sslContext.getSupportedSSLParameters();
            // If getCiphers returns null, the factory gets no cipher list and the socket's
            // defaults apply.
            final SSLConnectionSocketFactory sslSocketFactory =
                    new SSLConnectionSocketFactory(
                            sslContext,
                            new String[]{getLatestTLSVersion(supportedSSLParameters, logger)},
                            getCiphers(supportedSSLParameters, logger),
                            new DefaultHostnameVerifier());


            return sslSocketFactory;



        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picks the highest TLS version name the provider supports, excluding TLSv1.3. For example,
     * from SSLv3, TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 the filter drops SSLv3 and the removal drops
     * TLSv1.3, so the sorted set's last entry, TLSv1.2, is returned. Ordering is by string, and
     * TLSv1 sorts before TLSv1.1 because it is a prefix of it.
     */
    static String getLatestTLSVersion(SSLParameters params, Logger logger) {
        Iterable<String> protocols = Lists.newArrayList(params.getProtocols());
        protocols = Iterables.filter(protocols, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.startsWith("TLSv");
            }
        });

        // TLSv1.3 is deliberately excluded
        SortedSet<String> protocolsSet = Sets.newTreeSet(protocols);
        if (protocolsSet.remove("TLSv1.3")) {
            logger.info("Deselecting TLSv1.3");
        }
        // If no TLSv name is left, this throws IllegalStateException, which escapes
        // getEmbeddedKeystoreSSLFactory.
        Preconditions.checkState(!protocolsSet.isEmpty(), "security provider does not support TLS ");
        String selectedVersion = protocolsSet.last();

        logger.debug("Highest supported TLS version is: %s. No other versions will be used", selectedVersion);
        return selectedVersion;
    }

    /**
     * Cipher levels from the most to the least secure; getCiphers walks them in TRY_SUITES order.
     */
    private static final Set<String> LEVEL_1_SUITE =
            ImmutableSet.of(
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    private static final Set<String> LEVEL_2_SUITE = ImmutableSet.of(
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
    private static final Set<String> LEVEL_3_SUITE = ImmutableSet.of(
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
    /**
     * The last level uses plain RSA key exchange instead of ECDHE and mixes GCM and CBC modes.
     */
    private static final Set<String> LEVEL_4_SUITE = ImmutableSet.of(
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA");

    private static final List<Set<String>> TRY_SUITES = ImmutableList.of(
            LEVEL_1_SUITE, LEVEL_2_SUITE, LEVEL_3_SUITE, LEVEL_4_SUITE);
    /**
     * Returns the supported members of the first level that shares at least one cipher with the
     * provider, in that level's order. For example, if the provider offers only
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 from level 1, the 256 variant is logged and removed
     * and a one-element array comes back, with no lower level mixed in. Returns null when no level
     * matches.
     */
    static String[] getCiphers(SSLParameters supportedParameters,
                               Logger logger) {
        // try suites at decreasing levels of security until one sticks

        final ImmutableSet<String> supportedCiphers = getSupportedTLSCiphers(supportedParameters);
        for (Set<String> suite : TRY_SUITES) {
            if (!Sets.intersection(supportedCiphers, suite).isEmpty()) {
                // Filters a mutable copy because the level sets are immutable; removing through
                // the iterator keeps the loop valid.
                final List<String> finalCiphers = Lists.newArrayList(suite);
                for (Iterator<String> iterator = finalCiphers.iterator();
                     iterator.hasNext(); ) {
                    String c = iterator.next();
                    if (!supportedCiphers.contains(c)) {
                        logger.info("Cipher %s not supported", c);
                        iterator.remove();
                    }
                }
                logger.debug("Using ciphers: %s", finalCiphers);
                return finalCiphers.toArray(new String[finalCiphers.size()]);
            } else {
                logger.info("None of these ciphers are supported: %s", suite);
            }
        }
        // none of the suites is supported by the security provider
        logger.warn("No acceptable ciphers found; will fall back to default set");
        return null;
    }

    /**
     * Keeps only cipher names starting with TLS_, so names with any other prefix never match a
     * level.
     */
    private static ImmutableSet<String> getSupportedTLSCiphers(SSLParameters supportedParameters) {
        Iterable<String> ciphers = ImmutableList.copyOf(supportedParameters.getCipherSuites());
            ciphers = Iterables.filter(ciphers, new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    return input.startsWith("TLS_");
                }
            });
        return ImmutableSet.copyOf(ciphers);
    }


    /**
     * Loads the JKS resource cacerts-nortevel from the given class loader with a fixed password. A
     * missing resource fails the checkState, and that failure and any load error are rethrown
     * wrapped in IllegalStateException. The stream is closed quietly in every case, including when
     * it is null.
     */
    static KeyStore getEmbeddedKeystore(ClassLoader cl) {
        KeyStore ks;
        InputStream js = null;
        try {
            ks = KeyStore.getInstance("JKS");
            js = cl.getResourceAsStream("cacerts-nortevel");

            Preconditions.checkState(js != null, "missing embedded keystore");
            ks.load(js, "changeit".toCharArray());
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            Closeables.closeQuietly(js);
        }

        return ks;
    }

    /**
     * A maximum allowed AES key length of 128 bits or less points to a restricted crypto policy;
     * the answer only selects which SSL error message is logged.
     */
    private static boolean hasProbableLimitedCryptoSetup() {
        try {
            int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
            return maxKeyLength <= 128;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }



}
