package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.tool.JvmInfo;

import java.util.Map;

/**
 * The system properties and environment variables of a JVM: this one, or another one seen by the
 * command-line tool.
 */
public class JvmEnv {

    private final Map<String, String> properties;
    private final Map<String, String> env;

    private JvmEnv(Map<String, String> properties, Map<String, String> env) {
        this.properties = properties;
        this.env = env;
    }

    /**
     * This JVM, read at each lookup, so that later changes are seen.
     */
    public static JvmEnv get() {
        return new JvmEnv(null, null);
    }

    public static JvmEnv from(JvmInfo jvmInfo) {
        return new JvmEnv(ImmutableMap.copyOf(jvmInfo.getProperties()),
                ImmutableMap.copyOf(jvmInfo.getEnvironmentVariables()));
    }

    public String getProperty(String key) {
        return properties == null ? System.getProperty(key) : properties.get(key);
    }

    public String getEnv(String key) {
        return env == null ? System.getenv(key) : env.get(key);
    }

    public Map<String, String> getProperties() {
        return properties == null ? Maps.fromProperties(System.getProperties()) : properties;
    }

    public Map<String, String> getEnv() {
        return env == null ? System.getenv() : env;
    }
}
