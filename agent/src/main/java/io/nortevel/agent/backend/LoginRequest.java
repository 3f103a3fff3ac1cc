/*
 * Body of the agent's login call to the backend: a bundle signature, process details, and
 * descriptions of the agent, host, runtime, framework and environment. getAgentVersion rewrites
 * versions that carry a build suffix, and toString prints every top-level field.
 */
package io.nortevel.agent.backend;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginRequest {

    public String bundleSignature;
    /**
     * Created here so that a new request always has a details object ready to be filled in.
     */
    public VariousInfos variousInfos = new VariousInfos();
    public String agentType = "java";
    public String agentVersion;
    public String osType;
    public String hostname;
    public String runtimeType;
    public String runtimeVersion;
    public String frameworkType;
    public String frameworkVersion;
    public String environment;

    public static class VariousInfos {
        public Date time;
        public Long pid;
        public Long ppid;
        public Long euid;
        public Long egid;
        public Long uid;
        public Long gid;
        public String name;

        public String libsqreenVersion = "1.0.6";
    }

    /**
     * Returns a rewritten version rather than the raw field, and null when no version is set.
     */
    public String getAgentVersion() {
        if (agentVersion == null) {
            return null;
        }
        // Matches three dotted numbers, then any single character, then one or more uppercase
        // letters or digits; the whole string must match.
        Pattern pat = Pattern.compile("(\\d+\\.\\d+\\.\\d+).[A-Z0-9]+");
        Matcher matcher = pat.matcher(agentVersion);
        if (matcher.matches()) {
            // Example: "1.2.3-SNAPSHOT" becomes "1.2.3.alpha", while "1.2.3" or "1.2.3-rc1" do not
            // match and come back unchanged because of the digit-only core or the lowercase
            // suffix.
            return matcher.group(1) + ".alpha";
        }
        return agentVersion;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoginRequest{");
        sb.append("bundleSignature='").append(bundleSignature).append('\'');
        // Printed through VariousInfos' own toString, which is not overridden here, so it shows
        // the object identity and not the field values.
        sb.append(", variousInfos=").append(variousInfos);
        sb.append(", agentType='").append(agentType).append('\'');
        sb.append(", agentVersion='").append(agentVersion).append('\'');
        sb.append(", osType='").append(osType).append('\'');
        sb.append(", hostname='").append(hostname).append('\'');
        sb.append(", runtimeType='").append(runtimeType).append('\'');
        sb.append(", runtimeVersion='").append(runtimeVersion).append('\'');
        sb.append(", frameworkType='").append(frameworkType).append('\'');
        sb.append(", frameworkVersion='").append(frameworkVersion).append('\'');
        sb.append(", environment='").append(environment).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
