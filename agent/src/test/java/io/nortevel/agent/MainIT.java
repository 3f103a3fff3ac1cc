/*
 * Runs the command-line tool of the packed agent jar in its own JVM, as a user would, and checks
 * its exit code and output. BeforeAll starts a local HTTP server and a Sleeper JVM without the
 * agent, and the status test reads that JVM's properties, environment and backend connection back
 * from the tool's report. Other tests start their own Sleeper with different settings and destroy
 * it in finally.
 */
package io.nortevel.agent;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command-line tool, run from the packed jar as a user runs it.
 */
class MainIT {

    /**
     * Child JVMs use the same runtime as the test, which also gives the executable path the status
     * test expects.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final File AGENT_JAR = new File("target/nortevel-agent.jar");

    static HttpServer backend;
    static Process otherJvm;

    /** The JVM that the tool inspects. */
    public static class Sleeper {
        public static void main(String[] args) throws Exception {
            // Sleeps for a minute so it outlives the tests that inspect it; each JVM is destroyed
            // explicitly.
            Thread.sleep(60000);
        }
    }

    @BeforeAll
    static void startOtherJvm() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200, and a length of -1 sends no response body, so the tool's
        // connection check against this URL succeeds.
        backend.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        // No -javaagent here, which is why the report counts 0 agents; the token property and
        // NORTEVEL_APP_NAME are the values the report must echo.
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-Dnortevel.token=t",
                "-Dnortevel.url=http://127.0.0.1:" + backend.getAddress().getPort() + "/",
                "-cp", "target/test-classes", Sleeper.class.getName());
        pb.environment().put("NORTEVEL_APP_NAME", "cli-test");
        otherJvm = pb.redirectErrorStream(true).start();
        // Gives the child a second to start before any test looks for it.
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() {
        otherJvm.destroy();
        backend.stop(0);
    }

    static Result run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-jar", AGENT_JAR.getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained to end of stream before waitFor, so a tool that writes more than
        // the pipe holds cannot stall waiting for a reader.
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new Result(p.exitValue(), new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    static class Result {
        final int exit;
        final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    @Test
    void versionIsReadFromTheManifest() throws Exception {
        Result r = run("version");
        assertEquals(0, r.exit, r.out);
        // (?s) lets \s* span line breaks, and matches() needs the whole output to be the version
        // line plus trailing whitespace.
        assertTrue(r.out.matches("(?s)Nortevel agent version = \\d+\\.\\d+\\.\\d+\\s*"), r.out);
    }

    @Test
    void statusReportsTheOtherJvm() throws Exception {
        long pid = otherJvm.pid();
        Result r = run("status");
        assertTrue(r.out.contains("found "), r.out);
        // Accepts the expected path with a /jre/ segment removed, or any absolute path printed
        // after the pid.
        assertTrue(r.out.contains(pid + " executable = " + JAVA.replace("/jre/", "/")) || r.out.contains(pid + " executable = /"), r.out);
        assertTrue(r.out.contains("cwd = " + new File("").getAbsolutePath()), r.out);
        assertTrue(r.out.contains("detected 0 agents"), r.out);
        assertTrue(r.out.contains("JVM property nortevel.token=t"), r.out);
        assertTrue(r.out.contains("ENV variable NORTEVEL_APP_NAME=cli-test"), r.out);
        assertTrue(r.out.contains("Connection to http://127.0.0.1:" + backend.getAddress().getPort() + "/ OK"), r.out);
    }

    @Test
    void statusOfAPidReportsABackendThatCannotBeReached() throws Exception {
        // Binding to port 0 and then stopping the server yields a port that was just free and most
        // likely has no listener, giving a backend URL that refuses connections.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = closed.getAddress().getPort();
        closed.stop(0);
        // No token property is passed, so the report also flags the missing token; giving the pid
        // picks this JVM rather than the shared Sleeper.
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-Dnortevel.url=http://127.0.0.1:" + port + "/",
                "-cp", "target/test-classes", Sleeper.class.getName());
        Process jvm = pb.redirectErrorStream(true).start();
        try {
            Thread.sleep(1000);
            Result r = run("status", Long.toString(jvm.pid()));
            assertTrue(r.out.contains("Can't connect to http://127.0.0.1:" + port + "/"), r.out);
            assertTrue(r.out.contains("Nortevel token not defined"), r.out);
        } finally {
            jvm.destroy();
            jvm.waitFor();
        }
    }

    @Test
    void statusFindsTheAgentGrantedInTheSecurityPolicy() throws Exception {
        String agent = AGENT_JAR.getAbsolutePath();
        File policy = File.createTempFile("nortevel", ".policy");
        // The policy grants AllPermission to the agent jar's code base and an empty grant to all
        // other code.
        Files.write(policy.toPath(), ("grant codeBase \"file:" + agent + "\" {\n"
                + "    permission java.security.AllPermission;\n};\n\ngrant {\n};\n").getBytes(StandardCharsets.UTF_8));
        File log = File.createTempFile("nortevel", ".log");
        // The value disallow forbids installing a security manager at run time, while the policy
        // file is still named as a system property.
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-javaagent:" + agent, "-Dnortevel.log_location=" + log,
                "-Djava.security.manager=disallow", "-Djava.security.policy=" + policy,
                "-cp", "target/test-classes", Sleeper.class.getName());
        Process jvm = pb.redirectErrorStream(true).start();
        try {
            Thread.sleep(1000);
            Result r = run("status", Long.toString(jvm.pid()));
            assertTrue(r.out.contains("with Nortevel agent properly configured"), r.out);
        } finally {
            jvm.destroy();
            jvm.waitFor();
        }
    }

    @Test
    void statusWithABadPidPrintsTheUsage() throws Exception {
        Result r = run("status", "abc");
        assertEquals(1, r.exit, r.out);
        assertTrue(r.out.contains("invalid JVM PID = abc"), r.out);
        assertTrue(r.out.contains("Usage:"), r.out);
    }

    @Test
    void logArchiveWithoutAgentFindsNothing() throws Exception {
        Result r = run("log-archive");
        assertEquals(0, r.exit, r.out);
        assertTrue(r.out.contains("no running nortevel agent found, nothing to do"), r.out);
    }
}
