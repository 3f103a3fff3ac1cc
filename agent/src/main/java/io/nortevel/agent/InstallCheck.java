package io.nortevel.agent;

import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.session.dependency.DependencyService;

import java.io.File;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Inspects JVM arguments to see how many Nortevel agents are installed and in what order.
 */
class InstallCheck {

    private static final String JAVAAGENT_ARG_PREFIX = "-javaagent:";
    private final String cwd;
    private final List<String> jvmArguments;

    InstallCheck(String cwd, List<String> jvmArguments) {
        Preconditions.checkArgument(cwd != null);
        this.cwd = cwd;
        Preconditions.checkArgument(jvmArguments != null);
        this.jvmArguments = jvmArguments;
    }

    /**
     * Returns agent jars in argument order. For example, "-javaagent:lib/a.jar=x=1" with cwd
     * "/app" gives "/app/lib/a.jar". Only the text before the first '=' is kept.
     */
    List<File> getJvmAgents() {
        List<File> javaAgents = Lists.newArrayList();
        for(String arg : jvmArguments) {
            if (!arg.startsWith(JAVAAGENT_ARG_PREFIX)) {
                continue;
            }

            int start = JAVAAGENT_ARG_PREFIX.length();
            // remove agent options, which follow the first '='
            int paramSeparatorIndex = arg.indexOf('=', start);
            int end = paramSeparatorIndex < 0 ?
                    arg.length() : paramSeparatorIndex;
            String agentJar = arg.substring(start, end);

            File jarFile;
            // relative path
            if (!agentJar.startsWith("/")) {
                jarFile = new File(cwd, agentJar);
            } else {
                jarFile = new File(agentJar);
            }

            javaAgents.add(jarFile);
        }

        return javaAgents;
    }

    /**
     * Counts agents whose jar manifest yields a Nortevel version; a count above one means the agent
     * is installed more than once.
     */
    int getNortevelAgentCount() {
        int count = 0;
        for (File agent : getJvmAgents()) {
            if (getNortevelAgentVersion(agent) != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Check if the Nortevel agent is loaded last
     */
    boolean isNortevelAgentLast() {
        // isLast follows whichever agent was seen most recently. For example, [nortevel, other]
        // gives false, [other, nortevel] gives true, and no agents at all gives false.
        boolean atLeastOneNortevel = false;
        boolean isLast = true;
        for (File agent : getJvmAgents()) {
            if (getNortevelAgentVersion(agent) != null) {
                atLeastOneNortevel = true;
                isLast = true;
            } else {
                isLast = false;
            }
        }

        return atLeastOneNortevel && isLast;
    }

    /**
     * Returns null when the jar has no manifest or the manifest carries no Nortevel version.
     */
    String getNortevelAgentVersion(File agent) {
        Manifest manifest = DependencyService.getJarManifest(agent);
        return manifest == null ?
                null :
                DependencyService.getNortevelManifestVersion(manifest);
    }

}
