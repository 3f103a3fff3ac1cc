/*
 * Reads global agent settings through JvmEnv, parses them, and supplies defaults when a setting is
 * unset or unreadable. Most getters parse on every call, so later changes to properties are seen.
 * The per-application properties file named by app_config_file is loaded once and cached for
 * NortevelAppConfigurationImpl. The static getProxy parses a proxy URI string into a
 * java.net.Proxy.
 */
package io.nortevel.agent.config;

import io.nortevel.logging.Level;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.util.JvmEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Global settings read from system property "nortevel.<key>" or env var "NORTEVEL_<KEY>". Most getters
 * re-read them on every call; only the per-application file is cached.
 */
public class NortevelGlobalConfiguration implements BaseConfiguration {
    /**
     * These are instance fields despite their constant-style names, because they depend on
     * java.io.tmpdir read through jvmEnv in the constructor.
     */
    private final File DEFAULT_LOG_LOCATION;
    private final File BYTEBUDDY_DUMP_LOCATION;


    private static final Level DEFAULT_LOG_LEVEL = Level.WARN;
    private static final String DEFAULT_BACKEND_URL = "https://back.nortevel.io/";

    /**
     * Queue limits and timeouts are fixed; no setting overrides them.
     */
    private static final int MAX_QUEUE_LENGTH = 100;
    private static final int MAX_OBS_QUEUE_LENGTH = 1000;
    private static final int BACKEND_CONNECT_TIMEOUT = 15 * 1000;
    private static final int BACKEND_READ_TIMEOUT = 10 * 1000;
    /**
     * A strip_sensitive_keys setting replaces this set entirely rather than adding to it.
     */
    private static final Set<String> DEFAULT_SENSITIVE_KEYS = ImmutableSet.of(
            "password", "secret", "passwd", "authorization", "api_key",
            "apikey", "access_token"
    );
    private static final String DEFAULT_SENSITIVE_REGEX =
            "(?:\\d[ -]*?){13,16}"; // matches creditcard+whitespace

    /**
     * Stays null until the first getPerApplicationConfig call and is then kept for the object's
     * lifetime.
     */
    private Properties cachedAppConfigFile;

    private final JvmEnv jvmEnv;

    public NortevelGlobalConfiguration(JvmEnv jvmEnv) {
        // A null jvmEnv fails here with IllegalArgumentException, before any field is set.
        Preconditions.checkArgument(jvmEnv != null);
        this.jvmEnv = jvmEnv;

        String tmpDir = jvmEnv.getProperty("java.io.tmpdir");
        DEFAULT_LOG_LOCATION = new File(tmpDir, "nortevel.log");
        BYTEBUDDY_DUMP_LOCATION = new File(tmpDir, "bytebuddy_dump");
    }


    public boolean isDisabled() {
        return convertToBool(fetchFromEnvOrSysProp("disable"), false);
    }

    public String getToken() {
        return fetchFromEnvOrSysProp("token");
    }


    public File getByteBuddyDebugDump() {
        // Boolean.parseBoolean accepts only "true" in any case; "yes" or "1" leave the dump off,
        // unlike convertToBool.
        boolean dump = Boolean.parseBoolean(fetchFromEnvOrSysProp("bytebuddy_dump"));
        return !dump ? null : BYTEBUDDY_DUMP_LOCATION;
    }

    public File getLogLocation() {
        String res = fetchFromEnvOrSysProp("log_location");
        if (res == null) {
            return DEFAULT_LOG_LOCATION;
        }
        return new File(res);
    }

