/*
 * Detects which servlet container the application runs on by hooking container start-up and
 * servlet set-up points, builds a ServletFramework suited to it and passes it to the callback
 * given at construction. createInstrumentationConfiguration maps each hooked class and method to a
 * payload: a framework creator, a class-loader filter adder that feeds the shared
 * CompoundClassloaderFilter, or a container-specific adjuster. Creators share foundFrameworkType,
 * which lets a later Jetty or JBoss detection replace a plain servlet one and blocks other
 * replacements. forgetFramework clears it so the next hook detects afresh.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.agent.framework.glassfish.GlassfishWebappClassLoaderFilter;
import io.nortevel.agent.framework.jboss.JBossSystemPackagesAdjuster;
import io.nortevel.agent.framework.jboss.OldJBossClassloadingAdjuster;
import io.nortevel.agent.framework.jboss.UndertowURIEncodingResolver;
import io.nortevel.agent.framework.jetty.ClassVisibilityCheckerFix;
import io.nortevel.agent.framework.jetty.JettyURIEncodingResolver;
import io.nortevel.agent.framework.tomcat.TomcatLikeURIEncodingResolver;
import io.nortevel.agent.framework.tomcat.TomcatWebappClassLoaderFilter;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.util.Map;

public class FrameworkDetector {
    private final Logger logger = LoggerFactory.get(getClass());
    /**
     * Receives each framework a creator builds, including one that replaces an earlier generic
     * servlet framework; its return value is ignored.
     */
    private final Function<Framework, Void> frameworkCallback;
    /**
     * Runtime class of the last framework handed to the callback, or null before any detection or
     * after forgetFramework; volatile so a value written on one hook's thread is visible on
     * others.
     */
    private volatile Class<? extends Framework> foundFrameworkType;

    /**
     * The same instance is passed to every ServletFramework built here, so filters added after a
     * framework is created still go into the object that framework holds.
     */
    private final CompoundClassloaderFilter classloaderFilter = new
            CompoundClassloaderFilter();

    private final GlobalExceptionReporter globalExceptionReporter;

    public FrameworkDetector(Function<Framework, Void> frameworkCallback,
                             GlobalExceptionReporter globalExceptionReporter) {
        this.frameworkCallback = frameworkCallback;
        this.globalExceptionReporter = globalExceptionReporter;
    }

    /**
     * The Tomcat payload object is shared by three hook points, so its one filter adder, and that
     * adder's one filter, are reused on each of them.
     */
    public InstrumentationConfiguration createInstrumentationConfiguration() {
        ExecutablePayload tomcatPayload = ExecutablePayload.NoActionComposed.of(
                new TomcatClassloaderFilterAdder(),
                new TomcatServletFrameworkCreator("tomcat"));
        ExecutablePayload glassfishPayload =
                ExecutablePayload.NoActionComposed.of(
                        new GlassfishClassloaderFilterAdder(),
                        new TomcatServletFrameworkCreator("glassfish"));

        // One payload object serves both the Undertow servlet hook and the JBoss server main hook,
        // and the creator inside it accepts every call.
        ExecutablePayload jbossPayload = new ExecutablePayload.RunOnce(
                new JBossFrameworkCreator());

        // ServletConfig construction triggers the generic detection; the container-specific hooks
        // after it can replace that result through AbstractFrameworkCreator.
        return new InstrumentationConfiguration(Lists.newArrayList(
                new HookSpec("javax.servlet.ServletConfig", "<init>",
                        new ServletFrameworkCreator()),

                new HookSpec("org.apache.catalina.Server", "startInternal",
                        tomcatPayload),
                new HookSpec("org.apache.catalina.Context",
                        "createWrapper()",
                        tomcatPayload),
                new HookSpec("org.apache.catalina.core.StandardServer", "start",
                        tomcatPayload),

                new HookSpec("org.glassfish.embeddable.GlassFish", "start",
                        new GlassfishClassloaderFilterAdder()),

                // jetty
                new HookSpec("org.eclipse.jetty.servlet.ServletHolder$Config", "<init>",
                        new JettyFrameworkCreator(),
                        -1),
                new HookSpec("org.eclipse.jetty.util.ClassVisibilityChecker", "isServerClass(java.lang.Class)",
                        new ClassVisibilityCheckerFix()),

                // glassfish launcher
                new HookSpec("com.sun.enterprise.glassfish.bootstrap.GlassFishMain$Launcher", "launch",
                        glassfishPayload),

                new HookSpec("io.undertow.servlet.Servlets", "servlet", jbossPayload),

                // jboss module loader main
                new HookSpec(
                            "org.jboss.modules.Main",
                            "main",
                            new JBossSystemPackagesAdjuster()
                        ),

                new HookSpec(
                        "org.jboss.as.server.Main",
                        "main",
                        jbossPayload
                ),

                new HookSpec(
                        "org.jboss.classloader.plugins.jdk.AbstractJDKChecker",
                        "isJDKRequest(java.lang.String)",
                        new OldJBossClassloadingAdjuster()
                )
        ));
    }

    /**
     * Nothing already handed to the callback is undone; only the check that blocks a second
     * detection is cleared.
     */
    public void forgetFramework() {
        foundFrameworkType = null;
    }

    /**
     * Flow shared by all creators: act only on method entry, check isInputApplicable, consult
     * foundFrameworkType, build, record the class, then call the callback. Every path returns
     * NO_ACTION.
     */
    private abstract class AbstractFrameworkCreator implements ExecutablePayload {
        /**
         * By default only calls with no arguments qualify; Jetty's creator keeps this rule and the
         * other creators override it.
         */
        protected boolean isInputApplicable(CallContext input) {
            return input.getArguments().length == 0;
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isEnter()) {
                return NO_ACTION;
            }
            if (!isInputApplicable(input)) {
                return NO_ACTION;
            }
            // Example: JettyFrameworkCreator gives the log name Jetty, and
            // TomcatServletFrameworkCreator gives TomcatServlet.
            String className = getClass().getSimpleName();
            String frameworkName = className.substring(0, className.length() -
                    "FrameworkCreator".length());

            // Every creator here builds a ServletFramework directly, so once set this field holds
            // ServletFramework.class and a later Jetty or JBoss call takes the replace branch. The
            // two creators that build the generic servlet framework reach this point only when the
            // field is null.
            if (foundFrameworkType != null) {
                /*
                 * only a generic ServletFramework may be replaced
                 */
                if (foundFrameworkType != ServletFramework.class) {
                    logger.warn("Found " + frameworkName +
                            ", but we already have something of type " +
                            foundFrameworkType + ", Ignoring");
                    return NO_ACTION;
                }

                logger.info("Found " + frameworkName + ", replacing " +
                        "ServletFramework");
            }
            logger.info("Found " + frameworkName);

            Framework framework = createFramework(input);

            // Recorded before the callback runs, so a hook that fires during the callback already
            // sees the new type.
            foundFrameworkType = framework.getClass();

            frameworkCallback.apply(framework);
            return NO_ACTION;
        }

        protected abstract Framework createFramework(CallContext input);
    }

    /**
     * Generic fallback: fires on ServletConfig construction with any arguments, but only while
     * nothing has been detected, and builds a framework without a URI encoding resolver argument.
     */
    private class ServletFrameworkCreator extends AbstractFrameworkCreator {

        @Override
        protected boolean isInputApplicable(CallContext input) {
            return foundFrameworkType == null;
        }

        @Override
        protected Framework createFramework(CallContext input) {
            ServletFramework f = new ServletFramework(classloaderFilter,
                    globalExceptionReporter);
            f.initializeAdviceStaticReference();
            return f;
        }
    }

    /**
     * Serves Tomcat and GlassFish; type picks the resolver factory and must be tomcat or
     * glassfish.
     */
    private class TomcatServletFrameworkCreator extends AbstractFrameworkCreator {
        private final String type;

        public TomcatServletFrameworkCreator(String type) {
            this.type = type;
        }

        @Override
        protected boolean isInputApplicable(CallContext input) {
            return foundFrameworkType == null;
        }

        @Override
        protected Framework createFramework(CallContext input) {
            // Resolver classes are looked up through the loader that defined the hooked container
            // object.
            ClassLoader cl = input.getThis().getClass().getClassLoader();

            ServletFramework.URIEncodingResolver adapter;

            try {
                if (type.equals("tomcat")) {
                    adapter = TomcatLikeURIEncodingResolver.forTomcat(
                            cl, globalExceptionReporter);
                } else if (type.equals("glassfish")) {
                    adapter = TomcatLikeURIEncodingResolver.forGlassfish(
                            cl, globalExceptionReporter);
                } else {
                    throw new RuntimeException("Unknown type: " + type);
                }
            } catch (RuntimeException rte) {
                logger.warn(rte, "Could not initialize uri encoding detection " +
                        "for tomcat");
                globalExceptionReporter.report(rte);
                adapter = new ServletFramework.ConstantCharsetURIEncodingResolver(
                        Charset.defaultCharset());
            }
            ServletFramework f = new ServletFramework(classloaderFilter,
                    globalExceptionReporter, adapter);
            f.initializeAdviceStaticReference();
            return f;
        }

    }


    /**
     * Triggered by construction of Jetty's ServletHolder$Config. The inherited rule limits it to
     * the no-argument constructor, and it may replace a generic servlet framework.
     */
    private class JettyFrameworkCreator extends AbstractFrameworkCreator {
        @Override
        protected Framework createFramework(CallContext input) {
            ServletFramework.URIEncodingResolver adapter = new JettyURIEncodingResolver(
                    globalExceptionReporter);
            ServletFramework f = new ServletFramework(classloaderFilter,
                    globalExceptionReporter, adapter);
            f.initializeAdviceStaticReference();
            return f;
        }
    }

    private class JBossFrameworkCreator extends AbstractFrameworkCreator {

        @Override
        protected boolean isInputApplicable(CallContext input) {
            return true;
        }

        @Override
        protected Framework createFramework(CallContext input) {
            ServletFramework.URIEncodingResolver adapter;
            // Any RuntimeException from the reflective module lookup falls back to a UTF-8
            // resolver.
            try {
                adapter = getUriEncodingResolver();
            } catch (RuntimeException rte) {
                logger.warn(rte, "Could not create URI encoding resolver");
                globalExceptionReporter.report(rte);
                adapter = ServletFramework.UTF8URIEncodingResolver.INSTANCE;
            }
            ServletFramework f = new ServletFramework(classloaderFilter,
                    globalExceptionReporter, adapter);
            f.initializeAdviceStaticReference();
            return f;
        }

        private ServletFramework.URIEncodingResolver getUriEncodingResolver() {
            // The context class loader's module property and then that module's moduleLoader
            // property are read by name.
            ClassLoader contextClassLoader = Thread.currentThread()
                    .getContextClassLoader();
            UntypedModuleLoader moduleLoader = getModuleLoader(contextClassLoader);

            ServletFramework.URIEncodingResolver adapter;
            // A loaded io.undertow.core module selects the Undertow resolver. Otherwise the server
            // is treated as Catalina-based and uses the Tomcat-like resolver for old JBoss.
            if (moduleLoader.hasModule("io.undertow.core")) {
                logger.info("JBoss with undertow detected");
                adapter = new UndertowURIEncodingResolver(globalExceptionReporter);
            } else {
                logger.info("JBoss WITHOUT undertow detected. Assume it to " +
                        "be " + "" + "" + "" + "" + "Catalina-based");
                adapter = TomcatLikeURIEncodingResolver.forOldJBoss(
                        globalExceptionReporter);
            }

            return adapter;
        }

        private UntypedModuleLoader getModuleLoader(
                ClassLoader cl) {
            Object module = UntypedReference.getProperty(
                    cl, "module");
            return new UntypedModuleLoader(
                    UntypedReference.getProperty(module, "moduleLoader")
            );
        }
    }


    /**
     * Reflective wrapper around an object expected to be an org.jboss.modules.ModuleLoader; all
     * calls are made by name.
     */
    private static final class UntypedModuleLoader extends UntypedReference {
        public UntypedModuleLoader(Object object) {
            super(object, "org.jboss.modules.ModuleLoader");
        }

        /**
         * Returns the loaded module for the name, or null when the lookup fails with
         * ModuleNotFoundException as its cause.
         */
        Object findLoadedModuleLocal(String name) {
            // get the ModuleIdentifier
            Class<?> clazz;
            try {
                // ModuleIdentifier is loaded from the loader of the wrapped object's class, so the
                // identifier is of the type the target method's signature names.
                clazz = (objectClass.getClassLoader()
                        .loadClass("org.jboss.modules.ModuleIdentifier"));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find ModuleIdentifier class");
            }
            Object moduleIdentifier;
            try {
                // moduleIdentifier = ModuleIdentifier.create(name)
                moduleIdentifier = clazz.getMethod("create", String.class).invoke(
                        // static
                        null,
                        // args
                        name);
            } catch (Exception e) {
                // Runtime exceptions pass through unchanged; checked ones from reflection are
                // wrapped in UndeclaredThrowableException.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new UndeclaredThrowableException(e);
            }
            // moduleLoader.findLoadedModuleLocal(moduleIdentifier)
            try {
                //noinspection UnnecessaryLocalVariable
                Object module = invokeMethodPrivate("findLoadedModuleLocal", new Class<?>[]{clazz}, moduleIdentifier);
                return module;
            } catch (RuntimeException rte) {
                // Only a ModuleNotFoundException cause means the module is absent; any other
                // failure propagates up to createFramework, which falls back to UTF-8.
                if (isInstanceOf(rte.getCause(), "org.jboss.modules.ModuleNotFoundException")) {
                    return null;
                }
                throw rte;
            }
        }

        boolean hasModule(String name) {
            Object module = findLoadedModuleLocal(name);
            return module != null;
        }
    }

    /**
     * On each method entry, adds this adder's filter to the shared compound filter; exits are
     * ignored.
     */
    private abstract class ClassloaderFilterAdder implements ExecutablePayload {

        /**
         * Built once per adder during superclass construction, before subclass fields are set, so
         * createFilter must not depend on them. Repeated entries add this same filter object
         * again.
         */
        private final Predicate<ClassLoader> filter = createFilter();

        abstract Predicate<ClassLoader> createFilter();

        @Override
        public Map<String, Object> apply(CallContext input) {
            if (!input.isEnter()) {
                return NO_ACTION;
            }
            classloaderFilter.addFilter(filter);
            return NO_ACTION;
        }
    }

    /**
     * Adds the Tomcat webapp filter for Tomcat 8 and later or an unknown version. For major
     * versions 1 to 7 it skips adding.
     */
    private class TomcatClassloaderFilterAdder extends ClassloaderFilterAdder {
        @Override
        public Map<String, Object> apply(CallContext input) {
            ClassLoader cl = input.getThis().getClass().getClassLoader();
            if (!hasClassLoaderWithStubbedLifecycle(cl)) {
                return super.apply(input);
            } else {
                return null;
            }
        }

        @Override
        Predicate<ClassLoader> createFilter() {
            return new TomcatWebappClassLoaderFilter();
        }

        private boolean hasClassLoaderWithStubbedLifecycle(ClassLoader cl) {
            int major = getMajorVersion(cl);

            // Examples: version 7.0.109 gives 7 and skips the filter; 8.5.0 gives 8 and adds it;
            // an unreadable version gives -1 and adds it.
            return major > 0 && major < 8;
        }

        private int getMajorVersion(ClassLoader cl) {
            // -1 stands for an unknown version. A missing class, a null result or a non-numeric
            // first part all throw and leave it at -1.
            int majorVersion = -1;
            try {
                String version = doGetVersion(cl);
                String[] parts = version.split("\\.");
                String first = parts.length > 0 ? parts[0] : null;
                majorVersion = Integer.parseInt(first);
            } catch (Exception e) {
                // version unknown, keep -1
            }

            return majorVersion;
        }

        /**
         * Calls the static ServerInfo.getServerNumber reflectively through the given loader; its
         * exceptions go to getMajorVersion.
         */
        public String doGetVersion(ClassLoader cl) throws Exception {
            Class<?> clazz = cl.loadClass("org.apache" +
                    ".catalina.util.ServerInfo");
            Method getServerNumber = clazz.getMethod("getServerNumber");
            return (String) getServerNumber.invoke(null);
        }
    }

    /**
     * Adds the shared GlassFish filter singleton, both from the GlassFish start hook and inside
     * the launcher payload.
     */
    private class GlassfishClassloaderFilterAdder extends ClassloaderFilterAdder {
        @Override
        Predicate<ClassLoader> createFilter() {
            return GlassfishWebappClassLoaderFilter.INSTANCE;
        }
    }

}
