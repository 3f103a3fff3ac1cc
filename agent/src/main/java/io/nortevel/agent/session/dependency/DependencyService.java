package io.nortevel.agent.session.dependency;

import io.nortevel.agent.AgentInformation;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Keeps the dependency set of the JVM: the jars that classes are loaded from, seen once
 * {@link #installOn(Instrumentation)} has run. Also reads the manifest of a jar, such as the
 * Nortevel version of an agent jar.
 */
public class DependencyService {

    /**
     * The manifest attribute that marks a Nortevel agent jar, with its version.
     */
    public static final String NORTEVEL_VERSION_ATTRIBUTE = "Nortevel-Agent-Version";

    private static final Logger LOGGER = LoggerFactory.get(DependencyService.class);

    private final Set<URL> jars = Collections.newSetFromMap(new ConcurrentHashMap<URL, Boolean>());
    private volatile boolean changed = true;
    private DependencySet dependencySet;

    /**
     * Watches the classes loaded from now on, and takes the jars of the classes already loaded.
     */
    public void installOn(Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (classBeingRedefined == null) {
                    addCodeSource(protectionDomain);
                }
                return null;
            }
        });
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            addCodeSource(c.getProtectionDomain());
        }
    }

    private void addCodeSource(ProtectionDomain protectionDomain) {
        CodeSource codeSource = protectionDomain == null ? null : protectionDomain.getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        if (location != null && location.getPath().endsWith(".jar") && jars.add(location)) {
            changed = true;
        }
    }

    /**
     * Returns the same instance until a new jar is seen.
     */
    public synchronized DependencySet getDependencySet() {
        if (changed || dependencySet == null) {
            changed = false;
            URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), null);
            try {
                dependencySet = new DependenciesFinder(loader).buildDependencySet();
            } finally {
                try {
                    loader.close();
                } catch (IOException e) {
                    LOGGER.debug(e, "could not close the dependency class loader");
                }
            }
        }
        return dependencySet;
    }

    /**
     * @return the manifest of the jar, or null when it has none or can't be read
     */
    public static Manifest getJarManifest(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            return jarFile.getManifest();
        } catch (IOException e) {
            LOGGER.debug(e, "could not read manifest of %s", jar);
            return null;
        }
    }

    /**
     * @return the main attributes of the jar's manifest, empty when there is none
     */
    public static Attributes getManifestAttributes(File jar) {
        Manifest manifest = getJarManifest(jar);
        return manifest == null ? new Attributes() : manifest.getMainAttributes();
    }

    /**
     * @return the Nortevel version of an agent jar's manifest, or null for any other jar
     */
    public static String getNortevelManifestVersion(Manifest manifest) {
        return manifest.getMainAttributes().getValue(NORTEVEL_VERSION_ATTRIBUTE);
    }

    /**
     * @return the Nortevel version in the manifest of the jar that holds this class, or null
     */
    public static String getNortevelAgentVersion() {
        CodeSource codeSource = AgentInformation.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            return null;
        }
        try {
            Manifest manifest = getJarManifest(new File(codeSource.getLocation().toURI()));
            return manifest == null ? null : getNortevelManifestVersion(manifest);
        } catch (Exception e) {
            LOGGER.debug(e, "could not locate the agent jar");
            return null;
        }
    }
}
