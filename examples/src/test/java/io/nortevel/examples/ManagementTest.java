/*
 * Runs one application with the agent at INFO and drives the agent from outside in two ordered
 * tests. The first attaches through the Attach API, starts the local JMX management agent and
 * reads and sets the agent's beans. The second runs the agent jar as a command-line tool against
 * the process id. debugLines counts " DEBUG " in the whole log; the first test needs zero, and it
 * sets the level back to INFO so the second test can see its own switch to DEBUG as new lines.
 */
package io.nortevel.examples;

import com.sun.tools.attach.VirtualMachine;
import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "management" and "the command-line tool against a running agent"; the second leaves the
 * agent at DEBUG for a while.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementTest {

    static BackendStub backend;
    static AgentRun run;

    @BeforeAll
    static void start() throws Exception {
        backend = AgentRun.backend("{\"heartbeat_delay\":1}");
        run = new AgentRun(backend, "-Dnortevel.log_level=info").awaitStarted(true);
    }

    @AfterAll
    static void stop() {
        run.close();
        backend.stop();
    }

    static JMXConnector jmx() throws Exception {
        // Attaches by process id; startLocalManagementAgent answers the JMX service address, and
        // the VM is detached in finally once the connector exists.
        VirtualMachine vm = VirtualMachine.attach(Long.toString(run.process.pid()));
        try {
            return JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()));
        } finally {
            vm.detach();
        }
    }

    static int debugLines() {
        int n = 0;
        // Counts occurrences by repeated indexOf, e.g. "a DEBUG b DEBUG c" gives 2; the log is
        // read again on each step.
        for (int i = run.log().indexOf(" DEBUG "); i >= 0; i = run.log().indexOf(" DEBUG ", i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    @Order(1)
    void theBeansCanBeReadAndSetTheLogLevel() throws Exception {
        try (JMXConnector connector = jmx()) {
            MBeanServerConnection beans = connector.getMBeanServerConnection();
            ObjectName config = new ObjectName("io.nortevel.agent:type=GlobalConfiguration");
            ObjectName info = new ObjectName("io.nortevel.agent:type=NortevelInformation");
            assertEquals(run.logFile.getAbsolutePath(), beans.getAttribute(config, "LogLocation"));
            assertEquals("INFO", beans.getAttribute(config, "MinLogLevel"));
            assertEquals("1.0.0", beans.getAttribute(info, "Version"));
            assertNotNull(beans.getAttribute(info, "Commit"));
            assertNotNull(beans.getAttribute(info, "FrameworkName"));

            // The run was started at info, so no DEBUG line exists yet.
            assertEquals(0, debugLines());
            beans.setAttribute(config, new Attribute("MinLogLevel", "DEBUG"));
            // The change shows up as new DEBUG lines, which are polled for.
            run.waitFor("DEBUG lines", () -> debugLines() > 0);
            // Restores INFO and reads it back, so the second test starts from INFO.
            beans.setAttribute(config, new Attribute("MinLogLevel", "INFO"));
            assertEquals("INFO", beans.getAttribute(config, "MinLogLevel"));
        }
    }

    @Test
    @Order(2)
    void theCommandLineToolFindsTheAgentSwitchesItToDebugAndArchivesItsLog() throws Exception {
        String pid = Long.toString(run.process.pid());
        String status = tool("status", pid);
        assertTrue(status.contains("agent = " + AgentRun.AGENT_JAR), status);
        assertTrue(status.contains("Nortevel agent version 1.0.0 detected"), status);
        assertFalse(status.contains("is not the last"), status);
        assertTrue(status.contains("JVM property nortevel.token=" + AgentRun.TOKEN), status);
        assertTrue(status.contains("Nortevel log file = " + run.logFile.getAbsolutePath()), status);
        assertTrue(status.contains("Connection to " + backend.getUrl() + " OK"), status);

        int before = debugLines();
        // The tool's output names the zip it wrote and the log files it added; after the DEBUG
        // check below, the test waits until the log path plus "_debug" is gone.
        String archived = tool("debug-log-archive", "5");
        run.waitFor("DEBUG lines from the debug file", () -> debugLines() > before);
        assertTrue(archived.contains("adding nortevel log file " + run.logFile.getAbsolutePath()), archived);
        Matcher zip = Pattern.compile("archived to (\\S+\\.zip)").matcher(archived);
        assertTrue(zip.find(), archived);
        try (ZipFile z = new ZipFile(zip.group(1))) {
            // Entries are named by the log's absolute path.
            assertNotNull(z.getEntry(run.logFile.getAbsolutePath()));
        } finally {
            // The zip is deleted whether or not the entry check passed.
            new File(zip.group(1)).delete();
        }
        run.waitFor("the debug file to be consumed", () -> !new File(run.logFile + "_debug").exists());
    }

    static String tool(String... args) throws Exception {
        // Runs the agent jar itself as a program, with the same java binary, with stderr merged
        // into stdout.
        List<String> cmd = new ArrayList<>(Arrays.asList(AgentRun.JAVA, "-jar", AgentRun.AGENT_JAR.getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            // All output is read before waitFor, so the tool cannot stall on a full pipe.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // Fails if the tool has not exited within 120 s.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
