/*
 * Defers registering the agent's JMX beans until a java.util.logging.LogManager has been
 * constructed. createInstrumentationConfiguration hooks the LogManager no-argument constructor
 * with this object as the payload, and on the first exit from that constructor apply starts a
 * daemon thread that calls initJmxRegistration. initJmxRegistration is synchronized and creates at
 * most one JMXRegistration on the platform MBean server, kept in jmxRegistrationRef.
 * registerFramework goes through the same method, so it either reuses that registration or creates
 * it first, whichever thread gets there first.
 */
package io.nortevel.agent.management;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.instrumentation.InstrumentationConfiguration;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Hooks the LogManager constructor and, once it has run, registers the MXBeans
 * from a background thread.
 */
public class DelayedMXBeanRegistration implements ExecutablePayload {

    /**
     * Built in a static initializer because the ObjectName constructor throws the checked
     * MalformedObjectNameException, which a plain field initializer cannot handle.
     */
    public static final ObjectName GLOBAL_CONFIGURATION_MBEAN_NAME;

    static {
        try {
            GLOBAL_CONFIGURATION_MBEAN_NAME = new ObjectName("io.nortevel.agent:type=GlobalConfiguration");
        } catch (MalformedObjectNameException e) {
            // Wrapping in an unchecked exception makes class initialization fail instead of
            // leaving the constant unset.
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Flipped once by the first constructor exit, so at most one background registration thread is
     * ever started.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    private final GlobalConfiguration globalConfiguration;
    /**
     * Set and read only inside the synchronized initJmxRegistration, so it holds at most one
     * registration for the life of this object.
     */
    private final AtomicReference<JMXRegistration> jmxRegistrationRef = new AtomicReference<>();

    public DelayedMXBeanRegistration(GlobalConfiguration globalConfiguration) {
        this.globalConfiguration = globalConfiguration;
    }

    public InstrumentationConfiguration createInstrumentationConfiguration() {
        // substring(1) drops the leading underscore, so the hooked class is
        // java.util.logging.LogManager and the hooked method is its no-argument constructor.
        return new InstrumentationConfiguration(ImmutableList.of(
                new HookSpec("_java.util.logging.LogManager".substring(1), "<init>()", this)
        ));
    }

    @Override
    public Map<String, Object> apply(final CallContext input) {

        // apply is called on constructor entry as well; entry calls are ignored so that
        // registration follows a completed constructor.
        if (!input.isExit()) {
            return ExecutablePayload.NO_ACTION;
        }

        // compareAndSet lets only the first caller through, even if several LogManager instances
        // are constructed or several threads exit at once.
        if (!done.compareAndSet(false, true)) {
            return ExecutablePayload.NO_ACTION;
        }

        final DelayedMXBeanRegistration that = this;

        // Registration runs on a separate thread, so the hooked constructor returns without
        // waiting on the MBean server.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                that.initJmxRegistration();
            }
        }, "nortevel-delayed-jmx-registration");
        // Daemon, so this thread never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();

        return ExecutablePayload.NO_ACTION;
    }

    /**
     * Synchronized so that the background thread and registerFramework cannot both create a
     * registration; the second caller gets the instance the first created.
     */
    private synchronized JMXRegistration initJmxRegistration() {
        JMXRegistration jmxRegistration = jmxRegistrationRef.get();
        if (jmxRegistration != null) {
            return jmxRegistration;
        }
        jmxRegistration = new JMXRegistration(ManagementFactory.getPlatformMBeanServer());
        // Stored before initialRegistration runs; since failures there are only logged, later
        // calls return this same instance and do not retry.
        jmxRegistrationRef.set(jmxRegistration);
        jmxRegistration.initialRegistration(globalConfiguration);
        return jmxRegistration;
    }

    /**
     * May run before the delayed thread has started; in that case registration happens here on the
     * calling thread.
     */
    public void registerFramework(Framework framework) {
        JMXRegistration jmxRegistration = initJmxRegistration();
        jmxRegistration.registerFramework(framework);
    }

    private final static class JMXRegistration {
        private final MBeanServer mBeanServer;
        /**
         * Volatile because it is written during registration and then read by registerFramework,
         * which runs outside the synchronized lock.
         */
        private volatile NortevelInformationMXBean.NortevelInformationMXBeanImpl nortevelInfoBean;

        public JMXRegistration(MBeanServer mBeanServer) {
            this.mBeanServer = mBeanServer;
        }

        /**
         * Failures are logged, not thrown. If registration fails before nortevelInfoBean is set, a
         * later registerFramework throws IllegalStateException.
         */
        public void initialRegistration(GlobalConfiguration globalConfig) {
            try {
                doRegister(globalConfig);
            } catch (Exception e) {
                LoggerFactory.get(JMXRegistration.class).error(e, "Could not register MBeans");
            }
        }

        public void registerFramework(Framework framework) {
            if (nortevelInfoBean == null) {
                // should not happen
                throw new IllegalStateException("initialRegistration ought to have been called");
            }
            nortevelInfoBean.setFramework(framework);
        }

        /**
         * The configuration bean is registered first, so a failure there leaves nortevelInfoBean
         * null. A second call throws, and initialRegistration logs it.
         */
        private void doRegister(GlobalConfiguration globalConfig) throws Exception {
            if (nortevelInfoBean != null) {
                // should not happen
                throw new IllegalStateException();
            }
            GlobalConfigurationMXBean globalConfigBean =
                    new GlobalConfigurationMXBean.GlobalConfigurationMXBeanImpl(globalConfig);
            mBeanServer.registerMBean(globalConfigBean, GLOBAL_CONFIGURATION_MBEAN_NAME);
            ObjectName nortevelInfoName = new ObjectName("io.nortevel.agent:type=NortevelInformation");
            nortevelInfoBean = new NortevelInformationMXBean.NortevelInformationMXBeanImpl();
            mBeanServer.registerMBean(nortevelInfoBean, nortevelInfoName);
        }
    }
}
