package io.nortevel.agent.util;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.security.ProtectionDomain;

/**
 * Writes the bytes of each class that the JVM loads or retransforms to DIR/pkg/Name.class,
 * without changing the class. Installed before the agent's own transformers, it sees the classes
 * as they are before the agent's changes.
 */
public class ClassDump implements ClassFileTransformer {
    private static final Logger LOGGER = LoggerFactory.get(ClassDump.class);

    private final File dir;

    private ClassDump(File dir) {
        this.dir = dir;
    }

    public static void installOn(File dir, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassDump(dir), true);
        LOGGER.info("Dumping classes to %s", dir);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null) {
            return null;
        }
        File file = new File(dir, className + ".class");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), classfileBuffer);
        } catch (IOException e) {
            LOGGER.warn(e, "Could not dump class %s", className);
        }
        // null means the class stays as it is
        return null;
    }
}
