/*
 * Resolves settings for one application. At construction it picks the per-application property
 * group whose contextPath matches the application's, and turns that group into a lookup from short
 * keys to values. Getters for token, rules, url, rulesSignature, runInTest and blockAllRules try
 * that lookup first and fall back to the global configuration. isDisabled reads only the lookup,
 * and the remaining getters delegate straight to the global configuration. When no group matches,
 * the lookup answers null for every key.
 */
package io.nortevel.agent.config;

import io.nortevel.agent.Application;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Functions;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.io.File;
import java.net.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NortevelAppConfigurationImpl implements NortevelAppConfiguration {
    /**
     * Suffixes expected after "<prefix>."; any other suffix only draws a warning from
     * checkAllSuffixes. "contextPath" is listed so the key that selected the group is not itself
     * reported.
     */
    private final static Set<String> KNOWN_KEYS = ImmutableSet.of(
        "contextPath", "disable", "token", "rules", "url",
        "runInTest", "rulesFile", "rulesSignature", "blockAllRules");

    private final Logger logger = LoggerFactory.get(getClass());
    private final NortevelGlobalConfiguration globalConfiguration;
    private final Application application;
    /**
     * Maps a short key such as "token" to the string value of "<prefix>.token" in the
     * per-application properties, or to null; it is built once and never rebuilt.
     */
    private final Function<String, String> appConfig;


    public NortevelAppConfigurationImpl(NortevelGlobalConfiguration globalConfiguration,
            Application application) {
        this.globalConfiguration = globalConfiguration;
        this.application = application;
        // Runs last because determineAppConfig reads both globalConfiguration and application.
        appConfig = determineAppConfig();
    }


    /**
     * Only the app-level value counts here. A missing or unreadable value, such as "maybe", gives
     * false, and the global disable setting is not consulted.
     */
    public boolean isDisabled() {
        String value = appConfig.apply("disable");
        Boolean result = convertToBool(value);
        return result == null ? false : result.booleanValue();
    }

    /**
     * An app-level value is returned as is, even when it is empty; only an absent key falls back
     * to the global token.
     */
    public String getToken() {
        String value = appConfig.apply("token");
        if (value != null) {
            return value;
        }

        return globalConfiguration.getToken();
    }

    public File getRulesLocation() {
        String value = appConfig.apply("rules");
        if (value != null) {
            return new File(value);
        }
        return globalConfiguration.getRulesLocation();
    }

    public String getBackendURL() {
        String value = appConfig.apply("url");
        if (value != null) {
            return value;
        }
        return globalConfiguration.getBackendURL();
    }


    /**
     * An app value that convertToBool cannot read, e.g. "maybe", becomes null and so falls back to
     * the global setting, just like an absent key; isRunInTest and isBlockAllRules follow the same
     * pattern.
     */
    public boolean isRulesSignature() {
        String rulesSignature = appConfig.apply("rulesSignature");
        Boolean retval = null;
        if (rulesSignature != null) {
             retval = convertToBool(rulesSignature);
        }

        if (retval == null) {
            retval = globalConfiguration.isRulesSignature();
        }

        return retval;
    }

    public boolean isRunInTest() {
        String runInTest = appConfig.apply("runInTest");
        Boolean retval = null;
        if (runInTest != null) {
             retval = convertToBool(runInTest);
        }

        if (retval == null) {
            retval = globalConfiguration.isRunInTest();
        }

        return retval;
    }

    public boolean isBlockAllRules() {
        String blockAllRules = appConfig.apply("blockAllRules");
        Boolean retval = null;
        if (blockAllRules != null) {
            retval = convertToBool(blockAllRules);
        }

        if (retval == null) {
            retval = globalConfiguration.isBlockAllRules();
        }

        return retval;
    }


    public boolean stripSensitiveData() {
        return globalConfiguration.stripSensitiveData();
    }

    public Set<String> getSensitiveDataKeys() {
        return globalConfiguration.getSensitiveDataKeys();
    }

    public Pattern getSensitiveDataValueRegex() {
        return globalConfiguration.getSensitiveDataValueRegex();
    }

    @Override
    public String getInitialFeaturesJson() {
        return globalConfiguration.getInitialFeaturesJson();
    }

    public Proxy getProxy() {
        return globalConfiguration.getProxy();
    }

    public int getMaxQueueSize() {
        return globalConfiguration.getMaxQueueSize();
    }

    public int getMaxObservationQueueSize() {
        return globalConfiguration.getMaxObservationQueueSize();
    }

    public int getBackendConnectTimeout() {
        return globalConfiguration.getBackendConnectTimeout();
    }

    public int getBackendReadTimeout() {
        return globalConfiguration.getBackendReadTimeout();
    }


    /**
     * Example: if the file holds shop.contextPath=/shop and the application's context path is
     * "/shop/", findPrefix returns "shop", and the lookup then serves shop.* keys.
     */
    private Function<String, String> determineAppConfig() {
        Properties p = globalConfiguration.getPerApplicationConfig();
        String prefix = findPrefix(p);
        if (prefix == null) {
            logger.info("No app-specific configuration for %s", application);
            return new Function<String, String>() {
                @Override
                public String apply(String input) {
                    return null;
                }
            };
        }

        logger.info("Found app-specific configuration for %s (prefix %s)", application, prefix);
        return filterProperties(p, prefix);
    }

    /**
     * The double cast lets the Properties table be viewed with String keys. Maps.filterKeys keeps
     * only "<prefix>." keys. Functions.compose applies addPrefix first and then fetchKey, so "url"
     * becomes "shop.url" before it is looked up.
     */
    private Function<String, String> filterProperties(
            Properties p,
            final String prefix) {
        @SuppressWarnings("unchecked")
        Map<String, Object> castP = (Map<String, Object>) (Map<?, ?>) p;
        final Map<String, Object> filtered = Maps.filterKeys(castP,
                new Predicate<String>() {
                    @Override
                    public boolean apply(String input) {
                        return input.startsWith(prefix + ".");
                    }

                });
        checkAllSuffixes(prefix, filtered.keySet());

        Function<String, String> addPrefix = new Function<String, String>() {
            @Override
            public String apply(String input) {
                return prefix + "." + input;
            }
        };

        Function<String, String> fetchKey = new Function<String, String>() {
            @Override public String apply(String input) {
                Object value = filtered.get(input);
                return value == null ? null : value.toString();
            }
        };


        return Functions.compose(fetchKey, addPrefix);
    }

    /**
     * Example: with prefix "shop", key "shop.tokn" gives suffix "tokn", which is not in
     * KNOWN_KEYS. It is only logged; it stays in the map, but no getter ever asks for it.
     */
    private void checkAllSuffixes(String prefix, Set<String> filteredKeys) {
        for (String k : filteredKeys) {
            String suffix = k.substring(prefix.length() + 1);
            if (!KNOWN_KEYS.contains(suffix)) {
                logger.warn("App-specific config key '%s' uses unknown suffix, will be ignored", k);
            }
        }
    }


    /**
     * Only word characters may precede ".contextPath", so "my-app.contextPath" does not match and
     * that group can never be selected.
     */
    private static final Pattern CONTEXT_PATH_PROP_REGEX = Pattern.compile("^(\\w+)\\.contextPath$");
    /**
     * Both sides lose one trailing slash before comparing, so "/shop" and "/shop/" match.
     * stringPropertyNames has no defined order, so if two groups name the same path, either may
     * win.
     */
    private String findPrefix(Properties p) {
        for (String prop : p.stringPropertyNames()) {
            Matcher matcher = CONTEXT_PATH_PROP_REGEX.matcher(prop);
            if (!matcher.matches()) {
                continue;
            }
            String appName = matcher.group(1);
            String value = stripTrailingSlash(p.getProperty(prop));
            String appCtxPath = stripTrailingSlash(application.getContextPath());
            if (value.equals(appCtxPath)) {
                return appName;
            }
        }
        return null;
    }

    /**
     * Removes at most one slash: "/shop//" becomes "/shop/" and "/" becomes "".
     */
    private static String stripTrailingSlash(String s) {
        return s.replaceFirst("/$", "");
    }

    /**
     * Null means "not understood", so callers can fall back. The words are case-insensitive ("YES"
     * is true), but surrounding spaces make " true" unreadable.
     */
    private static Boolean convertToBool(String value) {
        if (value == null || value.length() == 0) {
            return null;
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
        return null;

    }
}
