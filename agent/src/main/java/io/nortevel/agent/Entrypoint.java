/*
 * Starts the Nortevel Java agent from premain. It refuses to start without AllPermission when a
 * security manager is active, sets up logging, and checks the token, the app name and the agent's
 * place on the command line before an Entrypoint is built. The constructor chooses backend
 * endpoints once and builds one HTTP client, which the global exception reporter and every runner
 * share. run() installs the dispatcher jar on the bootstrap class loader, puts an
 * ExecutablePayloadCallbackDispatcher into its INSTANCE field and starts framework detection. When
 * a framework is found, its callback adds framework, servlet, SDK and ecosystem hooks, and then
 * starts one runner thread per application with a token, which teardown later interrupts.
 */
package io.nortevel.agent;

import io.nortevel.agent.backend.AgentMessage;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendHttpServiceImpl;
import io.nortevel.agent.backend.EndpointTesting;
import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.backend.ingestion.IngestionBackendHttpService;
import io.nortevel.agent.backend.ingestion.StandaloneSdkIntegration;
import io.nortevel.agent.config.AppConfiguration;
import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.config.GlobalConfigurationImpl;
import io.nortevel.agent.event.SdkMethodCallExecutablePayload;
import io.nortevel.agent.event.ServletSpecVersion;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.FrameworkDetector;
import io.nortevel.agent.framework.generic_servlet.ServletByteBuddyAdviceSupportImpl;
import io.nortevel.agent.framework.generic_servlet.ServletFileUploadPayload;
import io.nortevel.agent.framework.generic_servlet.ServletReadParametersPayload;
import io.nortevel.agent.framework.generic_servlet.ServletResponseCapturePayload;
import io.nortevel.agent.instrumentation.ExceptionReportingAgentBuilderListener;
import io.nortevel.agent.instrumentation.ExecutablePayloadCallbackDispatcher;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.instrumentation.InstrumentationServiceHolder;
import io.nortevel.agent.json.DefaultScrubber;
import io.nortevel.agent.json.ObjectMapperProducer;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.agent.management.DelayedMXBeanRegistration;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.io.Files;
import io.nortevel.agent.relocated.com.google.common.primitives.Longs;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.IngestionHttpClientBuilder;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.runner.Runner;
import io.nortevel.agent.runner.WhitelistingExecutablePayload;
import io.nortevel.agent.session.action.SecurityResponsePayload;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.spring.SpringHttpMessageConverterPayload;
import io.nortevel.agent.tracing.TracingServiceImpl;
import io.nortevel.agent.util.ClassDump;
import io.nortevel.agent.util.FileUtils;
import io.nortevel.agent.util.JvmEnv;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.agent.util.ReferencesForTesting;
import io.nortevel.agent.util.NortevelTasks;
import io.nortevel.agent.util.SystemInformation;
import io.nortevel.ecosystem.Ecosystem;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerBackend;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.logging.LoggingConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.AllPermission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

/**
 * Holds the state that premain builds and that run() and the framework callbacks registered in
 * run() use afterwards.
 */
public class Entrypoint {

    private final Instrumentation instrumentation;
    private final GlobalConfiguration config;
    private final Logger logger;
    /**
     * JVM-wide marker set by the first Nortevel agent that passes the multiple-agent check in
     * checkJvmArguments.
     */
    private static final String NORTEVEL_STARTED_PROPERTY = "nortevel.started";

    /**
     * Filled by NewApplicationCallback only when a runner thread started, and drained by
     * ApplicationTeardownCallback.
     */
    private final Map<Application, Thread> applicationThreadMap = Maps.newHashMap();
    private final DependencyService dependencyService;
    private final GlobalExceptionReporter exceptionReporter;
    private final CloseableHttpClient httpClient;
    private final DelayedMXBeanRegistration jmxRegistration;
    private final EndpointTesting.ChosenEndpoints chosenEndpoints;
    /**
     * Not final because it is assigned in the framework-detected callback, after construction;
     * startRunner hands the current value to each runner.
     */
    private TracingServiceImpl tracingService;

