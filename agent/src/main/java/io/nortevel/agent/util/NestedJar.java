package io.nortevel.agent.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies jars carried as resources of the agent jar to files, so that they can be put on a class
 * path. The files go in a temporary folder of this JVM, removed when the JVM exits, so that JVMs
 * running at the same time do not share them.
 */
public class NestedJar {
    private static File tempDir;

    private NestedJar() {
    }

    /**
     * @param resource path of the resource in the agent jar, e.g. "io/nortevel/agent/resources/x.jar_"
     * @param fileName name of the file to create
     * @return the file holding a copy of the resource
     * @throws IOException if the resource is missing or cannot be copied
     */
    public static File unpackDependency(String resource, String fileName) throws IOException {
        InputStream in = NestedJar.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("resource " + resource + " not found in the agent jar");
        }
        try {
            File file = new File(getTempDir(), fileName);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            file.deleteOnExit();
            return file;
        } finally {
            in.close();
        }
    }

    private static synchronized File getTempDir() throws IOException {
        if (tempDir == null) {
            File dir = Files.createTempDirectory("nortevel-agent-").toFile();
            // registered before its files, so it is deleted after them
            dir.deleteOnExit();
            tempDir = dir;
        }
        return tempDir;
    }
}
