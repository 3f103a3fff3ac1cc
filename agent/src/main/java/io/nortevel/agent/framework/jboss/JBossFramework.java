/*
 * Identifies a JBoss server through its JBoss Modules loader and picks a delegate framework. The
 * loader is reached reflectively from the constructing thread's context class loader. When the
 * io.undertow.core module is loaded, the delegate is an UndertowFramework; otherwise it is a
 * Catalina-style OldJBossFramework. The constructor also reads the org.jboss.as.server module's
 * manifest to fix the name and version this class reports, because OldJBossFramework throws on
 * both. Every module lookup goes through the nested UntypedModuleLoader wrapper.
 */
package io.nortevel.agent.framework.jboss;

import io.nortevel.agent.framework.ForwarderFramework;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.undertow.UndertowFramework;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.untyped.UntypedReference;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class JBossFramework extends ForwarderFramework {
    protected final Logger logger = LoggerFactory.get(getClass());

    /**
     * Field initializers run before the constructor body, so the module loader is already set when
     * the constructor reads it. The field keeps the wrapper that the weak reference points to.
     */
    private final UntypedModuleLoader moduleLoader = getModuleLoader();
    private final WeakReference<UntypedModuleLoader> moduleLoaderRef =
            new WeakReference<>(moduleLoader);

    /**
     * Undertow or Catalina-style framework, chosen once in the constructor and returned by
     * getDelegate.
     */
    private final Framework delegate;
    private final String implementationName;
    private final String implementationVersion;

    public JBossFramework() {
        // The result is true only when the lookup returns a module; a ModuleNotFoundException from
        // the loader counts as absent and selects the Catalina-style delegate.
        if (moduleLoaderRef.get().hasModule("io.undertow.core")) {
            logger.info("JBoss with undertow detected");
            delegate = new UndertowFramework(null);
        } else {
            logger.info("JBoss WITHOUT undertow detected. Assume it to be Catalina-based");
            delegate = new OldJBossFramework();
        }

        Manifest serverManifest;
        // A failure while reading the manifest aborts construction with an unchecked exception,
        // whereas a missing module or resource only yields null and falls back to the defaults
        // below.
        try {
            serverManifest = getServerManifest();
        } catch (IOException e) {
            logger.warn(e, "Error reading server module manifest");
            throw new UndeclaredThrowableException(e);
        }

        // Each attribute falls back on its own, so a manifest with a title but no version reports
        // that title with version 0.0.0.
        if (serverManifest == null) {
            logger.info("Could not obtain server module manifest");
            implementationName = "jboss_unknown";
            implementationVersion = "0.0.0";
        } else {
            Attributes mainAttributes = serverManifest.getMainAttributes();
            String title = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            String version = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            implementationName = title != null ? title : "jboss_unknown";
            implementationVersion = version != null ? version : "0.0.0";
        }
    }

    /**
     * Finds the org.jboss.as.server module, takes its class loader, asks it for its local
     * META-INF/MANIFEST.MF resources and parses the single match. It returns null when the module
     * is missing, when its lookup throws a RuntimeException, or when the resource count is not
     * exactly one.
     */
    private Manifest getServerManifest() throws IOException {
        Object module;
        try {
            module = moduleLoaderRef.get().findLoadedModuleLocal("org.jboss.as.server");
            if (module == null) {
                logger.warn("Could not find module org.jboss.as.server");
                return null;
            }
        } catch (RuntimeException rte) {
            logger.warn(rte, "Could not load module org.jboss.as.server");
            return null;
        }
        ClassLoader moduleCl = new UntypedReference(module)
                .getProperty("classLoader", ClassLoader.class);

        List<?> resources = (List<?>) new UntypedReference(moduleCl).invokeMethod("loadResourceLocal",
                new Class<?>[]{String.class}, "META-INF/MANIFEST.MF");
        // Zero or several manifests leave no single source, so both cases fall back to the default
        // name and version.
        if (resources.size() != 1) {
            logger.warn("Expected to find exactly one resource, found instead %s", resources);
            return null;
        }
        UntypedReference resource = new UntypedReference(resources.get(0),
                "org.jboss.modules.Resource");

        InputStream is = (InputStream) resource.invokeMethod("openStream", new Class<?>[0]);
        // The stream is closed even when parsing fails, and the parse IOException then reaches the
        // constructor.
        try {
            return new Manifest(is);
        } finally {
            is.close();
        }
    }

    /**
     * Requires the constructing thread's context class loader to expose a module property that has
     * a moduleLoader property.
     */
    private static UntypedModuleLoader getModuleLoader() {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Object module = UntypedReference.getProperty(contextClassLoader, "module");
        return new UntypedModuleLoader(UntypedReference.getProperty(module, "moduleLoader"));
    }


    @Override
    protected Framework getDelegate() {
        return delegate;
    }

    @Override
    public String getName() {
        return implementationName;
    }

    @Override
    public String getVersion() {
        return implementationVersion;
    }

    private static final class UntypedModuleLoader extends UntypedReference {
        public UntypedModuleLoader(Object object) {
            super(object, "org.jboss.modules.ModuleLoader");
        }

        Object findLoadedModuleLocal(String name) {
            Class<?> clazz;
            try {
                // ModuleIdentifier is loaded through the module loader's own class loader, so the
                // identifier matches the parameter type of findLoadedModuleLocal used below.
                clazz = objectClass.getClassLoader().loadClass("org.jboss.modules.ModuleIdentifier");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find ModuleIdentifier class");
            }

            Object moduleIdentifier;
            try {
                moduleIdentifier = clazz.getMethod("create", String.class).invoke(null, name);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new UndeclaredThrowableException(e);
                }
            }

            // A ModuleNotFoundException wrapped as the cause becomes null, which hasModule and
            // getServerManifest treat as absent; any other failure propagates.
            try {
                return invokeMethodPrivate("findLoadedModuleLocal",
                        new Class<?>[]{clazz}, moduleIdentifier);
            } catch (RuntimeException rte) {
                if (isInstanceOf(rte.getCause(), "org.jboss.modules.ModuleNotFoundException")) {
                    return null;
                } else {
                    throw rte;
                }
            }
        }

        boolean hasModule(String name) {
            Object module = findLoadedModuleLocal(name);
            return module != null;
        }
    }
}