    /**
     * Endpoint choice and the shared HTTP client are built here, before run() checks isDisabled,
     * so they exist even for a disabled agent.
     */
    public Entrypoint(Instrumentation instrumentation, GlobalConfiguration config) {
        this.instrumentation = instrumentation;
        this.config = config;
        this.logger = LoggerFactory.get(getClass());
        this.dependencyService = new DependencyService();
        // Besides the endpoints, the result carries messages that run() reports later through
        // exceptionReporter.
        this.chosenEndpoints = new EndpointTesting(config, logger, JvmTime.get()).determineEndpoints();
        this.httpClient = EntrypointFactories.createHttpClient(config, chosenEndpoints);
        this.exceptionReporter =
                EntrypointFactories.createGlobalExceptionReporter(httpClient, chosenEndpoints, config);
        this.jmxRegistration = new DelayedMXBeanRegistration(config);
    }

    /**
     * Called by the JVM for -javaagent before main. Every failed check returns without throwing,
     * so the host application still starts, only without the agent.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        if (!checkSecurityManagerPermissions()) {
            System.err.println("ERROR Security Manager enabled without proper grants for Nortevel agent");
            return;
        }

        GlobalConfiguration config = new GlobalConfigurationImpl(JvmEnv.get());

        // Must come before checkJvmArguments, whose errors go through getLogger and so reach the
        // configured file or stderr.
        setupLogging(config);

        boolean startOk = checkJvmArguments(config.useSignalsForGlobalEvents());
        if (!startOk) {
            getLogger().error("Invalid agent setup detected, aborting agent startup");
            return;
        }

        // Done before the Entrypoint exists, so the dump settings are already in place when run()
        // installs instrumentation.
        setupByteBuddyDump(config.getByteBuddyDebugDump());
        setupBytecodeDump(config.getAgentBytecodeDebugDump(), instrumentation);

        // Shuts down the shared agent task pool at JVM exit; monitorDebugLog registers its
        // executor with that pool.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                NortevelTasks.getInstance().shutdown();
            }
        });

        Entrypoint entrypoint = new Entrypoint(instrumentation, config);
        entrypoint.run();
    }

    /**
     * Returns false when the token is missing, when an org token comes without an app name, or
     * when another Nortevel agent has already started. Wrong ordering alone is only logged and
     * reported, so it does not stop startup. Example: two Nortevel agents, this one last: count is
     * 2, so the first agent to run sets the property and proceeds, and the second sees it set and
     * returns false.
     */
    private static boolean checkJvmArguments(boolean useSignals) {
        GlobalConfiguration config = new GlobalConfigurationImpl(JvmEnv.get());
        List<String> jvmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();

        InstallCheck installCheck = new InstallCheck(".", jvmArguments);

        int count = installCheck.getNortevelAgentCount();
        boolean isLast = installCheck.isNortevelAgentLast();
        boolean canStartupProceed = true;

        // An app name is required only with an org token; other tokens pass without one.
        if (config.getToken() == null) {
            getLogger().error("Nortevel agent requires a token to be provided");
            canStartupProceed = false;
        } else {
            if (config.isOrgToken() && config.getAppName() == null) {
                getLogger().error("Nortevel agent requires a app_name to be provided");
                canStartupProceed = false;
            }
        }

        // A short-lived backend is built only to report ordering or duplicate-agent problems, and
        // its HTTP client is closed below; scrubbing is disabled for these messages.
        if (count > 1 || !isLast) {
            // The mapper matches the backend chosen below: the ingestion mapper for the signal
            // backend, the legacy mapper for the control endpoint.
            ObjectMapper mapper = useSignals
                ? ObjectMapperProducer.createObjectMapperForIngestion(new SystemInformation())
                : ObjectMapperProducer.createLegacyObjectMapper();

            EndpointTesting.ChosenEndpoints chosenEndpoints = EndpointTesting.noTestEndpoints(config);
            CloseableHttpClient httpClient = EntrypointFactories.createHttpClient(config, chosenEndpoints);
            // With signals, the messages go to ingestion as signals, as the global reporter sends them.
            BackendHttpService backend = useSignals
                    ? new IngestionBackendHttpService(null, new IngestionHttpClientBuilder()
                            .withAlternativeIngestionURL(chosenEndpoints.ingestion.uri.toASCIIString())
                            .withExplicitHttpClient(httpClient)
                            .withCustomObjectWriter(new ScrubbingMapper(mapper, DefaultScrubber.disabled()).getObjectWriter())
                            .createWithoutAuthentication(), config)
                    : BackendHttpServiceImpl.builder(httpClient, config, chosenEndpoints.control.uri)
                            .objectMapper(mapper, DefaultScrubber.disabled(), null)
                            .build();

            // Only reports; canStartupProceed is left unchanged by ordering.
            if (!isLast) {
                getLogger().error("Nortevel agent is expected to be at the last agent of JVM parameters");
                backend.agentMessage(AgentMessage.agentOrderingError());
            }
            if (count > 1) {
                // The system property is JVM-wide, so with several Nortevel agents only the first to
                // get here sets it and proceeds. Every later one sees it set and aborts.
                String isStarted = System.getProperty(NORTEVEL_STARTED_PROPERTY);
                if (isStarted != null) {
                    canStartupProceed = false;
                } else {
                    System.setProperty(NORTEVEL_STARTED_PROPERTY, "yes");
                }
                // Logged and reported by every duplicate agent, including the first one, which
                // still proceeds.
                getLogger().error("Multiple Nortevel agents detected in JVM parameters");
                backend.agentMessage(AgentMessage.multipleNortevelAgentsError());
            }
            // A failed close is only logged at debug and does not change the result.
            try {
                httpClient.close();
            } catch (IOException e) {
                getLogger().debug("Failed closing startup HTTP client: %s", e.getMessage());
            }
        }
        return canStartupProceed;
    }

