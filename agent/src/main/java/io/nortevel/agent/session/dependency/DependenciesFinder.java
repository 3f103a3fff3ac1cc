/*
 * Collects the libraries visible to a class loader into a DependencySet by reading every
 * META-INF/MANIFEST.MF that loader can list. buildDependencySet picks a loader, loads the
 * manifests into a map keyed by URL, then names each entry in a fixed order: bundle headers, then
 * implementation headers, then the jar file name taken from the manifest URL. Entries matching
 * none of these are logged at debug level and left out. Failures to list or read manifests are
 * logged, never thrown, so the caller always gets a set, possibly empty.
 */
package io.nortevel.agent.session.dependency;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates dependency sets from the current context.
 */
public class DependenciesFinder {
    private Logger logger = LoggerFactory.get(getClass());

    private ClassLoader classLoader;

    public DependenciesFinder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Group 1 is the file name before the dash that precedes a version starting with a digit,
     * group 2 is that version, and an optional "-word" classifier is dropped;
     * ".../lib/foo-1.0-sources.jar!/META-INF/MANIFEST.MF" gives "foo" and "1.0".
     */
    private static final Pattern REGEX = Pattern.
            compile(".+/([^/]+)-(\\d[^/-]+)(?:-(?:\\w+))?\\.jar!/META-INF/MANIFEST\\.MF$");

    /**
     * Build a dependency set of the current context.
     * @return a new dependency set.
     */
    public DependencySet buildDependencySet() {
        DependencySet set = new DependencySet();
        // On Java 9 and later the application class loader is no URLClassLoader; any loader can
        // list the manifests.
        ClassLoader cl = getUrlClassLoader();
        // No URLClassLoader among the loader and its parents, so the given loader lists the
        // manifests itself.
        if (cl == null) {
            cl = classLoader;
        }

        // Reached only when the constructor got a null loader; an empty set is returned.
        if (cl == null) {
            logger.warn("Could not find a URLClassLoader");
            return set;
        }

        Enumeration<URL> resources;
        try {
            // Lists every copy of the resource, including those found through parent loaders, so
            // each jar contributes its own manifest.
            resources = cl.getResources("META-INF/MANIFEST.MF");
        } catch (IOException e) {
            logger.warn(e,"Error trying to find all manifests");
            return set;
        }

        // Manifests that fail to open or parse are already missing from this map.
        Map<URL, Manifest> manifests = getUrlManifestMap(resources);

        for (Map.Entry<URL, Manifest> e : manifests.entrySet()) {
            Attributes mainAttributes = e.getValue().getMainAttributes();
            String bundleVersion = mainAttributes.getValue
                    ("bundle-version");
            String bundle = mainAttributes.
                    getValue("bundle-symbolicname");
            // Null when the manifest is not inside a jar, for example one from a plain directory
            // on the class path.
            String jarLocation = determineJarLocation(e.getKey().getPath());
            // Attributes lookups ignore case, so "bundle-version" matches a "Bundle-Version"
            // header.
            if (bundleVersion != null && bundle != null) {
                set.add(new Dependency(bundle, bundleVersion, jarLocation));
            } else {
                String implementationVersion = mainAttributes.
                        getValue("implementation-version");
                String implementationTitle = mainAttributes.
                        getValue("implementation-title");
                if (implementationVersion != null && implementationTitle != null) {
                    set.add(new Dependency(implementationTitle, implementationVersion, jarLocation));
                    continue;
                }

                // Last resort: name and version parsed from the jar file name in the manifest
                // path.
                Matcher m = REGEX.matcher(e.getKey().getPath());
                if (m.matches()) {
                    set.add(new Dependency(m.group(1), m.group(2), jarLocation));
                    continue;
                }

                logger.debug("Could not find version from %s", e.getKey().toExternalForm());
            }
        }

        return set;
    }

    /**
     * Strips an optional "file:" prefix and the manifest suffix;
     * "file:/opt/lib/a-1.0.jar!/META-INF/MANIFEST.MF" gives "/opt/lib/a-1.0.jar".
     */
    private static final Pattern JAR_LOCATION_REGEX = Pattern.compile("(?:file:)?(.+\\.jar)!/META-INF/MANIFEST\\.MF");

    private static String determineJarLocation(String path) {
        Matcher matcher = JAR_LOCATION_REGEX.matcher(path);

        if (!matcher.matches()) {
            return null;
        }

        return matcher.group(1);
    }

    /**
     * Each URL is read independently, so one bad manifest is logged and skipped while the rest are
     * still parsed; the stream is closed in every case.
     */
    private Map<URL, Manifest> getUrlManifestMap(Enumeration<URL> resources) {
        Map<URL, Manifest> manifests = Maps.newHashMap();

        while (resources.hasMoreElements()) {
            InputStream is = null;
            URL url = resources.nextElement();
            try {
                is = url.openStream();
                manifests.put(url, new Manifest(is));
            } catch (IOException ioe) {
                logger.warn(ioe, "Error building manifest for %s", url.toExternalForm());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        logger.warn(ioe,"Error closing manifest inputstream");
                    }
                }
            }
        }
        return manifests;
    }

    private URLClassLoader getUrlClassLoader() {
        ClassLoader cl = classLoader;

        // Walks up the parent chain to the nearest URLClassLoader, giving null if there is none.
        while (cl != null && !(cl instanceof URLClassLoader)) {
            cl = cl.getParent();
        }

        return (URLClassLoader) cl;
    }
}