    /**
     * The value is upper-cased and matched against Level constant names, so "warn" gives WARN; an
     * unknown name falls back to the default instead of throwing.
     */
    public Level getLogLevel() {
        String value = fetchFromEnvOrSysProp("log_level");
        if (value == null) {
            return DEFAULT_LOG_LEVEL;
        }
        try {
            return Level.valueOf(value.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException iae) {
            return DEFAULT_LOG_LEVEL;
        }
    }

    /**
     * There is no default location: this returns null when unset, and an app-level "rules" value
     * can override it.
     */
    public File getRulesLocation() {
        String value = fetchFromEnvOrSysProp("rules");
        if (value == null) {
            return null;
        }
        else {
            return new File(value);
        }
    }

    @Override
    public String getBackendURL() {
        String url = fetchFromEnvOrSysProp("url");
        if (url == null) {
            url = DEFAULT_BACKEND_URL;
        }

        // make it end with a slash
        if (!url.endsWith("/")) {
            url = url + '/';
        }

        try {
            url = URI.create(url).toURL().toExternalForm();
        }
        catch (MalformedURLException e) {
            url = DEFAULT_BACKEND_URL;
        }
        catch (IllegalArgumentException e) {
            url = DEFAULT_BACKEND_URL;
        }

        return url;
    }

    /**
     * The default is true, so an unset or unreadable value leaves signature checking on.
     */
    public boolean isRulesSignature() {
        return convertToBool(
                fetchFromEnvOrSysProp("rules_signature"),
                true);
    }

    public boolean isRunInTest() {
        return convertToBool(fetchFromEnvOrSysProp("run_in_test"), false);
    }

    public boolean isBlockAllRules() {
        return convertToBool(fetchFromEnvOrSysProp("block_all_rules"), false);
    }

    public int getMaxQueueSize() {
        return MAX_QUEUE_LENGTH;
    }

    public int getMaxObservationQueueSize() {
        return MAX_OBS_QUEUE_LENGTH;
    }

    public int getBackendConnectTimeout() {
        return BACKEND_CONNECT_TIMEOUT;
    }

    public int getBackendReadTimeout() {
        return BACKEND_READ_TIMEOUT;
    }

    public String getInitialFeaturesJson() {
        return fetchFromEnvOrSysProp("initial_features");
    }

    public boolean stripSensitiveData() {
        return convertToBool(
                fetchFromEnvOrSysProp("strip_sensitive_data"),
                true);
    }

    /**
     * Example: "token,pin" gives {"token","pin"}. Pieces are not trimmed, so "token, pin" yields "
     * pin" with a leading space.
     */
    public Set<String> getSensitiveDataKeys() {
        Set<String> set = DEFAULT_SENSITIVE_KEYS;
        String keys = fetchFromEnvOrSysProp("strip_sensitive_keys");
        if (keys != null) {
            String[] parts = keys.split(",");
            set = ImmutableSet.copyOf(parts);
        }
        return set;
    }

    /**
     * A malformed pattern falls back to the default. The pattern is compiled again on every call.
     */
    public Pattern getSensitiveDataValueRegex() {
        String regexString = fetchFromEnvOrSysProp("strip_sensitive_regex");
        Pattern regex = null;
        if (regexString != null) {
            try {
                regex = Pattern.compile(regexString);
            }
            catch (PatternSyntaxException e) {
                // invalid pattern: fall back to the default below
            }
        }

        if (regex == null) {
            regex = Pattern.compile(DEFAULT_SENSITIVE_REGEX);
        }

        return regex;
    }

    public Proxy getProxy() {
        return getProxy(fetchFromEnvOrSysProp("proxy"), LoggerFactory.get(getClass()));
    }

    public static Proxy getProxy(String proxyUrl, Logger logger) {
        if (proxyUrl == null) {
            return null;
        }

        URI uri;
        try {
            uri = new URI(proxyUrl);
        }
        catch (URISyntaxException e) {
            logger.error("Proxy configuration for Nortevel is not a URI: %s", proxyUrl);
            return null;
        }

        // Any credentials in the URI are dropped, because the returned Proxy carries only host and
        // port.
        if (uri.getUserInfo() != null) {
            logger.warn("URI for proxy contains user information, which is not supported. Ignoring it.");
        }

        if ("direct".equals(uri.getScheme())) {
            return Proxy.NO_PROXY;
        }

        if ("http".equals(uri.getScheme())) {
            String host = uri.getHost();
            if (host == null) {
                logger.error("No hostname given for proxy: %s", uri);
                return null;
            }

            int port = uri.getPort();
            if (port == -1) {
                logger.warn("No port given for http proxy, using 80");
                port = 80;
            }

            // InetSocketAddress(String, int) tries to resolve the host name at this point.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }

        if ("socks".equals(uri.getScheme())) {
            String host = uri.getHost();
            if (host == null) {
                logger.error("No hostname given for proxy: %s", uri);
                return null;
            }

            int port = uri.getPort();
            if (port == -1) {
                logger.warn("No port given for socks proxy, using 8080");
                port = 8080;
            }

            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        }

        logger.error("Unknown scheme for proxy: %s. Ignoring proxy setting", uri.getScheme());
        return null;
    }

    /**
     * Returns the per-application configuration.
     */
    synchronized Properties getPerApplicationConfig() {
        if (cachedAppConfigFile != null) {
            return cachedAppConfigFile;
        }

        Logger logger = LoggerFactory.get(getClass());
        cachedAppConfigFile = new Properties();

        String appConfigFile = fetchFromEnvOrSysProp("app_config_file");
        if (appConfigFile == null) {
            return cachedAppConfigFile;
        }

        // A UTF-8 reader is used because Properties.load(InputStream) would decode the file as
        // ISO-8859-1.
        try (Reader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(appConfigFile)),
                    Charsets.UTF_8))) {
            cachedAppConfigFile.load(r);
        }
        catch (FileNotFoundException e) {
            logger.error(e, "Could not open app_config_file %s", appConfigFile);
        }
        catch (IOException e) {
            logger.error(e, "Error reading app_config_file %s", appConfigFile);
        }

        return cachedAppConfigFile;
    }

    /**
     * Same words as the app-level converter, but any unreadable value yields defaultValue instead
     * of null.
     */
    private static boolean convertToBool(String value, boolean defaultValue) {
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes")
                || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")
                || value.equalsIgnoreCase("no")
                || value.equals("0")) {
            return false;
        }
        return defaultValue;

    }

    /**
     * An empty value counts as unset in both sources. Key "rules_signature" reads
     * nortevel.rules_signature, then NORTEVEL_RULES_SIGNATURE.
     */
    private String fetchFromEnvOrSysProp(String key) {
        // prefer the system property, fall back to the environment variable
        String result = jvmEnv.getProperty("nortevel." + key);
        if (result != null && result.length() > 0) {
            return result;
        }

        // Locale.ENGLISH keeps upper-casing independent of the default locale, so
        // "initial_features" always becomes NORTEVEL_INITIAL_FEATURES.
        result = jvmEnv.getEnv("NORTEVEL_" + key.toUpperCase(Locale.ENGLISH));
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }
}
