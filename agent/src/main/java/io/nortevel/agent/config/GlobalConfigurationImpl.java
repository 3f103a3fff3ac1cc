/*
 * Builds the agent-wide configuration from system properties, environment variables and a
 * Properties object, in that order of precedence for each key. The no-Properties constructor first
 * resolves config_file through the same lookup and loads that file into its empty Properties, so
 * later lookups see its entries. getAppConfiguration finds the application key whose contextPath
 * matches and returns an AppConfigurationImpl that reads prefixed keys before falling back to the
 * global lookup. Queue sizes and backend timeouts are fixed constants, not settings.
 */
package io.nortevel.agent.config;

import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.util.JvmEnv;
import io.nortevel.logging.Level;
import io.nortevel.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key is looked up as the system property "nortevel.<key>", then the environment variable
 * "NORTEVEL_<KEY>", then the loaded properties. Per-application keys are read as "<appKey>.<key>"
 * from the properties.
 */
public class GlobalConfigurationImpl extends CommonConfigurationImpl implements GlobalConfiguration {
    /**
     * Matches property names such as "shop.contextPath"; group 1 ("shop") becomes the prefix for
     * that application's keys.
     */
    private static final Pattern CONTEXT_PATH_PROP_REGEX = Pattern.compile("^(\\w+)\\.contextPath$");

    private static final String BYTEBUDDY_DUMP = "bytebuddy_dump";
    private static final String AGENT_DUMP = "agent_dump";

    /**
     * These are instance fields despite their constant-style names, because they depend on the
     * temp dir read in the constructor.
     */
    private final File DEFAULT_LOG_LOCATION;
    private final File DEBUG_LOCATION;
    private final File BYTEBUDDY_DUMP_LOCATION;
    private final File AGENT_DUMP_LOCATION;
    private static final Level DEFAULT_LOG_LEVEL = Level.WARN;

    private static final int MAX_QUEUE_LENGTH = 100;
    private static final int MAX_OBS_QUEUE_LENGTH = 1000;

    private static final int BACKEND_CONNECT_TIMEOUT = 15000;
    private static final int BACKEND_READ_TIMEOUT = 10000;

    private static final boolean USE_SIGNALS_FOR_GLOBAL_EVENTS = false;

    private static final boolean DEFAULT_DO_ENDPOINT_TESTING = true;
    private static final boolean DEFAULT_CHECK_CERTIFICATE = true;

    private final Properties configProperties;
    private final JvmEnv jvmEnv;

    public GlobalConfigurationImpl(JvmEnv jvmEnv) {
        this(jvmEnv, new Properties());

        // configProperties is still empty at this point, so config_file can only come from a
        // system property or an environment variable.
        String propertiesFile = fetchProperty("config_file");
        if (propertiesFile != null) {
            // A missing or unreadable file is silently ignored, so the agent runs on system
            // properties and the environment alone.
            readPropertiesFile(propertiesFile, configProperties);
        }
    }

    /**
     * Both arguments must be non-null, or Preconditions throws IllegalArgumentException; the given
     * Properties reference is stored as is.
     */
    public GlobalConfigurationImpl(JvmEnv jvmEnv, Properties properties) {
        Preconditions.checkArgument(jvmEnv != null);
        this.jvmEnv = jvmEnv;

        Preconditions.checkArgument(properties != null);
        this.configProperties = properties;

        // All default paths hang off java.io.tmpdir, for example
        // <tmp>/nortevel_debug/bytebuddy_dump.
        String tmpDir = jvmEnv.getProperty("java.io.tmpdir");
        this.DEFAULT_LOG_LOCATION = new File(tmpDir, "nortevel.log");
        this.DEBUG_LOCATION = new File(tmpDir, "nortevel_debug");
        this.BYTEBUDDY_DUMP_LOCATION = new File(DEBUG_LOCATION, BYTEBUDDY_DUMP);
        this.AGENT_DUMP_LOCATION = new File(DEBUG_LOCATION, AGENT_DUMP);
    }

    @Override
    public File getByteBuddyDebugDump() {
        return getDumpFolder(BYTEBUDDY_DUMP, BYTEBUDDY_DUMP_LOCATION);
    }

    @Override
    public File getAgentBytecodeDebugDump() {
        return getDumpFolder(AGENT_DUMP, AGENT_DUMP_LOCATION);
    }

    private File getDumpFolder(String propertyName, File location) {
        // The folder is returned only when the flag parses as true; an absent or unrecognised flag
        // gives null.
        boolean dump = convertToBool(fetchProperty(propertyName), false);
        return !dump ? null : location;
    }

    @Override
    public String getAppName() {
        return fetchProperty("app_name");
    }

    @Override
    public File getLogLocation() {
        String res = fetchProperty("log_location");

        if (res == null) {
            return DEFAULT_LOG_LOCATION;
        }

        return new File(res);
    }

