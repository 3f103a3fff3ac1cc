/*
 * Installs and removes Byte Buddy retransforming transformers for tagged sets of hook specs.
 * InstrumentationState records the hooks and hands back only the hooks on type/method pairs not
 * yet instrumented, and doInstrument installs one resettable transformer for each non-empty batch.
 * A per-thread tag picks whose hooks getHookSpecsForMethod returns, and InstrumentationState falls
 * back to the global tag when that tag is unknown. Deinstrumenting resets the transformers newest
 * first, and saveState/restoreState snapshot the tag state and reinstall it. A static helper
 * unpacks a bundled jar onto the bootstrap search path, and whenever BOOT_JAR is set its class
 * files join the class-file lookup used while transforming.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.instrumentation.bytebuddy.agent.builder.CachingTypePoolStrategy;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.ClassFileLocator;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatcher;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatchers;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaModule;
import io.nortevel.agent.util.NestedJar;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.jar.JarFile;

public class InstrumentationService {
    /**
     * Resource path inside the agent jar that installDispatcherOnBootstrapCL unpacks into a file
     * named java-agent-bs-cl.jar.
     */
    private static final String BOOTSTRAP_CLASSES_JAR = "io/nortevel/agent/resources/classes-for-bootstrap.jar_";
    /**
     * Caching is on unless the system property NORTEVEL_DISABLE_INSTRUMENTATION_CACHING is set to
     * "true" (case-insensitive).
     */
    private static final boolean ENABLE_INSTRUMENTATION_CACHING = !Boolean.getBoolean("NORTEVEL_DISABLE_INSTRUMENTATION_CACHING");
    /**
     * Read by createLocationStrategy on every doInstrument; while null, only the class loader is
     * asked for class files. Volatile so a value stored by one thread is seen by the installing
     * thread.
     */
    public static volatile JarFile BOOT_JAR;
    /**
     * Default tag; null tags are mapped to it. InstrumentationState tests for it with ==, so only
     * this very object selects the global branches there.
     */
    static final Object GLOBAL_TAG;

    static {
        GLOBAL_TAG = "GLOBAL TAG";
    }

    public static final Set<String> CLASSES_FOR_IGNORING_AGENT_ERRORS = ImmutableSet.of(
            "com.sun.enterprise.deployment.annotation.impl.ModuleScanner"
    );

    /**
     * Always ignored next to the configured prefixes; they are matched with nameStartsWith, so an
     * entry without a trailing dot, such as "datadog.trace", also excludes any type whose name
     * merely begins with it.
     */
    private static final List<String> DEFAULT_IGNORED_PREFIXES = ImmutableList.of(
            "io.nortevel.agent.relocated.net.bytebuddy.", "sun.reflect.", "com.sun.proxy.$Proxy", "wiremock.org.",
            "weblogic.jdbc.wrapper.",
            "com.newrelic.agent.", "com.newrelic.api.", "com.nr.agent.instrumentation.", "com.nr.instrumentation.",
            "com.aspose.pdf.",
            "org.springframework.data.web.XmlBeamHttpMessageConverter",
            "com.datadog.api",
            "datadog.trace",
            "datadog.opentracing"
    );

    private final Logger logger;

    private final Instrumentation instrumentation;
    /**
     * Each thread starts on GLOBAL_TAG; setThreadTag maps null to it, so the value passed to
     * InstrumentationState is never null.
     */
    private final ThreadLocal<Object> threadTag = new ThreadLocal<Object>() {
        @Override
        protected Object initialValue() {
            return GLOBAL_TAG;
        }
    };
    private final List<String> ignoredPrefixes;
    /**
     * Volatile because getHookSpecsForMethod and hasTag read it without the monitor while
     * deinstrument and restoreState swap in a new object.
     */
    private volatile InstrumentationState instrumentationState;
    /**
     * Transformers in installation order; every shown access happens inside a synchronized method,
     * so the plain ArrayList is only touched under this object's monitor.
     */
    private List<ResettableClassFileTransformer> installedTransformers = Lists.newArrayList();
    private AgentBuilder.Listener agentBuilderListener;
    private AgentBuilder.InstallationListener installationListener;

    /**
     * The listener may be null; doInstrument then adds none. The prefix list is kept by reference,
     * not copied.
     */
    public InstrumentationService(Instrumentation instrumentation, AgentBuilder.Listener listener, List<String> ignoredClassPrefixes) {
        Preconditions.checkArgument(instrumentation != null);
        this.instrumentation = instrumentation;

        Preconditions.checkArgument(ignoredClassPrefixes != null);
        this.ignoredPrefixes = ignoredClassPrefixes;

        agentBuilderListener = listener;
        logger = LoggerFactory.get(getClass());
        instrumentationState = new InstrumentationState();
    }

    public void setThreadTag(Object tag) {
        if (tag == null) tag = GLOBAL_TAG;
        threadTag.set(tag);
    }

    public boolean hasTag(Object tag) {
        return instrumentationState.hasTag(tag);
    }

    /**
     * Lock-free on this object: the lookup goes to InstrumentationState with the calling thread's
     * tag, which falls back to the global index for unknown tags.
     */
    public SortedSet<HookSpec> getHookSpecsForMethod(String typeAndMethod) {
        return instrumentationState.getHookSpecs(typeAndMethod, threadTag.get());
    }

    public synchronized void instrumentMore(InstrumentationConfiguration config) {
        instrumentMore(config, GLOBAL_TAG);
    }

    /**
     * The state merges the whole config under the tag but returns only hooks on methods never
     * instrumented before, and only those get a new transformer. Example: after hooks on A.m, a
     * call with hooks on A.m and B.n installs a transformer matching B.n only; repeating it yields
     * an empty config and installs nothing.
     */
    public synchronized void instrumentMore(InstrumentationConfiguration config, Object tag) {
        if (tag == null) tag = GLOBAL_TAG;
        if (logger.isDebug()) {
            for (HookSpec hookSpec : config.getHookSpecs()) {
                logger.debug("Instrument hook : %s", hookSpec);
            }
        }
        InstrumentationConfiguration newMethConfig = instrumentationState.instrumentWithMore(tag, config);
        doInstrument(newMethConfig);
    }

    /**
     * The tag's own hooks are replaced (for the global tag, the global part of every tag is
     * swapped), yet only methods not instrumented before get a new transformer.
     */
    public synchronized void replaceInstrumentation(InstrumentationConfiguration config, Object tag) {
        if (tag == null) tag = GLOBAL_TAG;
        if (logger.isDebug()) {
            for (HookSpec hookSpec : config.getHookSpecs()) {
                logger.debug("Replacement instrument hook : %s", hookSpec);
            }
        }
        InstrumentationConfiguration newMethConfig = instrumentationState.instrumentWithReplacement(tag, config);
        doInstrument(newMethConfig);
    }

    /**
     * Each call with a non-empty config adds a new transformer; earlier ones stay installed until
     * doDeinstrument.
     */
    private void doInstrument(InstrumentationConfiguration config) {
        if (config.isEmpty()) {
            logger.info("No JVM instrumentation needed: empty config");
            return;
        }

        // Retransformation cannot add or remove fields or methods, hence
        // disableClassFormatChanges; the splitting reallocator lets Byte Buddy retry a failing
        // batch of classes in smaller parts.
        AgentBuilder builder = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.RedefinitionStrategy.Listener.BatchReallocator.splitting());

        if (agentBuilderListener != null) {
            builder = builder.with(agentBuilderListener);
        }

        if (this.installationListener != null) {
            builder = builder.with(this.installationListener);
        }

        // explicit ignore rules: synthetic types, default and configured prefixes
        ElementMatcher.Junction<TypeDescription> ignoredMatches = ElementMatchers.isSynthetic();
        // Synthetic types plus the default and constructor-supplied prefixes are passed to
        // ignore(), so type() below never sees them.
        for (String prefix: DEFAULT_IGNORED_PREFIXES) {
            ignoredMatches = ignoredMatches.or(ElementMatchers.nameStartsWith(prefix));
        }

        for (String prefix: ignoredPrefixes) {
            ignoredMatches = ignoredMatches.or(ElementMatchers.nameStartsWith(prefix));
        }

        AgentBuilder.RawMatcher ignoredTypes = new AgentBuilder.RawMatcher.ForElementMatchers(ignoredMatches);

        // Chosen once per install from the static flag; a new CachingTypePoolStrategy is created
        // for each transformer.
        AgentBuilder.PoolStrategy poolStrategy = ENABLE_INSTRUMENTATION_CACHING ?
                new CachingTypePoolStrategy() : AgentBuilder.PoolStrategy.Default.FAST;

        builder = builder
                .with(createLocationStrategy())
                .with(poolStrategy)
                .ignore(ignoredTypes)
                .type(new ByteBuddyRawClassMatcher(config.typeMatcher(), config.classLoaderMatcher()))
                .transform(new Transformer(config));

        // With the retransformation strategy, installOn also retransforms matching classes already
        // loaded, not only classes loaded later.
        ResettableClassFileTransformer trf = builder.installOn(instrumentation);
        installedTransformers.add(trf);
        logger.debug("Transformer installed");
    }

    /**
     * Returns the weak class-loader lookup alone when no boot jar is set; otherwise a compound
     * locator asks the loader first and the boot jar second, so classes found only in that jar can
     * still be described.
     */
    private static AgentBuilder.LocationStrategy createLocationStrategy() {
        AgentBuilder.LocationStrategy origLocStrategy =
                AgentBuilder.LocationStrategy.ForClassLoader.WEAK;
        JarFile bootJar = BOOT_JAR;
        if (bootJar == null) {
            return origLocStrategy;
        }

        final ClassFileLocator bootCfl = new ClassFileLocator.ForJarFile(BOOT_JAR);

        return new AgentBuilder.LocationStrategy() {
            @Override
            public ClassFileLocator classFileLocator(ClassLoader classLoader, JavaModule module) {
                return new ClassFileLocator.Compound(
                        origLocStrategy.classFileLocator(classLoader, module),
                        bootCfl
                );
            }
        };
    }

    /**
     * Only drops the tag from the state: no transformer is reset or installed, so threads on that
     * tag fall back to the global hooks. Removing the global tag empties it and strips its hooks
     * from every other tag. Does nothing when no transformer is installed.
     */
    public synchronized void deinstrument(Object tag) {
        if (tag == null) tag = GLOBAL_TAG;
        if (installedTransformers.isEmpty()) {
            logger.warn("We are not instrumented, call to deinstrumentSubConfiguration has no effect");
            return;
        }

        InstrumentationConfiguration subConfiguration = instrumentationState.removeTag(tag);
        if (subConfiguration == null) {
            return;
        }

        logger.debug("Will ignore hooks from tag %s: %s", tag, subConfiguration);
    }

    /**
     * The state is reset even when doDeinstrument reports a failed reset or found nothing
     * installed, so every tag and its remembered methods are forgotten.
     */
    public synchronized void deinstrument() {
        doDeinstrument();
        instrumentationState = new InstrumentationState(); // reset
        logger.info("Deinstrumentation finished");
    }


    /**
     * Resets newest first. The reset call stands left of && so each transformer is reset even
     * after an earlier failure; the list is cleared only if all succeeded, so after a failure all
     * of them stay listed and the next call tries again.
     */
    private synchronized void doDeinstrument() {
        if (installedTransformers.isEmpty()) {
            logger.warn("Cannot deinstrument: no installed transformer");
            return;
        }

        boolean result = true;
        for (ResettableClassFileTransformer transf : Lists.reverse(installedTransformers)) {
            result = transf.reset(instrumentation, AgentBuilder.RedefinitionStrategy.RETRANSFORMATION) && result;
        }

        if (!result) {
            logger.warn("Failed resetting the installed transformer");
        } else {
            installedTransformers.clear();
            logger.debug("Installed transformed reset (deinstrumentation)");
        }
    }



    /**
     * Returns the opened jar after appending it to the bootstrap class loader search path, or null
     * if unpacking or opening fails; the caller decides whether to store it in BOOT_JAR.
     */
    public static JarFile installDispatcherOnBootstrapCL(Instrumentation instrumentation) {
        Logger localLogger = LoggerFactory.get(InstrumentationService.class);

        JarFile jarFile = null;
        try {
            File agentBootstrap = NestedJar.unpackDependency(
                    BOOTSTRAP_CLASSES_JAR,
                    "java-agent-bs-cl.jar"
            );

            jarFile = new JarFile(agentBootstrap);
        } catch (IOException e) {
            localLogger.error(e, "Error unpacking %s", BOOTSTRAP_CLASSES_JAR);
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException e1) { /* ignore */ }
            return null;
        }

        instrumentation.appendToBootstrapClassLoaderSearch(jarFile);


        return jarFile;
    }

    /**
     * Opaque snapshot: the state is copied on construction, so later changes to the live state do
     * not reach it.
     */
    public static class SavedInstrumentationState {
        private final InstrumentationState instrumentationState;

        private SavedInstrumentationState(InstrumentationState instrumentationState) {
            this.instrumentationState = new InstrumentationState(instrumentationState);
        }
    }

    public synchronized SavedInstrumentationState saveState() {
        if (instrumentationState == null) {
            return null;
        }
        return new SavedInstrumentationState(instrumentationState);
    }

    /**
     * Resets installed transformers first. With null only that happens and the current hooks are
     * kept. The saved state is copied, so restoring the same snapshot twice gives the same hooks.
     */
    public synchronized void restoreState(SavedInstrumentationState state) {
        // The snapshot's merged configuration is reinstalled in full, so any transformer still
        // present is reset first.
        if (!installedTransformers.isEmpty()) {
            logger.info("Deinstrumenting before restoring state");
            doDeinstrument();
        }

        if (state == null) {
            return;
        }

        // Copied again so the live state can change without altering the snapshot, which may be
        // restored more than once.
        instrumentationState = new InstrumentationState(state.instrumentationState);

        logger.info("Reinstrumenting from saved state");
        // Merges every tag's configuration, so each hook in the snapshot gets a transformer after
        // the reset above removed them all.
        doInstrument(instrumentationState.getMergedConfigs());
    }

    void setAgentBuilderListener(AgentBuilder.Listener agentBuilderListener) {
        this.agentBuilderListener = agentBuilderListener;
    }

    void setInstallationListener(AgentBuilder.InstallationListener installationListener) {
        this.installationListener = installationListener;
    }

    /**
     * Combines the configured type and class-loader matchers for Byte Buddy's type() step.
     */
    private static final class ByteBuddyRawClassMatcher implements AgentBuilder.RawMatcher {
        private final ElementMatcher<TypeDescription> typeDescriptionMatcher;
        private final ElementMatcher<? super ClassLoader> classLoaderMatcher;
        private final Logger logger;

        private ByteBuddyRawClassMatcher(ElementMatcher<TypeDescription> typeDescriptionMatcher, ElementMatcher<? super ClassLoader> classLoaderMatcher) {
            this.typeDescriptionMatcher = typeDescriptionMatcher;
            this.classLoaderMatcher = classLoaderMatcher;
            logger = LoggerFactory.get(getClass());
        }

        @Override
        public boolean matches(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, Class<?> classBeingRedefined, ProtectionDomain protectionDomain) {
            boolean isRedefinition = classBeingRedefined != null;
            // For a class already loaded and now being retransformed, a loader rejected by the
            // matcher is logged before returning false; classes loaded for the first time are
            // rejected without logging.
            if (isRedefinition && !classLoaderMatcher.matches(classLoader)) {
                logger.info("Ignored redefined %s because its classloader %s " +
                        "is excluded (probably out of service)", typeDescription, classLoader);
                return false;
            }

            return typeDescriptionMatcher.matches(typeDescription) && classLoaderMatcher.matches(classLoader);
        }
    }
}
