/*
 * Reads the first argument as a command and dispatches it: version and help print text, status
 * inspects one or every JVM that JvmTools lists, and log-archive and debug-log-archive zip the log
 * file of each JVM that carries a Nortevel agent. For each JVM, status runs a fixed chain of
 * checks: agents found on the command line, then nortevel-prefixed properties and environment
 * variables, then the resolved configuration, then the security policy. It ends with a backend
 * connection test, and only a failed test triggers the trust store, alternate proxy and
 * cryptography checks. Every report line goes through print to stdout, and the level helpers add
 * an ANSI color chosen once in main. Failures that stop a command are thrown as
 * IllegalStateException, while bad command arguments print usage and exit with status 1.
 */
package io.nortevel.agent;

import io.nortevel.agent.backend.CloseableHttpClientBuilder;
import io.nortevel.agent.backend.EndpointTesting;
import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.config.GlobalConfigurationImpl;
import io.nortevel.agent.config.ProxyConfig;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.io.Files;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;
import io.nortevel.agent.relocated.com.google.common.primitives.Longs;
import io.nortevel.agent.relocated.org.apache.http.StatusLine;
import io.nortevel.agent.relocated.org.apache.http.client.methods.CloseableHttpResponse;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpGet;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.tool.JmxInfo;
import io.nortevel.agent.tool.JvmInfo;
import io.nortevel.agent.tool.JvmTools;
import io.nortevel.agent.util.JvmEnv;
import io.nortevel.logging.Level;
import io.nortevel.logging.LoggerBackend;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.logging.LoggingConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Command-line diagnostics for Nortevel agents in the current user's running JVMs: it checks their
 * setup and collects their log files, printing its report to stdout.
 */
public class Main {


    /**
     * Case-sensitive prefix that selects the target JVM's system properties to echo in status
     * output; NORTEVEL_ENV_PREFIX plays the same role for environment variables.
     */
    private static final String NORTEVEL_PROPERTY_PREFIX = "nortevel.";
    private static final String NORTEVEL_ENV_PREFIX = "NORTEVEL_";
    private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    /**
     * Appended to a log file's name to build the marker file that debug-log-archive writes next to
     * each log.
     */
    private static final String DEBUG_LOG_FILE_SUFFIX = "_debug";
    /**
     * Set once at the start of main and read by wrapColor; it is true only when a console is
     * attached, so redirected output carries no escape codes.
     */
    private static boolean colorOutput;
    /**
     * ANSI escape sequences; ANSI_RESET ends the color so text after a level tag or message
     * returns to the terminal default.
     */
    private static final String ANSI_RESET = "\u001B[0m";
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_GREEN = "\u001B[32m";
    private static final String ANSI_YELLOW = "\u001B[33m";

    /**
     * Logging is set up before anything else so that library code run by the commands writes to
     * stderr. A missing or unknown command prints usage and exits with 1, while help prints usage
     * and returns normally.
     */
    public static void main(String[] args) {

        setupLogging();

        colorOutput = System.console() != null;

        if (args.length < 1) {
            print("missing command");
            usageAndExit();
        } else {
            String command = args[0];
            switch (command) {
                case "version":
                    showVersion();
                    break;
                case "help":
                    usage();
                    break;
                case "status": {
                    if (args.length == 1) {
                        showStatus();
                    } else {
                        String jvmPid = args[1];
                        // tryParse yields null rather than throwing for text such as "abc", and
                        // that null is what routes a bad PID to usage.
                        final Integer pid = Ints.tryParse(jvmPid);
                        if (pid == null) {
                            print("invalid JVM PID = %s", jvmPid);
                            usageAndExit();
                        } else {
                            showStatus(pid);
                        }
                    }
                    break;
                }
                case "debug-log-archive": {
                    // A missing or non-numeric duration falls back to 300 seconds, so
                    // "debug-log-archive x" waits five minutes. A zero or negative value is
                    // accepted and skips the wait entirely.
                    Long duration = null;
                    if (args.length >= 2) {
                        duration = Longs.tryParse(args[1]);
                    }
                    if (duration == null) {
                        duration = TimeUnit.MINUTES.toSeconds(5);
                    }
                    debugLog(duration);
                    break;
                }
                case "log-archive":
                    // Archives the current logs right away without writing any debug marker files.
                    archiveLogFiles(getRunningNortevelLogFiles());
                    break;
                default:
                    print("unknown command %s", command);
                    usageAndExit();
                    break;
            }
        }
    }

