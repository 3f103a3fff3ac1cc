package io.nortevel.agent.config;

import io.nortevel.agent.relocated.com.google.common.base.Optional;

import java.io.File;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration items that pertain to a specific application being monitored (context path).
 */
public interface AppConfiguration extends CommonConfiguration {
    /**
     * Application name. If unset, derived from the context path.
     */
    @Override
    String getAppName();

    /**
     * Whether sensitive data is stripped. AppConfigurationImpl gives true when the property is
     * absent, empty or not a recognised boolean word.
     */
    boolean stripSensitiveData();

    /**
     * Values are comma-separated. Default
     * "password,secret,passwd,authorization,api_key,apikey,access_token"
     */
    Set<String> getSensitiveDataKeys();

    /**
     * A Regular expression that corresponds to the sensitive data
     * value. Default "(?:\d[ -]*?){13,16}" (Credit
     * card regular expression).
     */
    Pattern getSensitiveDataValueRegex();

    /**
     * Folder where to load rules from
     */
    File getRulesLocation();

    /**
     * Whether the rules are signed, default true.
     */
    boolean isRulesSignature();

    /**
     * JSON of the initial features to record.
     */
    Optional<String> getInitialFeaturesJson();

    /**
     * Header used for the IP in proxied contexts.
     */
    Optional<String> getClientIpHeader();

    /**
     * Format in which the client IP in the header is parsed.
     */
    Optional<String> getIpHeaderFormat();
}
