/*
 * Reads the agent's version and commit from the classpath resource
 * nortevel-agent-version.properties. When the resource is missing or cannot be read, it logs a
 * warning and returns "0.0.0".
 */
package io.nortevel.agent;

import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AgentInformation {
    public static final String AGENT_TYPE = "java";
    private static final String FALLBACK_VERSION = "0.0.0";

    public static String getAgentVersion() {
        return getVersionProperty("version");
    }

    /**
     * Reads "commit" from the same resource, the revision the agent was built from.
     */
    public static String getAgentCommit() {
        return getVersionProperty("commit");
    }

    /**
     * Opens and parses the resource again on every call, with no caching. A missing key also
     * yields "0.0.0", so getAgentCommit returns "0.0.0" when no commit is recorded.
     */
    private static String getVersionProperty(String key) {
        InputStream is = AgentInformation.class.getClassLoader()
                .getResourceAsStream("nortevel-agent-version.properties");
        if (is == null) {
            LoggerFactory.get(AgentInformation.class).warn("Could not determine version of agent");
            return FALLBACK_VERSION;
        }

        Properties p = new Properties();
        try {
            p.load(is);
            return p.getProperty(key, FALLBACK_VERSION);
        } catch (IOException e) {
            LoggerFactory.get(AgentInformation.class).warn(e, "Could not read properties file with" +
                    " agent version");
            return FALLBACK_VERSION;
        } finally {
            // Runs on every path once the stream exists. A failure while closing is ignored, so
            // the value already chosen is still returned.
            try {
                is.close();
            } catch (IOException e) {
                // we had a problem reading the is already.
                // Cry a little behind your screen
            }
        }

    }
}
