/*
 * Wires the agent's per-application services and its shared HTTP plumbing. createHttpClient builds
 * the single HTTP client that the other factories then reuse. createRunner builds queues, metrics,
 * JMX, performance and whitelisting services, plus a backend service that routes between a legacy
 * control endpoint and an ingestion endpoint, and hands them all to one Runner.
 * createGlobalExceptionReporter builds a separate, unscrubbed backend path for uncaught
 * exceptions, run on a single dedicated thread. Within createBackendHttpService the error reporter
 * is created first and pointed at the finished switching service last, so it can report through a
 * service that already depends on it.
 */
package io.nortevel.agent;

import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendHttpServiceImpl;
import io.nortevel.agent.backend.CloseableHttpClientBuilder;
import io.nortevel.agent.backend.EndpointTesting;
import io.nortevel.agent.backend.ErrorListenerBackendHttpService;
import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.backend.SwitchingBackendHttpService;
import io.nortevel.agent.backend.ingestion.IngestionBackendHttpService;
import io.nortevel.agent.config.AppConfiguration;
import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.json.Scrubber;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.monitor.JmxMetricsService;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.performance.PerformanceServiceImpl;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.IngestionHttpClient;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.IngestionHttpClientBuilder;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.runner.ReportMetricCallback;
import io.nortevel.agent.runner.Runner;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.runner.WhitelistingService;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.tracing.TracingServiceImpl;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.agent.util.NortevelTasks;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class EntrypointFactories {
    static Runner createRunner(
            Framework framework,
            DependencyService dependencyService,
            CloseableHttpClient httpClient,
            EndpointTesting.ChosenEndpoints chosenEndpoints,
            Application app,
            GlobalConfiguration globalConfiguration,
            TracingServiceImpl tracingService
    ) {
        // One JvmTime instance is fetched here and passed to both the metrics and performance
        // services, so both read the same clock object.
        JvmTime jvmTime = JvmTime.get();

        // Per-application settings are looked up by the app's context path; the same object drives
        // backend scrubbing and is also given to the Runner.
        AppConfiguration appConfiguration = globalConfiguration
                .getAppConfiguration(app.getContextPath());

        // Both queue limits come from the global configuration, and this one queue set is shared
        // by the whitelisting callback and the Runner.
        NortevelQueues nortevelQueues = new NortevelQueues(
                globalConfiguration.getMaxQueueSize(),
                globalConfiguration.getMaxObservationQueueSize()
        );
        // A single metrics service is shared by the JMX service, the performance service and the
        // Runner.
        MetricsService metricsService = new MetricsService(
                jvmTime
        );

        JmxMetricsService jmxMetrics = new JmxMetricsService(
                ManagementFactory.getPlatformMBeanServer(),
                metricsService,
                app.getSimpleName()
        );

        PerformanceService performanceService = new PerformanceServiceImpl(
                jvmTime,
                metricsService
        );
        // The whitelisting service reports its metrics back into the same queues the Runner
        // consumes, through ReportMetricCallback.
        WhitelistingService whitelistingService =
                new WhitelistingService(new ReportMetricCallback(nortevelQueues));

        BackendHttpService backendHttpService =
                createBackendHttpService(
                        httpClient,
                        chosenEndpoints,
                        globalConfiguration,
                        appConfiguration);

        SecurityResponseService securityResponseService = new SecurityResponseService();

        Runner runner = Runner.newBuilder()
                .backendHttpService(backendHttpService)
                .framework(framework)
                .application(app, appConfiguration)
                .nortevelQueues(nortevelQueues)
                .dependencyService(dependencyService)
                .securityResponseService(securityResponseService)
                .metricsService(metricsService)
                .jmxMetrics(jmxMetrics)
                .performanceService(performanceService)
                .whitelistingService(
                        whitelistingService
                )
                .tracingService(tracingService)
                .build();
        return runner;
    }

    /**
     * Text written in place of scrubbed fields and values when sensitive-data stripping is enabled
     * for the application.
     */
    private static final String REDACTED_BY_NORTEVEL = "<Redacted by Nortevel>";

    private static SwitchingBackendHttpService createBackendHttpService(
            final CloseableHttpClient httpClient,
            final EndpointTesting.ChosenEndpoints chosenEndpoints,
            final GlobalConfiguration globalConfiguration,
            final AppConfiguration appConfiguration) {

        final Scrubber scrubber;
        // The same scrubber goes into both the legacy and the ingestion serializers, so redaction
        // rules apply equally to whichever backend path is used.
        if (!appConfiguration.stripSensitiveData()) {
            scrubber = DefaultScrubber.disabled();

        } else {
            scrubber = DefaultScrubber.builder()
                    .scrubFields(appConfiguration.getSensitiveDataKeys())
                    .scrubValuesRegex(appConfiguration.getSensitiveDataValueRegex())
                    .replacementValue(REDACTED_BY_NORTEVEL)
                    .build();
        }

        // Created before any backend service exists: its target field is only filled in at the end
        // of this method.
        final PostExceptionDeserializationErrorReporter
                errorReporter = new PostExceptionDeserializationErrorReporter();
        final ObjectMapper objectMapperForLegacy = ObjectMapperProducer
                .createLegacyObjectMapper();
        // The legacy service talks to the control endpoint and is the one given the error reporter
        // for deserialization failures.
        final BackendHttpService legacyBackendHttpService = BackendHttpServiceImpl
                .builder(httpClient, globalConfiguration, chosenEndpoints.control.uri)
                .objectMapper(objectMapperForLegacy, scrubber, errorReporter)
                .build();

        final ObjectMapper objectMapperForIngestion = ObjectMapperProducer
                .createObjectMapperForIngestion(new SystemInformation());
        final ScrubbingMapper
                scrubbingMapperForIngestion = new ScrubbingMapper(
                objectMapperForIngestion,
                scrubber);
        // The ingestion client reuses the shared HTTP client, so it has the same timeouts, proxy
        // and key store settings, and serializes through the scrubbing writer.
        final IngestionHttpClient.WithoutAuthentication
                ingestionNoAuth = new IngestionHttpClientBuilder()
                .withAlternativeIngestionURL(
                        chosenEndpoints.ingestion.uri.toASCIIString())
                .withExplicitHttpClient(httpClient)
                .withCustomObjectWriter(
                        scrubbingMapperForIngestion.getObjectWriter()
                )
                .createWithoutAuthentication();

        // The ingestion service is also handed the legacy service, alongside the unauthenticated
        // ingestion client.
        final BackendHttpService ingestionHttpService =
                new IngestionBackendHttpService(
                        legacyBackendHttpService,
                        ingestionNoAuth,
                        globalConfiguration
                );

        SwitchingBackendHttpService switchingBackendHttpService =
                new SwitchingBackendHttpService(
                        legacyBackendHttpService,
                        ingestionHttpService
                );

        // Filled in only now, because the switching service wraps the legacy service, which
        // already holds this reporter; reportError depends on this assignment having happened.
        errorReporter.backendHttpService = switchingBackendHttpService;
        return switchingBackendHttpService;
    }

    static CloseableHttpClient createHttpClient(
            final GlobalConfiguration globalConfiguration,
            final EndpointTesting.ChosenEndpoints chosenEndpoints) {
        Logger backendLogger = LoggerFactory.get(EntrypointFactories.class);
        // The embedded key store is switched on if either the control or the ingestion endpoint
        // asks for it, since one client serves both.
        boolean embeddedKeyStore = chosenEndpoints.control.embeddedKeyStore ||
                chosenEndpoints.ingestion.embeddedKeyStore;
        final CloseableHttpClient httpClient = new CloseableHttpClientBuilder(backendLogger)
                .withConnectTimeoutMs(globalConfiguration.getBackendConnectTimeout())
                .withReadTimeoutMs(globalConfiguration.getBackendReadTimeout())
                .withProxyConfig(globalConfiguration.getProxy())
                .withEmbeddedKeyStore(embeddedKeyStore)
                .withCertificateChecking(globalConfiguration.isCheckCertificate())
                .createHttpClient();

        // Closes the shared client when the JVM exits; every service built from it loses its
        // connection at that point.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // Any IOException from closing is dropped, since nothing more can be done
                    // during shutdown.
                    httpClient.close();
                } catch (IOException ignored) {

                }
            }
        });

        return httpClient;
    }

    static GlobalExceptionReporter createGlobalExceptionReporter(
            final CloseableHttpClient httpClient,
            final EndpointTesting.ChosenEndpoints chosenEndpoints,
            final GlobalConfiguration globalConfiguration) {
        final Scrubber disabledScrubbed = DefaultScrubber.disabled();
        final BackendHttpService readGlobalBackendService;
        // The flag chooses between the legacy control endpoint and the ingestion endpoint for
        // global events; in both cases scrubbing is disabled.
        if (!globalConfiguration.useSignalsForGlobalEvents()) {
            // Unlike the per-application service, this one is given no error reporter.
            readGlobalBackendService = BackendHttpServiceImpl
                    .builder(httpClient, globalConfiguration, chosenEndpoints.control.uri)
                    .objectMapper(
                            ObjectMapperProducer.createLegacyObjectMapper(),
                            disabledScrubbed,
                            null // no error reporter
                    )
                    .build();
        } else {
            // no additional scrubbing when reporting on uncaught exceptions
            final ObjectMapper objectMapperForIngestion = ObjectMapperProducer
                    .createObjectMapperForIngestion(new SystemInformation());
            final ScrubbingMapper
                    scrubbingMapperForIngestion = new ScrubbingMapper(
                    objectMapperForIngestion,
                    disabledScrubbed);
            final IngestionHttpClient.WithoutAuthentication
                    ingestionNoAuth = new IngestionHttpClientBuilder()
                    .withAlternativeIngestionURL(
                            chosenEndpoints.ingestion.uri.toASCIIString())
                    .withExplicitHttpClient(httpClient)
                    .withCustomObjectWriter(
                            scrubbingMapperForIngestion.getObjectWriter()
                    )
                    .createWithoutAuthentication();

            // No legacy service is passed here, so this ingestion service has no legacy
            // counterpart to work with.
            readGlobalBackendService =
                    new IngestionBackendHttpService(
                            null,
                            ingestionNoAuth,
                            globalConfiguration
                    );
        }

        // Backend errors from either branch reach a listener that logs them.
        BackendHttpService globalBackendService = new ErrorListenerBackendHttpService(
                new ErrorListenerBackendHttpService.BackendErrorListener.LoggingBackendErrorListener(),
                readGlobalBackendService
        );

        // A single thread named for exception reporting sends reports in order, and it is
        // registered so it is handled at JVM shutdown.
        ThreadFactory threadFactory =
                NortevelTasks.getInstance().newThreadFactory("exc-report");
        ExecutorService executorService = Executors.newSingleThreadExecutor(threadFactory);
        NortevelTasks.getInstance().registerForJvmShutdown(executorService);

        return new GlobalExceptionReporter(
                globalBackendService,
                JvmTime.get(),
                executorService
        );
    }

    /**
     * Reports deserialization errors as NORTEVEL_EXCEPTION events.
     */
    private static class PostExceptionDeserializationErrorReporter implements ErrorReportingAware.ErrorReporter {

        /**
         * Set by createBackendHttpService once the switching service exists; it stays null until
         * then.
         */
        private BackendHttpService backendHttpService;

        @Override
        public void reportError(Exception e) {
            // Wraps the deserialization failure as an exception event and sends it through the
            // switching backend service.
            backendHttpService.nortevelException(ExceptionEvent.fromException(e));
        }
    }
}
