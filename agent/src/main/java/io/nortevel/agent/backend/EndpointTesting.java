/*
 * Chooses the control and ingestion base URIs at startup by probing each main endpoint on its own
 * daemon thread, both under one 30-second deadline. A probe requests the ping path with the
 * default trust setup, then retries with the embedded key store. It records an Endpoint, the
 * failure or a timeout text in the thread's result field. determineEndpoints then uses an Endpoint
 * result as is, and for anything else selects the fallback endpoint and adds an AgentMessage
 * describing the error. Configured alternative URLs bypass probing, and with endpoint testing
 * turned off no threads run at all.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.config.ProxyConfig;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.org.apache.http.client.methods.CloseableHttpResponse;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpGet;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.Logger;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class EndpointTesting {

    public static final URI MAIN_CONTROL_URI = URI.create("https://control.vendor.example/");
    public static final URI MAIN_INGESTION_URI = URI.create("https://ingest.vendor.example/");
    public static final URI FALLBACK_ENDPOINT_URI = URI.create("https://fallback.vendor.example/");
    private static final int GLOBAL_TIMEOUT_MS = 30000;
    /**
     * The fallback always uses the embedded key store and is never probed.
     */
    private static final Endpoint FALLBACK_ENDPOINT = new Endpoint(FALLBACK_ENDPOINT_URI, true);

    public static class Endpoint {
        public final URI uri;
        public final boolean embeddedKeyStore;

        public Endpoint(URI uri, boolean embeddedKeyStore) {
            this.uri = uri;
            this.embeddedKeyStore = embeddedKeyStore;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("uri", uri)
                .add("embeddedKeyStore", embeddedKeyStore)
                .toString();
        }
    }

    /**
     * Message kinds attached to ChosenEndpoints when the control or ingestion fallback is chosen.
     */
    private static final String CONTROL_ERROR_KIND = "back_nortevel_com_unavailable";
    private static final String INGESTION_ERROR_KIND = "ingestion_nortevel_com_unavailable";

    private final GlobalConfiguration globalConfiguration;
    private final Logger logger;
    private final JvmTime jvmTime;
    /**
     * Read once from the configuration and passed to every probe client.
     */
    private final boolean checkCertificate;

    public EndpointTesting(GlobalConfiguration config, Logger logger, JvmTime jvmTime) {
        this.globalConfiguration = config;
        this.logger = logger;
        this.jvmTime = jvmTime;
        this.checkCertificate = config.isCheckCertificate();
    }

    public ChosenEndpoints determineEndpoints() {
        // With testing off, noTestEndpoints returns without starting threads and with an empty
        // message list.
        if (!globalConfiguration.doEndpointTesting()) {
            logger.info("Skipping endpoint testing");
            return noTestEndpoints(globalConfiguration);
        }

        EndpointTestingThread threadControl = new EndpointTestingThread(MAIN_CONTROL_URI,
                globalConfiguration.getAltBackendURL(), globalConfiguration.getProxy());
        threadControl.setName("nortevel-test-control-endpoint");
        // Daemon threads do not keep the JVM alive, so a probe still blocked on the network cannot
        // prevent shutdown.
        threadControl.setDaemon(true);
        EndpointTestingThread threadIngestion = new EndpointTestingThread(MAIN_INGESTION_URI,
                globalConfiguration.getAltIngestionURL(), globalConfiguration.getProxy());
        threadIngestion.setName("nortevel-test-ingestion-endpoint");
        threadIngestion.setDaemon(true);


        threadControl.start();
        threadIngestion.start();

        try {
            // wait for either both result or a global timeout
            waitForThreads(ImmutableList.of(threadControl, threadIngestion), GLOBAL_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting, both probes are interrupted and the
            // caller's interrupt flag is restored. The results read below may then still be null,
            // which selects the fallbacks with "(no message)".
            threadControl.interrupt();
            threadIngestion.interrupt();
            Thread.currentThread().interrupt();
        }

        ChosenEndpoints chosenEndpoints = new ChosenEndpoints();

        // Anything but an Endpoint counts as failure, whether it is an exception, a timeout string
        // or null.
        if (threadControl.result instanceof Endpoint) {
            logger.debug("Using %s for control", threadControl.result);
            chosenEndpoints.control = (Endpoint) threadControl.result;
        } else {
            logger.warn("Selecting fallback endpoint %s for control", FALLBACK_ENDPOINT);
            chosenEndpoints.control = FALLBACK_ENDPOINT;
            // The message uses the result's toString, so an exception contributes its class and
            // message.
            String message = "Error connecting to " + MAIN_CONTROL_URI +
                    ": " + (threadControl.result != null ? threadControl.result : "(no message)");
            chosenEndpoints.messages.add(new AgentMessage(CONTROL_ERROR_KIND, message));
        }

        if (threadIngestion.result instanceof Endpoint) {
            logger.debug("Using %s for ingestion", threadIngestion.result);
            chosenEndpoints.ingestion = (Endpoint) threadIngestion.result;
        } else {
            logger.warn("Selecting fallback endpoint %s for ingestion", FALLBACK_ENDPOINT);
            chosenEndpoints.ingestion = FALLBACK_ENDPOINT;
            String message = "Error connecting to " + MAIN_INGESTION_URI +
                    ": " + (threadIngestion.result != null ? threadIngestion.result : "(no message)");
            chosenEndpoints.messages.add(new AgentMessage(INGESTION_ERROR_KIND, message));
        }

        return chosenEndpoints;
    }

    /**
     * One deadline is shared by all joins, so the second thread only gets what the first left
     * over. Each join waits at least 50 ms, so the total can run past timeoutMs by about 50 ms per
     * thread. Example: if the first join uses 29,980 of 30,000 ms, the second still waits 50 ms. A
     * thread still alive after its join is interrupted and its result replaced by a timeout text.
     */
    private void waitForThreads(Iterable<EndpointTestingThread> threads, int timeoutMs) throws InterruptedException {
        long deadline = jvmTime.currentTimeMillis() + timeoutMs;
        for (EndpointTestingThread t : threads) {
            long remaining = deadline - jvmTime.currentTimeMillis();
            if (remaining < 50) {
                remaining = 50;
            }
            t.join(remaining);
            if (t.isAlive()) {
                t.interrupt();
                t.result = "Timeout for thread " + t.getName();
            }
        }
    }

    /**
     * Uses each configured alternative URL when present, otherwise the main URI, never with the
     * embedded key store, and adds no messages.
     */
    public static ChosenEndpoints noTestEndpoints(GlobalConfiguration config) {
        ChosenEndpoints chosenEndpoints = new ChosenEndpoints();
        chosenEndpoints.control =
                new Endpoint(config.getAltBackendURL().or(MAIN_CONTROL_URI), false);
        chosenEndpoints.ingestion = new Endpoint(config.getAltIngestionURL().or(MAIN_INGESTION_URI), false);
        return chosenEndpoints;
    }


    /**
     * Filled by determineEndpoints or noTestEndpoints; messages gets an entry only when a fallback
     * is selected.
     */
    public static class ChosenEndpoints {
        public Endpoint control;
        public Endpoint ingestion;
        public final List<AgentMessage> messages = Lists.newArrayList();

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("control", control)
                .add("ingestion", this.ingestion)
                .add("messages", messages)
                .toString();
        }
    }

    private class EndpointTestingThread extends Thread {

        private final URI defaultURI;
        private final Optional<URI> alternativeURI;
        private final ProxyConfig proxyConfig;
        /**
         * Volatile because the probe thread writes it while the waiting thread may write a timeout
         * text into it and later reads it.
         */
        private volatile Object result; // Endpoint, Exception or timeout message

        private EndpointTestingThread(URI defaultURI,
                                      Optional<URI> alternativeURI,
                                      ProxyConfig proxyConfig) {
            this.defaultURI = defaultURI;
            this.alternativeURI = alternativeURI;
            this.proxyConfig = proxyConfig;
        }

        @Override
        public void run() {
            // An alternative URL is taken as is, without any request, and never uses the embedded
            // key store.
            if (alternativeURI.isPresent()) {
                logger.info("Selecting alternative url without testing: %s", alternativeURI.get());
                result = new Endpoint(alternativeURI.get(), false);
                return;
            }
            try {
                boolean useEmbeddedStore = testWithStoreVariants(defaultURI);

                result = new Endpoint(defaultURI, useEmbeddedStore);
            } catch (Exception e) {
                logger.warn(e, "Could not contact " + defaultURI);
                this.result = e;
            }
        }

        /**
         * Returns false when the default trust setup succeeds, and true only when the embedded key
         * store retry succeeds. The first failure is logged and swallowed, while an exception from
         * the retry propagates to run.
         */
        private boolean testWithStoreVariants(URI serverUri) throws IOException {
            // try with default config
            try {
                doTest(serverUri, false);
                return false;
            } catch (Exception exception) {
                logger.warn(exception, "Failed request to "
                        + serverUri + "ping: " + exception.getMessage() +
                        ". Trying with custom keystore");
            }

            // try with embedded config
            doTest(serverUri, true);
            return true;
        }


        private void doTest(URI serverUri, boolean embeddedKeyStore) throws IOException {
            logger.debug("Testing endpoint %s %s embedded key store", serverUri, embeddedKeyStore ? "with" : "without");
            // Each attempt builds and closes its own client. Redirects are not followed, so a
            // redirecting endpoint fails the test; the client also allows one connection per route
            // and has a 13 s connect and 7 s read timeout.
            try (CloseableHttpClient httpClient = new CloseableHttpClientBuilder(logger)
                    .withMaxRedirects(0)
                    .withConnectionBorrowTimeoutMs(50)
                    .withMaxConcurrentConnections(1)
                    .withConnectTimeoutMs(13*1000)
                    .withReadTimeoutMs(7*1000)
                    .withEmbeddedKeyStore(embeddedKeyStore)
                    .withCertificateChecking(checkCertificate)
                    .withProxyConfig(proxyConfig)
                    .createHttpClient()) {
                String uri = serverUri.toASCIIString() + "ping";
                CloseableHttpResponse response = httpClient.execute(new HttpGet(uri));
                int statusCode = response.getStatusLine().getStatusCode();
                // Only exactly 200 passes; any other code, such as 204 or 301, throws
                // BadHttpStatusException and counts as a failed attempt.
                if (statusCode != 200) {
                    throw new BadHttpStatusException(statusCode, "Not a 200 response from " + uri
                            + ". Got code " + statusCode);
                }
                logger.debug("Test successful");
            }
        }
    }
}