    /**
     * Watches for a file named like the log file with a "_debug" suffix.
     * Its first line gives a number of seconds during which logging is
     * switched to DEBUG; the file is deleted once read and the previous
     * log level is restored when the time is up.
     *
     * @param config The configuration context of this application
     */
    private void monitorDebugLog(GlobalConfiguration config) {
        NortevelTasks tasks = NortevelTasks.getInstance();
        ThreadFactory threadFactory = tasks.newThreadFactory("debug-log-watch");
        ScheduledExecutorService executor =
                Executors.newSingleThreadScheduledExecutor(threadFactory);
        tasks.registerForJvmShutdown(executor);
        // Serves both as the scheduling interval and as the step subtracted from the remaining
        // debug time on each tick.
        final long period = 5;
        executor.scheduleAtFixedRate(new Runnable() {
            // This state lives in the Runnable and is touched only by the single scheduler thread.
            // Example: the file holds "12"; tick 0 sets 12 and switches to DEBUG, ticks 5, 10 and
            // 15 leave 7, 2 and -3, and tick 20 restores the old level, so DEBUG lasts about 20
            // seconds.
            private boolean inDebugSession = false;
            private long debugTimeLeftSeconds;
            private Level backupLogLevel;

            @Override
            public void run() {
                if (!inDebugSession) {
                    File logLocation = config.getLogLocation();
                    File debugLog = new File(logLocation.getAbsolutePath() + "_debug");
                    if (debugLog.exists()) {
                        try {
                            String line = Files.asCharSource(debugLog,
                                            Charsets.UTF_8).readFirstLine();
                            // An empty file or a non-numeric first line leaves the counter
                            // unchanged, which is 0 or below after any earlier session, so no
                            // session starts.
                            Long seconds = line == null ? null : Longs.tryParse(line);
                            if (seconds != null) {
                                debugTimeLeftSeconds = seconds;
                            }
                            // The file is deleted whatever its content, so a new file is needed
                            // for the next session; the result of delete is ignored.
                            debugLog.delete();
                        } catch (IOException e) {
                            // Do nothing this is a simple method to turn on
                            // debug logging
                        }
                    }
                    // Zero or a negative number of seconds starts no session.
                    if (debugTimeLeftSeconds > 0) {
                        inDebugSession = true;
                        LoggingConfiguration logConfig = LoggerFactory.getConfiguration();
                        // Saved so the level in force before the session is restored when it ends.
                        backupLogLevel = logConfig.getMinLogLevel();
                        logConfig.setMinLogLevel(Level.DEBUG);
                    }
                } else {
                    // During a session the debug file is not checked; a new file is picked up on
                    // the first tick after the session ends.
                    if (debugTimeLeftSeconds > 0) {
                        debugTimeLeftSeconds -= period;
                    } else {
                        inDebugSession = false;
                        LoggerFactory.getConfiguration().setMinLogLevel(backupLogLevel);
                    }
                }

                config.getLogLevel();
             }
        }, 0, period, TimeUnit.SECONDS);
    }