    /**
     * Library logging goes to stderr at WARN and above, so stdout carries only the report itself.
     */
    private static void setupLogging() {

        // by default use our log redirection from commons logging
        // to the agent own logging facility
        System.setProperty("io.nortevel.agent.relocated.org.apache.commons.logging.Log",
                "io.nortevel.agent.logging.CommonsLog");

        final LoggerBackend backend = new LoggerBackend.Stderr();
        final LoggingConfiguration configuration = new LoggingConfiguration(
                backend, Level.WARN);
        LoggerFactory.setConfiguration(configuration);
    }

    /**
     * Writes one marker per agent log, waits out the duration with a countdown each second, then
     * archives the same list collected at the start. A JVM started during the wait is therefore
     * not included.
     */
    private static void debugLog(final Long durationSeconds) {

        // mark all agents for DEBUG log
        final List<File> logFiles = getRunningNortevelLogFiles();
        // Each marker file is named after its log with "_debug" appended and holds the duration in
        // seconds, e.g. nortevel.log gets nortevel.log_debug containing "300". A write failure aborts
        // before any waiting.
        for (File logFile : logFiles) {
            File debugFile = getDebugLogFile(logFile);
            try {
                Files.asCharSink(debugFile, Charsets.UTF_8).write(Long.toString(durationSeconds));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // wait until duration ends
        long left = durationSeconds;
        Loop:
        while (left > 0) {
            try {
                print("%d seconds left to wait", left);
                Thread.sleep(1000); // 1s
                left--;
            } catch (InterruptedException e) {
                print("debug log process interrupted");
                break Loop;
            }
        }
        archiveLogFiles(logFiles);
    }

    /**
     * Writes every given log into one new zip archive and prints where it is; with an empty list
     * no archive is created. Any IOException, such as from an unreadable or absent log, is
     * rethrown as IllegalStateException after the stream is closed, and the partial archive file
     * remains on disk.
     */
    private static void archiveLogFiles(final List<File> logFiles) {
        if (logFiles.isEmpty()) {
            print("no running nortevel agent found, nothing to do");
            return;
        }
        ZipOutputStream out = null;
        File archive;
        try {
            // The archive is created in the default temp directory under a generated
            // nortevel-log*.zip name and is kept after exit. Each entry is named by the log's
            // absolute path.
            archive = File.createTempFile("nortevel-log", ".zip");
            out = new ZipOutputStream(new FileOutputStream(archive));
            // Deflater.BEST_COMPRESSION is level 9, trading speed for a smaller archive.
            out.setLevel(Deflater.BEST_COMPRESSION);
            for (File nortevelLogFile : logFiles) {
                final String path = nortevelLogFile.getAbsolutePath();
                print("adding nortevel log file %s", path);
                final ZipEntry entry = new ZipEntry(path);
                out.putNextEntry(entry);
                Files.copy(nortevelLogFile, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closing in finally also runs after a failure; a close error is swallowed so it does
            // not replace the exception already being thrown.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
        }
        // archive is always assigned here, because a createTempFile failure throws before this
        // line is reached.
        print("nortevel log files successfuly archived to %s",
                archive.getAbsolutePath());

    }

    /**
     * Example: /srv/app/logs/agent.log maps to /srv/app/logs/agent.log_debug in the same folder. A
     * log path without a parent folder yields a bare name, which is resolved against this tool's
     * working directory.
     */
    private static File getDebugLogFile(final File logFile) {
        File folder = logFile.getParentFile();
        return new File(folder, logFile.getName() + DEBUG_LOG_FILE_SUFFIX);
    }

    /**
     * Checks each JVM listed by JvmTools and finds its Nortevel agent through InstallCheck, using
     * the JVM's working directory and arguments. It then resolves that JVM's log file path; the
     * path is not checked for existence here.
     */
    private static List<File> getRunningNortevelLogFiles() {
        final List<File> nortevelLogFiles = Lists.newArrayList();
        final List<Integer> list = JvmTools.getList();
        for (Integer id : list) {
            final JvmInfo jvmInfo = JvmTools.forJvm(id);
            final InstallCheck installCheck = new InstallCheck(jvmInfo.getWorkingDirectory(), jvmInfo.getArguments());
            final List<File> agents = installCheck.getJvmAgents();
            File nortevelAgent = null;
            for (File agent : agents) {
                if (installCheck.getNortevelAgentVersion(agent) != null) {
                    // One JVM with more than one Nortevel agent aborts the whole scan, and then no
                    // log file is returned for any JVM.
                    if (null != nortevelAgent) {
                        throw new IllegalStateException("debug log with multiple nortevel agents is not supported");
                    } else {
                        nortevelAgent = agent;
                    }
                }
            }
            // JVMs without a Nortevel agent add nothing, so each JVM contributes at most one log
            // file.
            if (nortevelAgent != null) {
                // The path is added even if no file exists there yet; in that case the later copy
                // in archiveLogFiles throws.
                final File logLocation = logLocationForJvm(jvmInfo);
                nortevelLogFiles.add(logLocation);
            }
        }
        return nortevelLogFiles;
    }

    /**
     * Prefers the log location reported by the running JVM over JMX. A failure or an absent value
     * falls back to the configuration rebuilt from the JVM's properties and environment.
     */
    private static File logLocationForJvm(final JvmInfo jvmInfo) {
        try {
            JmxInfo jmxInfo = JmxInfo.createFromPID(jvmInfo.getPid());
            final Optional<String> logLocation = jmxInfo.getLogLocation();
            if (logLocation.isPresent()) {
                return new File(logLocation.get());
            }
        } catch (final Throwable t) {
            // have to be fault tolerant
            info("could not establish JMX connection with " + jvmInfo.getPid() + ", fallback used: " + t.getMessage());
        }
        final GlobalConfigurationImpl config = new GlobalConfigurationImpl(JvmEnv.from(jvmInfo));
        return config.getLogLocation();
    }

    /**
     * Checks every JVM of the current user in the order JvmTools returns them, printing one status
     * block per JVM, each started by a separator line.
     */
    private static void showStatus() {
        final List<Integer> list = JvmTools.getList();
        String user = System.getProperty("user.name");
        if (list.isEmpty()) {
            error("no running JVM found for user = %s", user);
        } else {
            info("found %d running JVM(s) pid = %s for user %s",
                    list.size(), Arrays.toString(list.toArray()), user);
            for (Integer jvm : list) {
                statusJvm(jvm);
            }
        }
    }

    private static void showStatus(Integer pid) {
        statusJvm(pid);
    }

    /**
     * A null version from DependencyService is shown as "unknown".
     */
    private static void showVersion() {
        String nortevelVersion = DependencyService.getNortevelAgentVersion();
        if (nortevelVersion == null) {
            nortevelVersion = "unknown";
        }
        print("Nortevel agent version = %s", nortevelVersion);
    }

    private static void error(String format, Object... args) {
        log("ERROR", ANSI_RED, format, args);
    }

    private static void info(String format, Object... args) {
        log("INFO ", ANSI_GREEN, format, args);
    }

    private static void warn(String format, Object... args) {
        log("WARN ", ANSI_YELLOW, format, args);
    }

    /**
     * Reports as an error when a Nortevel agent is loaded, and only as a warning for JVMs without
     * one.
     */
    private static void errorIfNortevelAgent(final boolean hasNortevelAgent, final String format, Object... args) {
        if (hasNortevelAgent) {
            error(format, args);
        } else {
            warn(format, args);
        }
    }

    /**
     * Produces lines such as "INFO  | message", with the level padded to five characters so the
     * bars line up. The format text is wrapped in color before String.format fills in args, so the
     * inserted values take the same color.
     */
    private static void log(String level, String color, String format, Object... args) {
        print(wrapColor(level, color) + " | " + wrapColor(format, color), args);
    }

    private static String wrapColor(String s, String color) {
        if (colorOutput) {
            return color + s + ANSI_RESET;
        } else {
            return s;
        }
    }

    private static void separator() {
        print("----------------------------------");
    }

    /**
     * Runs the checks for one JVM in a fixed order. A JVM whose executable path cannot be found
     * gets only an error line, which also keeps checkUnlimitedCryptography from receiving a null
     * path.
     */
    private static void statusJvm(Integer jvm) {

        separator();

        JvmInfo jvmInfo = JvmTools.forJvm(jvm);

        String cwd = jvmInfo.getWorkingDirectory();
        String executable = jvmInfo.getExecutablePath();
        if (executable == null) {
            error("%s, unable to detect executable", jvm);
            return;
        }

        info("%s executable = %s cwd = %s ", jvm, executable, cwd);

        List<String> arguments = jvmInfo.getArguments();

        List<File> nortevelAgents = checkAgents(cwd, arguments);

        Map<String, String> jvmProperties = jvmInfo.getProperties();
        // Maps.filterKeys returns a filtered view, so only entries whose key starts with the
        // prefix are printed.
        Map<String, String> nortevelJvmProperties = Maps.filterKeys(jvmProperties, prefixPredicate(NORTEVEL_PROPERTY_PREFIX));
        printConfig(nortevelJvmProperties, "JVM property");

        Map<String, String> envVariables = jvmInfo.getEnvironmentVariables();
        Map<String, String> nortevelEnvVariables = Maps.filterKeys(envVariables, prefixPredicate(NORTEVEL_ENV_PREFIX));
        printConfig(nortevelEnvVariables, "ENV variable");

        boolean hasNortevelAgent = !nortevelAgents.isEmpty();
        // The environment is built from the target JVM's info, so configuration is resolved from
        // that JVM's properties and variables, not from this process.
        final JvmEnv jvmEnv = JvmEnv.from(jvmInfo);
        GlobalConfiguration config = checkNortevelConfiguration(jvmEnv, hasNortevelAgent);

        checkSecurityPolicy(jvmEnv.getProperties(), nortevelAgents);

        boolean connectOk = checkProxyConnection(jvmEnv, config);

        // The trust store and cryptography checks serve only to diagnose a failed connection, so a
        // reachable backend skips them.
        if (!connectOk) {
            checkCustomTrustStore(jvmInfo.getProperties());
            checkUnlimitedCryptography(jvmInfo, hasNortevelAgent);
        }
    }

    /**
     * Reads the raw javax.net.ssl.trustStore property of the target JVM; a custom store's contents
     * are not inspected here, hence the manual-check warning.
     */
    private static void checkCustomTrustStore(final Map<String, String> jvmProperties) {
        // only warn if agent not ok
        String trustStore = jvmProperties.get(TRUST_STORE_PROPERTY);
        if (trustStore != null) {
            warn("using custom keystore %s, manual check for CA certificate required", trustStore);
        } else {
            info("Using default java trust store");
        }
    }

    /**
     * A missing token is an error only when an agent is loaded, and the log location is printed
     * only in that case. The configuration is returned for the connection check that follows.
     */
    private static GlobalConfiguration checkNortevelConfiguration(JvmEnv jvmEnv, final boolean nortevelAgent) {
        final GlobalConfigurationImpl config = new GlobalConfigurationImpl(jvmEnv);
        final String token = config.getToken();
        if (token == null) {
            errorIfNortevelAgent(nortevelAgent, "Nortevel token not defined");
        }
        if (nortevelAgent) {
            info("Nortevel log file = %s", config.getLogLocation().getAbsolutePath());
        }
        return config;
    }

    /**
     * Tests the backend URL through the configured proxy, using EndpointTesting.MAIN_CONTROL_URI
     * when no alternate URL is set. When a proxy is set, a second direct attempt shows whether the
     * proxy is needed at all. Only on failure are other proxies tried, in this order: JVM http,
     * JVM https, then the proxy environment variables. Each try only prints advice and never
     * changes the returned result.
     */
    private static boolean checkProxyConnection(JvmEnv jvmEnv, final GlobalConfiguration config) {
        final Map<String, String> jvmProperties = jvmEnv.getProperties();
        String backendUrl = config.getAltBackendURL().or(EndpointTesting.MAIN_CONTROL_URI).toASCIIString();
        final ProxyConfig proxy = config.getProxy();
        String proxyString = proxy.isDisabled() ? "disabled" : proxy.toString();
        boolean success = testProxyConnection(config, backendUrl, proxy);
        if (success) {
            info("Connection to %s OK proxy = %s", backendUrl, proxyString);
        } else {
            error("Can't connect to %s, proxy = %s please check network/proxy configuration", backendUrl, proxyString);
        }
        if (!proxy.isDisabled()) {
            // make sure it really does not work without proxy
            boolean withoutProxy = testProxyConnection(config, backendUrl,
                    ProxyConfig.disabled());
            if (withoutProxy) {
                warn("Nortevel is configured to use a proxy %s, but direct connection also works", proxyString);
            }
        }
        if (!success) {
            final String jvmHttpProxy = jvmProxy(jvmProperties.get("http.proxyHost"), jvmProperties.get("http.proxyPort"));
            tryAnotherProxy(config, jvmHttpProxy, "JVM proxy (http)");
            final String jvmHttpsProxy = jvmProxy(jvmProperties.get("https.proxyHost"), jvmProperties.get("https.proxyPort"));
            tryAnotherProxy(config, jvmHttpsProxy, "JVM proxy (https)");
            for (String key : Arrays.asList("http_proxy", "https_proxy", "all_proxy")) {
                // Example: for the key "https_proxy", both "https_proxy" and "HTTPS_PROXY" are
                // looked up, and each one that is set is tried separately. Locale.ENGLISH keeps
                // the upper-casing independent of the default locale.
                for (String s : Arrays.asList(key, key.toUpperCase(Locale.ENGLISH))) {
                    final String value = jvmEnv.getEnv().get(s);
                    if (null != value) {
                        tryAnotherProxy(config, value, "ENV proxy variable " + s);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Builds a fresh client for each attempt, with the configured timeouts, the given proxy and a
     * no-op logger, and closes it after the request. An IOException is printed and reported as
     * false.
     */
    private static boolean testProxyConnection(final GlobalConfiguration config, final String backendUrl, final ProxyConfig proxy) {
        boolean success = false;
        try {
            CloseableHttpClient httpClient = new CloseableHttpClientBuilder(LoggerFactory.noOpLogger())
                    .withConnectTimeoutMs(config.getBackendConnectTimeout())
                    .withReadTimeoutMs(config.getBackendReadTimeout())
                    .withProxyConfig(proxy).createHttpClient();
            try {
                success = testConnection(httpClient, backendUrl);
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
            }
        } catch (IOException e) {
            error("IO error %s", e.getMessage());
        }
        return success;
    }

    /**
     * The response is closed by try-with-resources. Any status of 200 or more counts as reachable,
     * so a 404 still returns true because the server answered. The value -1, kept when there is no
     * status line, returns false, and network failures propagate as IOException.
     */
    public static boolean testConnection(CloseableHttpClient httpClient, String url) throws IOException {
        int statusCode = -1;
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                statusCode = statusLine.getStatusCode();
            }
        }
        return statusCode >= 200;
    }

    /**
     * A null URL, as produced by jvmProxy when the host or port is missing, is skipped. The
     * backend URL is chosen the same way as in checkProxyConnection.
     */
    private static void tryAnotherProxy(final GlobalConfiguration config, final String proxyUrl, final String proxyDescription) {
        if (null == proxyUrl) {
            return;
        }
        ProxyConfig proxy = ProxyConfig.parse(proxyUrl);
        boolean success = testProxyConnection(config, config.getAltBackendURL().or(EndpointTesting.MAIN_CONTROL_URI).toASCIIString(), proxy);
        if (success) {
            warn("Connect to backend with %s proxy works, please configure Nortevel proxy with %s", proxyDescription, proxy);
        } else {
            warn("Try to connect with %s proxy does not allow to reach Nortevel backend", proxy);
        }
    }

    private static String jvmProxy(final String host, final String port) {
        if (host == null || port == null) {
            return null;
        } else {
            return String.format("http://%s:%s/", host, port);
        }
    }

    /**
     * Derives the JRE folder as the parent of the executable's bin folder, so /opt/jdk/bin/java
     * leads to /opt/jdk/lib/security, and reads java.security from there.
     */
    private static void checkUnlimitedCryptography(final JvmInfo jvmInfo, final boolean nortevelAgent) {
        File binFolder = new File(jvmInfo.getExecutablePath()).getParentFile();
        if (binFolder == null) {
            errorIfNortevelAgent(nortevelAgent, "unable to check cryptography setup");
            return;
        }
        File jreFolder = binFolder.getParentFile();
        File libFolder = new File(jreFolder, "lib");
        File securityFolder = new File(libFolder, "security");
        if (!securityFolder.isDirectory()) {
            errorIfNortevelAgent(nortevelAgent,
                    "unable to check cryptography setup %s directory does not exists or is not readable",
                    securityFolder.getAbsolutePath());
            return;
        }
        File javaSecurityConfig = new File(securityFolder, "java.security");
        Properties securityProperties = new Properties();
        loadProperties(javaSecurityConfig, securityProperties);
        // The JVM's java.security.properties either adds to or replaces the base file. A value of
        // "=/etc/x.security" drops what was loaded and reads only that file, while
        // "/etc/x.security" loads on top and overrides matching keys.
        String customJavaSecurityProperties = jvmInfo.getProperties().get("java.security.properties");
        if (customJavaSecurityProperties != null) {
            boolean override = customJavaSecurityProperties.startsWith("=");
            if (override) {
                customJavaSecurityProperties = customJavaSecurityProperties.substring(1);
                securityProperties = new Properties();
            }
            loadProperties(new File(customJavaSecurityProperties), securityProperties);
        }
        // With crypto.policy set to "unlimited", the jar is looked for at
        // security/policy/unlimited/local_policy.jar; without that property it is looked for
        // directly in security.
        File policyParentFolder = securityFolder;
        String cryptoPolicy = securityProperties.getProperty("crypto.policy");
        if (cryptoPolicy != null) {
            policyParentFolder = new File(securityFolder, "policy" + File.separator + cryptoPolicy);
        }
        File localPolicyFile = new File(policyParentFolder, "local_policy.jar");
        // The strength is read from the jar manifest's Crypto-Strength attribute; any other value,
        // including a missing one, counts as limited.
        if (localPolicyFile.isFile() && localPolicyFile.canRead()) {
            Attributes manifestAttributes = DependencyService.getManifestAttributes(localPolicyFile);
            String cryptoStrength = manifestAttributes.getValue("Crypto-Strength");
            if ("unlimited".equals(cryptoStrength)) {
                info("using unlimited cryptography policy");
            } else {
                errorIfNortevelAgent(nortevelAgent, "Using limited cryptography policy file, will not be able to properly connect");
            }
        } else {
            errorIfNortevelAgent(nortevelAgent, "Unable to check for cryptography policy, manual check is required");
        }
    }

    /**
     * A failure is printed, not thrown, and properties keeps whatever was loaded before. A missing
     * java.security therefore still lets the custom file and the policy lookup run.
     */
    private static void loadProperties(File file, Properties properties) {
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            error("unable to load properties %s", file.getAbsolutePath());
        }

    }


    /**
     * Lists every javaagent that InstallCheck finds and returns only those that report a Nortevel
     * version. No Nortevel agent gives a warning and more than one gives an error; with exactly
     * one, the ordering error depends on the flag below.
     */
    private static List<File> checkAgents(String cwd, List<String> arguments) {
        InstallCheck installCheck = new InstallCheck(cwd, arguments);
        List<File> javaAgents = installCheck.getJvmAgents();
        info("detected %d agents ", javaAgents.size());
        List<File> nortevelAgents = Lists.newArrayList();
        // Starts from InstallCheck's ordering result. Any non-Nortevel agent in the list clears the
        // flag.
        boolean isNortevelAgentLast = installCheck.isNortevelAgentLast();
        for (File agent : javaAgents) {
            info("agent = %s", agent.getAbsolutePath());
            String nortevelVersion = installCheck.getNortevelAgentVersion(agent);
            if (nortevelVersion != null) {
                nortevelAgents.add(agent);
                info("Nortevel agent version %s detected", nortevelVersion);
            } else {
                isNortevelAgentLast = false;
            }
        }
        if (nortevelAgents.isEmpty()) {
            warn("no Nortevel agent detected ");
        } else {
            if (nortevelAgents.size() > 1) {
                error("multiple nortevel agents detected");
            } else {
                if (!isNortevelAgentLast) {
                    error("Multiple agents detected and Nortevel agent is not the last in JVM command line");
                }
            }
        }
        return nortevelAgents;
    }

    /**
     * The policy is examined only when the target JVM defines java.security.manager, whatever its
     * value; a manager without java.security.policy is reported as an error.
     */
    private static void checkSecurityPolicy(Map<String, String> jvmProperties, List<File> nortevelAgents) {
        // Only the first Nortevel agent's path is checked against the policy.
        String nortevelAgentPath = nortevelAgents.isEmpty() ? null : nortevelAgents.get(0).getAbsolutePath();
        if (nortevelAgents.size() > 1) {
            error("multiple Nortevel agents found, will only check for %s", nortevelAgentPath);
        }
        final boolean securityManager = jvmProperties.containsKey("java.security.manager");
        if (!securityManager) {
            info("Security Manager disabled");
        } else {
            String policyFile = jvmProperties.get("java.security.policy");
            if (policyFile == null) {
                error("Security Manager enabled without Security Policy, extra configuration required for Nortevel agent");
            } else {
                if (checkPolicyFile(policyFile, nortevelAgentPath)) {
                    info("Security Policy detected: %s with Nortevel agent properly configured", policyFile);
                } else {
                    error("Security Policy detected: %s without proper Nortevel agent configuration", policyFile);
                }
            }
        }
    }

    /**
     * Looks for a grant block for the Nortevel agent spread over three consecutive lines, tracking
     * progress in nortevelOk. State 0 waits for the grant line, 1 for the AllPermission line, 2
     * for the closing "};", and 3 means the block was found. An unreadable file returns false
     * without any message.
     */
    private static boolean checkPolicyFile(String policyFile, String nortevelAgentPath) {
        List<String> lines;
        try {
            lines = Files.readLines(new File(policyFile), Charsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        info("checking policy file %s", policyFile);
        /*
       typically a 3 lines code section like:
       
       grant codeBase "file:/path/to/nortevel-javaagent.jar" {
            permission java.security.AllPermission;
       };
         */
        final Pattern nortevelGrantPattern = Pattern.compile("grant codeBase \"file:(.*nortevel.*\\.jar)\" \\{");
        int nortevelOk = 0;
        for (String line : lines) {
            switch (nortevelOk) {
                case 0:
                    final Matcher matcher = nortevelGrantPattern.matcher(line);
                    if (line.startsWith("grant") && matcher.matches()) {
                        final String policyNortevelAgent = matcher.group(1);
                        // Without a detected Nortevel agent the grant path is only reported and
                        // never counted, so the file cannot pass the check.
                        if (nortevelAgentPath == null) {
                            info("path to Nortevel agent in policy file %s = %s", policyFile, policyNortevelAgent);
                        } else {
                            //noinspection ConstantConditions
                            if (policyNortevelAgent.equals(nortevelAgentPath)) {
                                nortevelOk++;
                            } else {
                                error("Security Policy file %s differs from agent path %s != %s]", policyFile,
                                        policyNortevelAgent, nortevelAgentPath);
                            }
                        }
                    }
                    break;
                case 1:
                    if (line.trim().equals("permission java.security.AllPermission;")) {
                        nortevelOk++;
                    } else {
                        // A mismatch returns to state 0, and the current line is not itself tested
                        // again as a grant line.
                        nortevelOk = 0;
                    }
                    break;
                case 2:
                    if (line.trim().equals("};")) {
                        nortevelOk++;
                    } else {
                        nortevelOk = 0;
                    }
                    break;
                default:
                    // the complete grant block was already found
                    break;
            }
        }
        // Only a complete block yields 3; once it is reached, later lines are ignored, so a later
        // partial grant cannot undo it.
        return nortevelOk == 3;
    }

    /**
     * Prints one line per entry and nothing for an empty map.
     */
    private static void printConfig(Map<String, String> config, String source) {
        for (Map.Entry<String, String> entry : config.entrySet()) {
            info("%s %s=%s", source, entry.getKey(), entry.getValue());
        }
    }

    /**
     * The prefix match is case-sensitive, so "nortevel." applies to JVM properties and "NORTEVEL_" to
     * environment variables.
     */
    private static Predicate<String> prefixPredicate(final String prefix) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.startsWith(prefix);
            }
        };
    }

    /**
     * System.exit(1) ends the whole tool after usage, so callers never continue past this call.
     */
    private static void usageAndExit() {
        usage();
        System.exit(1);
    }

    /**
     * The message is a String.format template, so literal percent signs must be doubled, while
     * values passed as args are inserted as they are.
     */
    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    /**
     * Lists the commands main accepts; the duration for debug-log-archive is optional and defaults
     * to 300 seconds.
     */
    private static void usage() {
        print("Usage:");
        print("");
        print("java -jar nortevel.jar <command>");
        print("");
        print("where <command> is:");
        print("help                         : show this help");
        print("version                      : show current version");
        print("status                       : check status of all running JVMs (for the current user)");
        print("status <pid>                 : check status of JVM whose PID is <pid>");
        print("log-archive                  : creates an archive with all running Nortevel agent logs");
        print("debug-log-archive <duration> : same as log-archive, but make Nortevel agents switch to DEBUG log for a short duration (in seconds)");
    }
}
