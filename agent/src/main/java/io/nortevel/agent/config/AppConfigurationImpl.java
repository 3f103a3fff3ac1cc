/*
 * Default implementations of the per-application settings, each reading one raw string through the
 * subclass's fetchProperty and turning it into a typed value, with a fallback when the value is
 * absent or unparseable. Subclasses supply fetchProperty and getAppName, and contextPathToAppName
 * turns a context path into a readable default name.
 */
package io.nortevel.agent.config;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AppConfigurationImpl extends CommonConfigurationImpl implements AppConfiguration {
    private static final Set<String> DEFAULT_SENSITIVE_KEYS = ImmutableSet.of(
            "password", "secret", "passwd", "authorization", "api_key", "apikey", "access_token");
    private static final String DEFAULT_SENSITIVE_REGEX = "(?:\\d[ -]*?){13,16}";

    @Override
    public abstract String getAppName();

    @Override
    public boolean stripSensitiveData() {
        return convertToBool(fetchProperty("strip_sensitive_data"), true);
    }

    @Override
    public Set<String> getSensitiveDataKeys() {
        Set<String> set = DEFAULT_SENSITIVE_KEYS;

        String keys = fetchProperty("strip_sensitive_keys");
        if (keys != null) {
            // Split on commas without trimming, so "a, b" yields "a" and " b"; duplicates collapse
            // in the set.
            String[] parts = keys.split(",");
            set = ImmutableSet.copyOf(parts);
        }

        return set;
    }

    @Override
    public Pattern getSensitiveDataValueRegex() {
        String regexString = fetchProperty("strip_sensitive_regex");

        Pattern regex = null;
        // An invalid pattern is swallowed and falls through to the default regex, so a bad setting
        // never throws here.
        if (regexString != null) {
            try {
                regex = Pattern.compile(regexString);
            } catch (PatternSyntaxException ignored) {
            }
        }

        if (regex == null) {
            regex = Pattern.compile(DEFAULT_SENSITIVE_REGEX);
        }

        return regex;
    }

    @Override
    public File getRulesLocation() {
        String value = fetchProperty("rules");

        // Returns null, not a default folder, when no rules property is set, so callers must
        // handle null.
        if (value == null) {
            return null;
        }

        return new File(value);
    }

    @Override
    public boolean isRulesSignature() {
        return convertToBool(fetchProperty("rules_signature"), true);
    }

    @Override
    public Optional<String> getInitialFeaturesJson() {
        return Optional.fromNullable(fetchProperty("initial_features"));
    }

    @Override
    public Optional<String> getClientIpHeader() {
        return Optional.fromNullable(fetchProperty("ip_header"));
    }

    @Override
    public Optional<String> getIpHeaderFormat() {
        return Optional.fromNullable(fetchProperty("ip_header_format"));
    }

    static String contextPathToAppName(String contextPath) {
        // Null, empty and "/" all map to "root".
        if (contextPath == null || contextPath.isEmpty() || contextPath.equals("/")) {
            return "root";
        }

        // strip starting slash
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }

        // uppercase letters are preceeded with a space when they follow a downcase letter
        // underscore is replaced with a space

        StringBuilder res = new StringBuilder();

        // Example: "/myShop_admin" becomes "my shop admin": the underscore turns into a space, and
        // the S after lowercase y gets a space and is lowercased. "ABCDef" stays unchanged, and a
        // trailing slash is kept.
        boolean prevIsLowercase = false;
        for (int i = 0; i < contextPath.length(); i++) {
            int cur = contextPath.charAt(i);

            if (cur == '_') {
                res.append(' ');
            } else {
                if (Character.isUpperCase(cur) && prevIsLowercase) {
                    res.append(' ');
                    res.append((char) Character.toLowerCase(cur));
                } else {
                    res.append((char) cur);
                }
            }

            // Set from the original char, so an underscore or digit resets it and the next
            // uppercase letter gets no space.
            prevIsLowercase = Character.isLowerCase(cur);
        }

        return res.toString();
    }
}
