/*
 * Assembles an Apache HttpClient from fluent settings: the with-methods only store values in
 * fields, and createHttpClient reads them all at once to build a request config, an optional proxy
 * route with credentials, connection limits and the TLS socket factory. Both timeouts must be set
 * before createHttpClient, because their -1 defaults are rejected. The TLS setup takes one of two
 * paths. One is the platform default, or, with certificate checking off, a context that accepts
 * any chain. The other uses a classpath key store as trust material, with one pinned TLS version
 * and a cipher list chosen from ordered preference tiers.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.config.ProxyConfig;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.org.apache.http.HttpHost;
import io.nortevel.agent.relocated.org.apache.http.auth.AuthScope;
import io.nortevel.agent.relocated.org.apache.http.auth.UsernamePasswordCredentials;
import io.nortevel.agent.relocated.org.apache.http.client.config.RequestConfig;
import io.nortevel.agent.relocated.org.apache.http.conn.ssl.DefaultHostnameVerifier;
import io.nortevel.agent.relocated.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import io.nortevel.agent.relocated.org.apache.http.impl.NoConnectionReuseStrategy;
import io.nortevel.agent.relocated.org.apache.http.impl.client.BasicCredentialsProvider;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.relocated.org.apache.http.impl.client.HttpClientBuilder;
import io.nortevel.agent.relocated.org.apache.http.ssl.SSLContexts;
import io.nortevel.agent.relocated.org.apache.http.ssl.TrustStrategy;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class CloseableHttpClientBuilder {

    /**
     * Milliseconds a request waits to lease a connection from the pool before failing; passed to
     * setConnectionRequestTimeout.
     */
    private static final int DEFAULT_CONNECTION_BORROW_TIMEOUT = 200;
    private static final int DEFAULT_MAX_REDIRECTS = 2;
    /**
     * Per-route connection cap; the total cap is twice this, so the default allows 80 connections
     * overall.
     */
    public static final int DEFAULT_MAX_CONCURRENT_CONN = 40;
    private final Logger logger;
    private int maxRedirects = DEFAULT_MAX_REDIRECTS;
    private int connectionBorrowTimeoutMs = DEFAULT_CONNECTION_BORROW_TIMEOUT;
    private int maxConcurrentConnections = DEFAULT_MAX_CONCURRENT_CONN;
    /**
     * Both timeouts start at -1 as an unset marker; createHttpClient throws unless each has been
     * set above zero.
     */
    private int connectTimeoutMs = -1;
    private int readTimeoutMs = -1;

    private boolean useEmbeddedKeystore = false;

    /**
     * Evaluated once at class load. Boolean.getBoolean is true only when the property exists and
     * equals "true" ignoring case, so the custom hostname verifier is chosen unless
     * jsse.enableSNIExtension is explicitly set to true, and always when the runtime version
     * starts with 1.6.
     */
    private final static boolean useNortevelHostnameVerifier =
            System.getProperty("java.version").startsWith("1.6") ||
            !Boolean.getBoolean("jsse.enableSNIExtension");

    /**
     * Defaults to a disabled proxy, so createHttpClient sets no proxy route unless withProxyConfig
     * replaces it; a null value here would fail at proxy.isDisabled().
     */
    private ProxyConfig proxy = ProxyConfig.disabled();

    /**
     * Only consulted on the default-keystore path; the embedded key store path does not read it.
     */
    private boolean checkCertificate = true;

    /**
     * A null logger is replaced by a no-op one, so the rest of the class never checks for null.
     */
    public CloseableHttpClientBuilder(Logger logger) {
        this.logger = logger != null ? logger : LoggerFactory.noOpLogger();
    }

    public CloseableHttpClientBuilder withMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }

    public CloseableHttpClientBuilder withConnectionBorrowTimeoutMs(int connectionBorrowTimeoutMs) {
        this.connectionBorrowTimeoutMs = connectionBorrowTimeoutMs;
        return this;
    }

    public CloseableHttpClientBuilder withMaxConcurrentConnections(int maxConcurrentConnections) {
        this.maxConcurrentConnections = maxConcurrentConnections;
        return this;
    }

    public CloseableHttpClientBuilder withConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        return this;
    }

    public CloseableHttpClientBuilder withReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
        return this;
    }

    public CloseableHttpClientBuilder withEmbeddedKeyStore(boolean embeddedKeyStore) {
        this.useEmbeddedKeystore = embeddedKeyStore;
        return this;
    }

    public CloseableHttpClientBuilder withProxyConfig(ProxyConfig proxyConfig) {
        this.proxy = proxyConfig;
        return this;
    }

    public CloseableHttpClientBuilder withCertificateChecking(boolean value) {
        this.checkCertificate = value;
        return this;
    }

    /**
     * Each call builds an independent client from the current field values, so the builder can be
     * reused; the returned client is the caller's to close.
     */
    public CloseableHttpClient createHttpClient() {
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
            throw new IllegalStateException("connectTimeoutMs or readTimeoutMs not set");
        }

        RequestConfig.Builder requestConfig = RequestConfig.custom()
            .setMaxRedirects(maxRedirects)
            .setConnectTimeout(connectTimeoutMs)
            .setConnectionRequestTimeout(connectionBorrowTimeoutMs)
            .setSocketTimeout(readTimeoutMs);

        BasicCredentialsProvider proxyCredentials = null;
        // Credentials are scoped to the proxy's own host and port, so they are offered only to the
        // proxy, not to target servers; with no credentials the provider stays null.
        if (!proxy.isDisabled()) {
            if (proxy.hasCredentials()) {
                proxyCredentials = new BasicCredentialsProvider();
                proxyCredentials.setCredentials(
                        new AuthScope(proxy.getHost(), proxy.getPort()),
                    new UsernamePasswordCredentials(proxy.getUserLogin(), proxy.getUserPassword()));
            }
            requestConfig.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        }

        // Example: maxConcurrentConnections 1 gives at most 1 connection per route and 2 in total.
        // NoConnectionReuseStrategy closes each connection after its response, so every request
        // opens a fresh one. HttpClientBuilder applies the hostname verifier only when it builds
        // its own socket factory, so the verifier choice has no effect once a non-null factory is
        // passed.
        return HttpClientBuilder.create()
            .setMaxConnPerRoute(maxConcurrentConnections)
            .setMaxConnTotal(maxConcurrentConnections * 2)
            .setDefaultRequestConfig(requestConfig.build())
            .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
            .setDefaultCredentialsProvider(proxyCredentials)
            .setSSLHostnameVerifier(useNortevelHostnameVerifier ? new NortevelHostnameVerifier() : null)
            .setSSLSocketFactory(useEmbeddedKeystore ? getEmbeddedKeystoreSSLFactory(logger) : getDefaultSSLFactory())
                .build();
    }

    /**
     * Returns null when certificates are checked, leaving HttpClientBuilder to create its default
     * socket factory from the platform trust store.
     */
    private SSLConnectionSocketFactory getDefaultSSLFactory() {
        if (checkCertificate) {
            return null;
        }
        try {
            logger.warn("Will trust the server certificate UNCONDITIONALLY");
            // The trust strategy returns true for every chain, so the server certificate is
            // accepted without validation.
            SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(new TrustStrategy() {
                        @Override
                        public boolean isTrusted(X509Certificate[] chain,
                                                 String authType) {
                            return true;
                        }
                    })
                    .build();
            @SuppressWarnings("deprecation") SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);
            return factory;
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; checked ones from building the context
            // are wrapped in IllegalStateException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException(e);
        }
    }

    /**
     * This path validates against the embedded store's certificates and uses
     * DefaultHostnameVerifier whatever checkCertificate and useNortevelHostnameVerifier say.
     * Passing null as the trust strategy keeps standard chain validation against that store. The
     * factory is limited to one protocol, and if getCiphers returns null it leaves the context's
     * default cipher suites enabled.
     */
    static SSLConnectionSocketFactory getEmbeddedKeystoreSSLFactory(Logger logger) {
        KeyStore ks = getEmbeddedKeystore(CloseableHttpClientBuilder.class.getClassLoader());
        try {

            SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(ks, null)
                    .build();
            SSLParameters supportedSSLParameters = sslContext.getSupportedSSLParameters();

            @SuppressWarnings("deprecation") SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{getLatestTLSVersion(supportedSSLParameters, logger)},
                    getCiphers(supportedSSLParameters, logger),
                    new DefaultHostnameVerifier());
            return sslSocketFactory;
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {

            throw new IllegalStateException(e);
        }
    }


    /**
     * Keeps protocol names starting with TLSv and sorts them as strings, which puts TLSv1 before
     * TLSv1.1 before TLSv1.2. TLSv1.3 is dropped, then the largest name wins. Example: TLSv1,
     * TLSv1.1, TLSv1.2, TLSv1.3 and SSLv3 filter to four TLS names, lose TLSv1.3, and yield
     * TLSv1.2. If nothing remains, including when TLSv1.3 was the only one, checkState throws
     * IllegalStateException.
     */
    static String getLatestTLSVersion(SSLParameters params, Logger logger) {
        Iterable<String> protocols = Lists.newArrayList(params.getProtocols());

        protocols = Iterables.filter(protocols, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.startsWith("TLSv");
            }
        });

        SortedSet<String> protocolsSet = Sets.newTreeSet(protocols);

        if (protocolsSet.remove("TLSv1.3")) {
            logger.info("Deselecting TLSv1.3");
        }

        Preconditions.checkState(!protocolsSet.isEmpty(), "security provider does not support TLS ");

        String selectedVersion = protocolsSet.last();
        logger.debug("Highest supported TLS version is: %s. No other versions will be used", selectedVersion);
        return selectedVersion;
    }

    /**
     * Preference tiers tried in order by getCiphers: ECDHE with GCM, ECDHE with SHA-2 CBC, ECDHE
     * with SHA-1 CBC, then plain RSA key exchange.
     */
    private final static Set<String> LEVEL_1_SUITE = ImmutableSet.of(
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    );
    private final static Set<String> LEVEL_2_SUITE = ImmutableSet.of(
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"
    );
    private final static Set<String> LEVEL_3_SUITE = ImmutableSet.of(
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
    );
    private final static Set<String> LEVEL_4_SUITE = ImmutableSet.of(
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA"
    );
    private final static List<Set<String>> TRY_SUITES = ImmutableList.of(
            LEVEL_1_SUITE, LEVEL_2_SUITE, LEVEL_3_SUITE, LEVEL_4_SUITE);

    /**
     * Picks the first tier in TRY_SUITES that shares at least one name with the supported set, and
     * returns only that tier's supported members in tier order; later tiers are never mixed in.
     * Example: if only TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 from tier one is supported, the
     * result is that single name and the 256-bit one is logged as unsupported. Returns null when
     * no tier matches.
     */
    static String[] getCiphers(SSLParameters supportedParameters, Logger logger) {

        ImmutableSet<String> supportedCiphers = getSupportedTLSCiphers(supportedParameters);

        for (Set<String> suite : TRY_SUITES) {
            if (!Sets.intersection(supportedCiphers, suite).isEmpty()) {
                // Copies into a mutable list so unsupported names can be removed while iterating;
                // ImmutableSet keeps the declared order, so the result follows it.
                List<String> finalCiphers = Lists.newArrayList(suite);
                for (Iterator<String> iterator = finalCiphers.iterator(); iterator.hasNext(); ) {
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
        logger.warn("No acceptable ciphers found; will fall back to default set");
        return null;
    }

    /**
     * Keeps only names starting with TLS_, dropping other prefixes; the returned set holds each
     * name once.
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
     * Loads the JKS file from the class loader's resources. A missing resource yields a null
     * stream, which try-with-resources accepts without closing, and checkState then throws. That
     * failure and any load error end up wrapped in IllegalStateException.
     */
    static KeyStore getEmbeddedKeystore(ClassLoader cl) {
        try {
            try (InputStream input = cl.getResourceAsStream("cacerts-nortevel")) {
                KeyStore ks = KeyStore.getInstance("JKS");
                Preconditions.checkState(input != null, "missing embedded keystore");
                ks.load(input, "changeit".toCharArray());
                return ks;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasProbableLimitedCryptoSetup() {
        try {
            int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
            return maxKeyLength <= 128;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
