/*
 * Gathers what can be learned about another JVM from its pid. Environment variables come from
 * /proc/<pid>/environ, and system properties and input arguments come through the attach API, all
 * read once in the constructor. The working directory and executable are read from /proc symlinks
 * on each call, with system properties as the fallback. A failed attach or read logs and leaves
 * that collection empty instead of throwing, so only the two path getters can return null.
 */
package io.nortevel.agent.tool;

import com.sun.tools.attach.VirtualMachine;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import javax.management.remote.JMXConnector;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What can be seen of another running JVM: from /proc and through the attach API. A part that
 * can't be read is empty (or null for the paths).
 */
public class JvmInfo {

    private static final Logger LOGGER = LoggerFactory.get(JvmInfo.class);

    private final int pid;
    private final Map<String, String> environment;
    /**
     * These stay empty when attach fails, because the constructor returns before assigning them.
     */
    private Map<String, String> properties = ImmutableMap.of();
    private List<String> arguments = ImmutableList.of();

    JvmInfo(int pid) {
        this.pid = pid;
        this.environment = readEnvironment();
        VirtualMachine vm;
        try {
            vm = VirtualMachine.attach(Integer.toString(pid));
        } catch (Exception e) {
            LOGGER.warn(e, "could not attach to JVM %d", pid);
            return;
        }
        try {
            // Both reads share one attachment. If reading the properties throws, the arguments are
            // never read and stay empty.
            properties = ImmutableMap.copyOf(Maps.fromProperties(vm.getSystemProperties()));
            arguments = readArguments(vm);
        } catch (Exception e) {
            LOGGER.warn(e, "could not read JVM %d", pid);
        } finally {
            try {
                // Detach runs even when a read fails, so the target JVM is not left attached.
                vm.detach();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The JVM's input arguments over JMX, which includes those of JAVA_TOOL_OPTIONS; else the
     * space-separated arguments that the attach API gives.
     */
    private List<String> readArguments(VirtualMachine vm) throws IOException {
        try (JMXConnector connector = JmxInfo.connect(vm)) {
            RuntimeMXBean runtime = ManagementFactory.newPlatformMXBeanProxy(
                    connector.getMBeanServerConnection(), ManagementFactory.RUNTIME_MXBEAN_NAME,
                    RuntimeMXBean.class);
            return ImmutableList.copyOf(runtime.getInputArguments());
        } catch (Exception e) {
            LOGGER.debug(e, "no JMX for JVM %d", pid);
            // This fallback is used when the management agent can't be started or reached. The
            // split is on single spaces, so an argument holding a space, such as "-Dname=a b",
            // becomes two entries.
            Properties agentProperties = vm.getAgentProperties();
            String args = agentProperties.getProperty("sun.jvm.args", "");
            return ImmutableList.copyOf(Splitter.on(' ').omitEmptyStrings().split(args));
        }
    }

    public int getPid() {
        return pid;
    }

    /**
     * @return the working directory, the base of relative agent paths
     */
    public String getWorkingDirectory() {
        String cwd = readLink("cwd");
        // Falls back to user.dir when the /proc link can't be read.
        return cwd != null ? cwd : properties.get("user.dir");
    }

    /**
     * @return the path of the java executable, or null when it can't be found
     */
    public String getExecutablePath() {
        String exe = readLink("exe");
        if (exe == null && properties.containsKey("java.home")) {
            // Built from java.home, so "/opt/jdk" gives "/opt/jdk/bin/java". The file is not
            // checked to exist.
            exe = new File(new File(properties.get("java.home"), "bin"), "java").getAbsolutePath();
        }
        return exe;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environment;
    }

    private Map<String, String> readEnvironment() {
        try {
            byte[] environ = Files.readAllBytes(new File("/proc/" + pid + "/environ").toPath());
            // Entries are NUL-separated "KEY=value" pairs, and limit(2) keeps later '=' signs in
            // the value, so "A=b=c" maps A to "b=c". An entry without '=' or a repeated key throws
            // IllegalArgumentException, which is caught below.
            return Splitter.on('\0').omitEmptyStrings().withKeyValueSeparator(Splitter.on('=').limit(2))
                    .split(new String(environ, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn(e, "could not read the environment of JVM %d", pid);
            return ImmutableMap.of();
        }
    }

    private String readLink(String name) {
        try {
            // Returns null when the link can't be read, for example when /proc is absent or the
            // process belongs to another user.
            return Files.readSymbolicLink(new File("/proc/" + pid + "/" + name).toPath()).toString();
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }
}