    /**
     * Passes when no security manager is installed; otherwise only AllPermission is accepted,
     * since the agent's needs are not checked one by one.
     */
    private static boolean checkSecurityManagerPermissions() {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager == null) {
            return true;
        }
        try {
            // All-or-nothing check of AllPermission
            securityManager.checkPermission(new AllPermission());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * A null folder means dumping is off; otherwise it sets ByteBuddy's dump property under its
     * relocated name.
     */
    private static void setupByteBuddyDump(File dumpFolder) {
        if (dumpFolder == null) {
            return;
        }

        wipeAndRecreateFolder(dumpFolder);
        System.setProperty("io.nortevel.agent.relocated.net.bytebuddy.dump", dumpFolder.getAbsolutePath());
    }

    private static void setupBytecodeDump(File dumpFolder, Instrumentation instrumentation) {
        if (dumpFolder == null) {
            return;
        }

        wipeAndRecreateFolder(dumpFolder);
        ClassDump.installOn(dumpFolder, instrumentation);
    }

    /**
     * Deletes old dump output first so files from earlier runs do not mix with new ones; the
     * result of mkdirs is ignored.
     */
    private static void wipeAndRecreateFolder(File folder) {
        FileUtils.delete(folder);
        folder.mkdirs();
    }

    private static void setupLogging(GlobalConfiguration config) {
        // Sends Commons Logging from the relocated libraries to the agent's own adapter; this is
        // set even in test runs, before the early return.
        System.setProperty("io.nortevel.agent.relocated.org.apache.commons.logging.Log",
                "io.nortevel.agent.logging.CommonsLog");

        if (config.isRunInTest()) {
            return;
        }

        Level level = config.getLogLevel();
        File logLocation = config.getLogLocation();
        IOException ioe = null;

        // If the log file cannot be opened, logging falls back to stderr at ERROR so only errors
        // reach the host's stderr. The failure is logged after the configuration is set, so it
        // goes through the new backend.
        LoggerBackend backend;
        try {
            backend = new LoggerBackend.FileOutput(logLocation);
        } catch (IOException e) {
            backend = new LoggerBackend.Stderr();
            level = Level.ERROR;
            ioe = e;
        }
        LoggerFactory.setConfiguration(new LoggingConfiguration(backend, level));

        if (ioe != null) {
            getLogger().error(ioe, "Failed opening log file (location: %s). Will log at level ERROR to stderr",
                    logLocation);
        }

        // Logged at WARN so the version line passes any minimum level up to WARN.
        getLogger().warn(
                "Nortevel Agent logging initialized. Agent version %s (%s), JRE %s (%s, %s)",
                AgentInformation.getAgentVersion(), AgentInformation.getAgentCommit(),
                System.getProperty("java.vm.name"), System.getProperty("java.runtime.version"),
                System.getProperty("java.vm.vendor")
        );

    }

    /**
     * Used by the static startup methods, which run before an instance and its logger field exist.
     */
    private static Logger getLogger() {
        return LoggerFactory.get(Entrypoint.class);
    }

    /**
     * Steps run in order and any failure returns early, which leaves the agent inactive: debug
     * watch, boot jar, endpoint messages, dispatcher, instrumentation service, framework
     * detection, and last the dependency service.
     */
    private void run() {
        if (this.config.isDisabled()) {
            logger.warn("Nortevel agent is disabled");
            return;
        }

        // Uncaught exceptions in agent task threads get reported
        NortevelTasks.getInstance().setUncaughtExceptionHandler(
                exceptionReporter.createUncaughtExceptionHandler());

        monitorDebugLog(config);

        // The boot jar must be installed first because installCallbackDispatcher needs its
        // dispatcher class from the bootstrap loader.
        JarFile bootJar = InstrumentationService.installDispatcherOnBootstrapCL(instrumentation);
        if (bootJar == null) {
            logger.error("Failed to install dispatcher on bootstrap ClassLoader");
            return;
        }

        InstrumentationService.BOOT_JAR = bootJar;

        // send endpoint detection results
        for (AgentMessage message : chosenEndpoints.messages) {
            exceptionReporter.report(message);
        }

        // Plug the agent's dispatcher into the class loaded on the bootstrap class loader
        if (!installCallbackDispatcher(exceptionReporter)) {
            logger.error("Unable to get callback dispatcher");
            return;
        }

        ExceptionReportingAgentBuilderListener agentListener =
                new ExceptionReportingAgentBuilderListener(exceptionReporter);
        // Transformation errors for the listed classes are not reported by this listener.
        agentListener.setClassesForIgnoringErrors(InstrumentationService.CLASSES_FOR_IGNORING_AGENT_ERRORS);

        InstrumentationService service = new InstrumentationService(
                instrumentation,
                agentListener,
                this.config.getIgnoredPackagesPrefixes());
        // Published statically so ApplicationTeardownCallback can reach the service to remove an
        // application's instrumentation.
        InstrumentationServiceHolder.INSTANCE = service;

        // At first this holds only the detector and JMX hooks; framework-specific hooks are added
        // later by the detector callback through instrumentMore.
        InstrumentationConfiguration config = frameworkDetectorInstrConfig(service);
        config = config.merge(jmxRegistration.createInstrumentationConfiguration());

        service.instrumentMore(config);

        dependencyService.installOn(instrumentation);

        logger.debug("Finished premain");
    }

    /**
     * Class.forName from the agent's loader delegates up to the bootstrap loader, and a null class
     * loader means the class really came from there. Because bootstrap classes are visible from
     * every class loader, the static INSTANCE field gives instrumented code one shared handle to
     * the agent's dispatcher.
     */
    private boolean installCallbackDispatcher(GlobalExceptionReporter reporter) {

        Class<?> acdClass;
        try {
            acdClass = Class.forName("java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher");
        } catch (ClassNotFoundException e) {
            logger.error(e, "AbstractCallbackDispatcher not found");
            return false;
        }
        if (acdClass.getClassLoader() != null) {
            logger.error("AbstractCallbackDispatcher was not loaded on the bootstrap classloader!");
            return false;
        }
        try {
            Field instanceField = acdClass.getField("INSTANCE");
            ExecutablePayloadCallbackDispatcher dispatcher = new ExecutablePayloadCallbackDispatcher();
            dispatcher.setGlobalExceptionReporter(reporter);
            // INSTANCE is static, so the receiver is null.
            instanceField.set(null, dispatcher);
        } catch (NoSuchFieldException e) {
            logger.error(e, "AbstractCallbackDispatcher.INSTANCE not found");
            return false;
        } catch (IllegalAccessException e) {
            logger.error(e, "Error setting AbstractCallbackDispatcher.INSTANCE");
            return false;
        } catch (Exception e) {
            logger.error(e, "Error setting Callback dispatcher");
            return false;
        }
        if (acdClass.getClassLoader() != null) {
            logger.error("dispatcher is not loaded in bootstrap classloader");
            return false;
        }
        return true;
    }

    /**
     * Hooks applied whatever the framework is, most of them built for the detected framework; the
     * builder keeps the order in which they are added.
     */
    private InstrumentationConfiguration panApplicationInstrConfig(Framework framework) {
        ImmutableList.Builder<HookSpec> builder =
                new ImmutableList.Builder<HookSpec>()
                        .add(
                                WhitelistingExecutablePayload.HOOK_SPEC,
                                SecurityResponsePayload.createHookSpec(),
                                ServletByteBuddyAdviceSupportImpl.createBodyReadStartHookSpec(framework),
                                ServletByteBuddyAdviceSupportImpl.createBodyReadEndHookSpec(framework),
                                ServletByteBuddyAdviceSupportImpl.createBodyWriteStartHookSpec(framework),
                                ServletByteBuddyAdviceSupportImpl.createBodyWriteEndHookSpec(framework)
                        );

        builder.addAll(SdkMethodCallExecutablePayload.createHookSpecs(framework));
        StandaloneSdkIntegration standaloneSdkIntegration = new StandaloneSdkIntegration(config, framework);
        builder.addAll(standaloneSdkIntegration.createHookSpecs());
        builder.addAll(SpringHttpMessageConverterPayload.createHookSpecs(framework));
        builder.addAll(ServletFileUploadPayload.createHookSpecs(framework));
        builder.addAll(ServletReadParametersPayload.createHookSpecs());
        builder.addAll(ServletResponseCapturePayload.createHookSpecs(framework));
        builder.addAll(ServletSpecVersion.createHookSpecs());
        return new InstrumentationConfiguration(builder.build());
    }

    private InstrumentationConfiguration frameworkDetectorInstrConfig(final InstrumentationService service) {
        // apply is synchronized on this Function, so two framework detections do not interleave.
        // Each detection reassigns tracingService and the test references, so the last framework
        // found wins for those fields.
        FrameworkDetector detector = new FrameworkDetector(new Function<Framework, Void>() {
            @Override
            public synchronized Void apply(Framework foundFramework) {
                logger.info("Installing framework %s", foundFramework);

                ReferencesForTesting.FRAMEWORK = foundFramework;
                jmxRegistration.registerFramework(foundFramework);

                // register new application callbacks so that we know when application are started and
                // can differentiate application instrumentation
                foundFramework.setNewApplicationCallback(new NewApplicationCallback(foundFramework));
                foundFramework.setApplicationTeardownCallback(new ApplicationTeardownCallback());

                foundFramework.setRequestStartCallback(new RequestLifecycleCallback.StartRequestCallback(foundFramework));
                foundFramework.setRequestEndCallback(RequestLifecycleCallback.END_REQUEST_CALLBACK);

                // The framework's own hooks, the pan-application hooks and the ecosystem hooks are
                // merged and installed in a single instrumentMore call.
                InstrumentationConfiguration instrConfig =
                        new InstrumentationConfiguration(foundFramework.getFrameworkHooks());

                instrConfig = instrConfig.merge(panApplicationInstrConfig(foundFramework));

                // The tracing service is created for the found framework and shared by the
                // Ecosystem hooks and the runners started afterwards.
                tracingService = new TracingServiceImpl(foundFramework);
                Ecosystem ecosystem = new Ecosystem(tracingService);
                InstrumentationConfiguration ecoSysConf = new InstrumentationConfiguration(ecosystem.getHookSpecs());
                service.instrumentMore(instrConfig.merge(ecoSysConf));
                return null;
            }
        }, exceptionReporter);
        ReferencesForTesting.FRAMEWORK_DETECTOR = detector;
        return detector.createInstrumentationConfiguration();
    }

    /**
     * An application without a token gets no thread and no map entry, so its later teardown only
     * logs that no thread was found.
     */
    private class NewApplicationCallback implements Function<Application, Void> {
        private final Framework framework;

        private NewApplicationCallback(Framework framework) {
            this.framework = framework;
        }

        @Override
        public Void apply(Application app) {
            logger.info("Found new application (%s), trying to start runner thread", app);
            Optional<Thread> t = startRunner(app, framework, config);

            if (t.isPresent()) {
                // The map is keyed by Application, so reporting the same application again
                // replaces the earlier thread, which is then no longer tracked.
                applicationThreadMap.put(app, t.get());
            }

            return null;
        }
    }

    /**
     * Interrupts the runner, waits up to two seconds for it to exit, and then removes the
     * application's instrumentation if it is tagged, whether or not the thread has exited.
     */
    private class ApplicationTeardownCallback implements Function<Application, Void> {
        @Override
        public Void apply(Application app) {
            Thread t = applicationThreadMap.remove(app);
            if (t == null) {
                logger.info("On application teardown, could not find the " +
                                "thread for application %s",
                        app);
                return null;
            }

            logger.info("Detected teardown of application %s, notifying " +
                            "corresponding runner thread %s",
                    app, t.getName());
            // The interrupt is the only stop signal the runner receives from here.
            t.interrupt();

            waitForThreadExit(t);

            if (InstrumentationServiceHolder.INSTANCE.hasTag(app)) {
                logger.warn("Nullifying instrumentation for application %s" +
                                "in ApplicationTeardownCallback", app);
                InstrumentationServiceHolder.INSTANCE.deinstrument(app);
            }
            return null;
        }

        /**
         * Waits at most 2000 ms. Example: a runner that exits after 300 ms is logged as exited in
         * about 300 ms, while a runner still alive is logged and left running.
         */
        private void waitForThreadExit(Thread t) {
            long start = System.currentTimeMillis();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                logger.warn("Wait for runner thread %s to exit was " +
                        "interrupted", t.getName());
            }
            if (t.isAlive()) {
                logger.warn("Runner thread %s did not exit in 2 seconds. " +
                        "Ignoring this and continuing", t.getName());
            } else {
                long end = System.currentTimeMillis();
                logger.info("Thread %s exited in %d ms", t.getName(), end - start);
            }
        }
    }

