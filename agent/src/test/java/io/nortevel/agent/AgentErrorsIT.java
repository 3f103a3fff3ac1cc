/*
 * Runs a child JVM with the packed agent jar against a BackendStub server, then checks what
 * reached the server and what the agent wrote to its log. TooNewClasses is the child's main class:
 * it rewrites the class file of Tiny to a newer version and defines it twice, so the agent meets
 * the same unreadable class two times in a row.
 */
package io.nortevel.agent;

import io.nortevel.stub.backend.BackendStub;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "errors from the agent itself": a JVM with the packed agent meets two classes that its
 * bytecode library can't read; the first error reaches the backend, the second is held back.
 */
class AgentErrorsIT {

    /** Defines two classes of a newer class file version than ByteBuddy 1.12.12 reads. */
    public static class TooNewClasses {
        public static void main(String[] args) throws Exception {
            byte[] bytes;
            // The resource name is resolved against the package of TooNewClasses, and available()
            // is taken as the full length of the class file; a read that returns fewer bytes stops
            // the run.
            try (InputStream in = TooNewClasses.class.getResourceAsStream("AgentErrorsIT$Tiny.class")) {
                bytes = new byte[in.available()];
                if (in.read(bytes) != bytes.length) {
                    throw new IllegalStateException("short read");
                }
            }
            // Index 7 is the low byte of the major version in the class file header, so only the
            // version changes and the rest of Tiny stays as compiled.
            bytes[7] = 65; // Java 21
            for (int i = 0; i < 2; i++) {
                try {
                    // A fresh loader on each pass lets the same class name be defined twice, since
                    // one loader can define a given name only once.
                    new ClassLoader(TooNewClasses.class.getClassLoader()) {
                        Class<?> define(byte[] b) {
                            return defineClass(Tiny.class.getName(), b, 0, b.length);
                        }
                    }.define(bytes);
                } catch (UnsupportedClassVersionError expected) {
                    // this JVM can't load it either
                }
            }
            Thread.sleep(3000);
        }
    }

    static class Tiny {
    }

    @Test
    void theFirstErrorIsReportedAndTheNextOneWithinAMinuteIsNot() throws Exception {
        BackendStub backend = new BackendStub().token("t").start(0);
        File log = File.createTempFile("nortevel-errors", ".log");
        try {
            // The child's output is discarded rather than left in a pipe that nobody reads and
            // that could block it once full; waitFor then bounds the whole run to a minute.
            Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-javaagent:target/nortevel-agent.jar", "-Dnortevel.token=t",
                    "-Dnortevel.url=" + backend.getUrl(), "-Dnortevel.ingestion_url=" + backend.getUrl() + "ingestion/",
                    "-Dnortevel.log_location=" + log, "-Dnortevel.log_level=debug",
                    "-cp", "target/test-classes", TooNewClasses.class.getName())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(jvm.waitFor(60, TimeUnit.SECONDS));

            List<BackendStub.Received> reports = backend.received("nortevel/v0/nortevel_exception");
            assertEquals(1, reports.size());
            assertEquals("t", reports.get(0).header("X-Api-Key"));
            assertTrue(reports.get(0).body.contains("instrumentation error for class io.nortevel.agent.AgentErrorsIT$Tiny"),
                    reports.get(0).body);
            String agentLog = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(agentLog.contains("Not reporting exception of type java.lang.IllegalStateException"), agentLog);
        } finally {
            backend.stop();
            log.delete();
        }
    }
}