    @Override
    public Level getLogLevel() {
        String value = fetchProperty("log_level");

        if (value == null) {
            return DEFAULT_LOG_LEVEL;
        }

        try {
            // Upper-casing in the English locale keeps the match independent of the default
            // locale; a name that valueOf rejects with IllegalArgumentException falls back to
            // DEFAULT_LOG_LEVEL.
            return Level.valueOf(value.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException iae) {
            return DEFAULT_LOG_LEVEL;
        }
    }

    @Override
    public boolean doEndpointTesting() {
        // conversely of "no_sniff_domains"
        return !convertToBool(fetchProperty("no_sniff_domains"), false);
    }

    @Override
    public Optional<URI> getAltBackendURL() {
        String url = fetchProperty("url");

        return normalizeURL(url);
    }

    @Override
    public Optional<URI> getAltIngestionURL() {
        String url = fetchProperty("ingestion_url");

        return normalizeURL(url);
    }

    private Optional<URI> normalizeURL(String url) {
        if (url == null || url.equals("")) {
            return Optional.absent();
        }

        if (!url.endsWith("/")) {
            url = url + '/';
        }

        try {
            URI uri = URI.create(url);
            // check that the URI is valid
            uri.toURL().toExternalForm();
            return Optional.of(uri);
        } catch (MalformedURLException |
                IllegalArgumentException ignored) {
        }

        return Optional.absent();
    }

    @Override
    public int getMaxQueueSize() {
        return MAX_QUEUE_LENGTH;
    }

    @Override
    public int getMaxObservationQueueSize() {
        return MAX_OBS_QUEUE_LENGTH;
    }

    @Override
    public int getBackendConnectTimeout() {
        return BACKEND_CONNECT_TIMEOUT;
    }

    @Override
    public int getBackendReadTimeout() {
        return BACKEND_READ_TIMEOUT;
    }

    @Override
    public ProxyConfig getProxy() {
        try {
            // An IllegalArgumentException from ProxyConfig.parse is logged, and a direct
            // connection is used instead.
            return ProxyConfig.parse(fetchProperty("proxy"));
        } catch (IllegalArgumentException e) {
            LoggerFactory.get(getClass()).warn("invalid proxy definition, will default to direct connection");
        }
        return ProxyConfig.disabled();
    }

    @Override
    public boolean isCheckCertificate() {
        return convertToBool(fetchProperty("check_certificate"), DEFAULT_CHECK_CERTIFICATE);
    }

    @Override
    protected String fetchProperty(String key) {
        // Empty system-property or environment values count as unset and fall through to the next
        // source.
        String result = jvmEnv.getProperty("nortevel." + key);
        if (result != null && result.length() > 0) {
            return result;
        }

        // For example, "log_level" maps to NORTEVEL_LOG_LEVEL.
        result = jvmEnv.getEnv("NORTEVEL_" + key.toUpperCase(Locale.ENGLISH));
        if (result != null && result.length() > 0) {
            return result;
        }

        // The loaded properties are the last resort and may return null.
        return configProperties.getProperty(key);
    }

    private static void readPropertiesFile(String file, Properties properties) {
        try (FileInputStream input = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))) {
            // Properties are read as UTF-8 text through a Reader.
            properties.load(reader);
        } catch (IOException omitted) {

        }
    }

    @Override
    public AppConfiguration getAppConfiguration(final String contextPath) {
        // A null context path is rejected with IllegalArgumentException.
        Preconditions.checkArgument(contextPath != null);

        String normalizedContextPath = stripTrailingSlash(contextPath);

        String appKey = null;
        for (String key : configProperties.stringPropertyNames()) {
            String value = configProperties.getProperty(key);
            Matcher matcher = CONTEXT_PATH_PROP_REGEX.matcher(key);

            // Trailing slashes are stripped on both sides, so "/shop/" and "/shop" match; if
            // several keys match, the one seen last in iteration is kept.
            if (matcher.matches() && normalizedContextPath.equals(stripTrailingSlash(value))) {
                appKey = matcher.group(1);
            }
        }

        final String finalAppKey = appKey;
        final GlobalConfigurationImpl globalConfiguration = this;

        return new AppConfigurationImpl() {
            @Override
            public String getAppName() {
                String value = fetchProperty("app_name");
                if (value != null) {
                    return value;
                }

                // Falls back to a name built from the raw contextPath argument, not the
                // slash-stripped one.
                return contextPathToAppName(contextPath);
            }

            @Override
            protected String fetchProperty(String key) {
                // Per-app keys come only from the Properties object, e.g. "shop.app_name"; system
                // properties and environment variables have no per-app form.
                String value = GlobalConfigurationImpl.this.configProperties.getProperty(String.format("%s.%s", finalAppKey, key));

                if (value != null) {
                    return value;
                }

                // Anything unset for the app falls back to the global lookup, so global settings
                // such as token apply to it as well.
                return globalConfiguration.fetchProperty(key);
            }
        };
    }

    @Override
    public boolean useSignalsForGlobalEvents() {
        // defaults to false
        return convertToBool(fetchProperty("use_signals_for_global_events"), USE_SIGNALS_FOR_GLOBAL_EVENTS);
    }

    @Override
    public List<String> getIgnoredPackagesPrefixes() {
        String rawProperty = fetchProperty("ignored_packages_prefixes");
        Iterable<String> values = ImmutableList.of();
        if (rawProperty != null) {
            // Comma-separated, trimmed, with blanks dropped: " com.a , ,org.b" gives [com.a,
            // org.b]; an unset property gives an empty list.
            values = Splitter.on(",")
                    .trimResults()
                    .omitEmptyStrings().splitToList(rawProperty);
        }
        return ImmutableList.copyOf(values);
    }

    private static String stripTrailingSlash(String s) {
        // Removes one trailing slash only: "/a//" becomes "/a/".
        return s.replaceFirst("/$", "");
    }
}