    private Optional<Thread> startRunner(Application app, Framework framework, GlobalConfiguration config) {
        // A test configuration override replaces both the configuration and the endpoints for this
        // runner only.
        EndpointTesting.ChosenEndpoints endpoints = chosenEndpoints;
        if (ReferencesForTesting.CONFIG_OVERRIDE != null) {
            config = ReferencesForTesting.CONFIG_OVERRIDE;
            logger.info("Using test configuration override: %s", config);
            endpoints = EndpointTesting.noTestEndpoints(config);
        }
        // The token is looked up per application context path, so a global token alone is not
        // enough when the app configuration has none.
        AppConfiguration appConfiguration = config.getAppConfiguration(app.getContextPath());
        if (appConfiguration.getToken() == null) {
            logger.warn("No token available for application %s. Aborting runner startup.", app);
            return Optional.absent();
        }
        Runner runner = EntrypointFactories.createRunner(
                framework,
                dependencyService,
                httpClient,
                endpoints,
                app, config, tracingService);
        // Held weakly so tests can reach the latest runner without keeping it alive.
        ReferencesForTesting.LAST_RUNNER = new WeakReference<>(runner);
        if (ReferencesForTesting.NEW_RUNNER_SIGNAL != null) {
            ReferencesForTesting.NEW_RUNNER_SIGNAL.countDown();
        }

        // Each runner gets its own named thread, and uncaught exceptions from it go to the global
        // reporter.
        Thread t = new Thread(null, runner, "nortevel-runner-" + app.getSimpleName());
        t.setUncaughtExceptionHandler(exceptionReporter.createUncaughtExceptionHandler());
        t.start();

        return Optional.of(t);
    }
}
