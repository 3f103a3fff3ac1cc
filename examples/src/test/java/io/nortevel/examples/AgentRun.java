package io.nortevel.examples;

import io.nortevel.stub.backend.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The example application run as a user runs it: its own JVM with {@code -javaagent:} and the
 * agent pointed at an in-process backend stand-in.
 */
public class AgentRun implements AutoCloseable {

    public static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Resolved against the working directory, so the tests expect to run from the examples module
     * with the agent module built next to it.
     */
    public static final File AGENT_JAR = new File("../agent/target/nortevel-agent.jar").getAbsoluteFile();
    public static final String TOKEN = "test-token";

    public final BackendStub backend;
    public final File logFile;
    public final Process process;
    /**
     * A StringBuffer because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer output = new StringBuffer();
    private int port = -1;

    /**
     * Starts the application with the agent and the given extra JVM options, e.g.
     * {@code -Dnortevel.rules=...}; the stand-in must have been started.
     */
    public AgentRun(BackendStub backend, String... jvmOptions) throws IOException {
        this.backend = backend;
        // createTempFile only reserves a unique name; deleting it at once means log() answers ""
        // until something writes the file again.
        this.logFile = File.createTempFile("nortevel-agent", ".log");
        logFile.delete();
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-javaagent:" + AGENT_JAR,
                "-Dnortevel.token=" + TOKEN,
                "-Dnortevel.url=" + backend.getUrl(),
                "-Dnortevel.ingestion_url=" + backend.getUrl() + "ingestion/",
                "-Dnortevel.log_location=" + logFile,
                "-Dnortevel.log_level=debug"));
        cmd.addAll(Arrays.asList(jvmOptions));
        // No port is chosen here; awaitStarted reads the one in use from the "listening on port"
        // line of the output.
        cmd.addAll(Arrays.asList("-cp", applicationClassPath(), ExampleApp.class.getName(), "0"));
        // Merging standard error into standard output lets one reader drain both, so one buffer
        // holds everything the child prints.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a read blocked on the child's pipe does not keep the test JVM
        // running.
        reader.setDaemon(true);
        reader.start();
    }

    /** This test's class path without the agent, which only -javaagent brings. */
    private static String applicationClassPath() {
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Drops entries of the agent module's build output and jars named like
            // nortevel-agent-1…; for example, "../agent/target/classes" is left out while the
            // examples' own classes stay.
            if (!entry.contains("agent" + File.separator + "target") && !entry.contains("nortevel-agent-1")) {
                // The separator goes only between entries, never before the first one.
                cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(entry);
            }
        }
        return cp.toString();
    }

    /** A stand-in that answers the given features at login. */
    public static BackendStub backend(String featuresJson) throws IOException {
        return new BackendStub().token(TOKEN).features(featuresJson).start(0);
    }

    /** Waits for the application's port, and for the agent's login when it is asked. */
    public AgentRun awaitStarted(boolean login) {
        waitFor("the application to start", () -> output.indexOf("listening on port ") >= 0);
        String out = output.toString();
        // For "listening on port 8123\n", i points just after the text, the substring up to the
        // newline is "8123", and trim also drops a trailing "\r".
        int i = out.indexOf("listening on port ") + "listening on port ".length();
        port = Integer.parseInt(out.substring(i, out.indexOf('\n', i)).trim());
        if (login) {
            waitFor("the agent's login", () -> !backend.received("nortevel/v1/app-login").isEmpty());
        }
        return this;
    }

    public int getPort() {
        return port;
    }

    public String output() {
        return output.toString();
    }

    public String log() {
        try {
            return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a request to the application, with the given request headers as name, value, ...; a
     * null body makes a GET. Answers [status, body, the response headers as "Name: value" lines].
     */
    public String[] request(String pathAndQuery, String contentType, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        // Redirects are not followed, so a test sees the 3xx status and the Location header
        // itself.
        c.setInstanceFollowRedirects(false);
        // Walks name/value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For 4xx and 5xx statuses the body comes from getErrorStream, which may answer null when
        // there is no body, so the body is then "".
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) {
                    res.write(buf, 0, n);
                }
            }
        }
        StringBuilder responseHeaders = new StringBuilder();
        // Key 0 is the status line and has a null key, so headers start at 1 and the loop ends at
        // the first null key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            responseHeaders.append(c.getHeaderFieldKey(i)).append(": ").append(c.getHeaderField(i)).append('\n');
        }
        return new String[]{Integer.toString(status), res.toString("UTF-8"), responseHeaders.toString()};
    }

    /** Stops the application through its console, which tears the web application down. */
    public void stopApplication() throws Exception {
        // The child's standard input, read by the application's console.
        OutputStream in = process.getOutputStream();
        in.write("stop\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            fail("the application did not stop:\n" + output);
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // && binds tighter than ||: a dead process fails the wait only if the condition is
            // still false on a second check, so a condition that became true as the process exited
            // still passes.
            if (System.currentTimeMillis() > deadline || !process.isAlive() && !condition.getAsBoolean()) {
                fail("timed out waiting for " + what + "\n--- output:\n" + output + "\n--- agent log:\n" + tail(log()));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String tail(String s) {
        // Keeps only the last 20000 characters, so failure messages stay bounded.
        return s.length() > 20000 ? s.substring(s.length() - 20000) : s;
    }

    @Override
    public void close() {
        // After stopApplication the process has already exited; close then only waits and deletes
        // the log.
        process.destroyForcibly();
        try {
            // The wait is bounded and an interrupt is ignored, so the log file is still deleted.
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        logFile.delete();
    }
}
