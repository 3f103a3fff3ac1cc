package io.nortevel.agent.tool;

import com.sun.tools.attach.VirtualMachine;
import io.nortevel.agent.relocated.com.google.common.base.Optional;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * What the agent of another JVM publishes over JMX.
 */
public class JmxInfo {

    /**
     * The bean that DelayedMXBeanRegistration registers in the agent's JVM.
     */
    private static final String GLOBAL_CONFIGURATION_MBEAN_NAME = "io.nortevel.agent:type=GlobalConfiguration";

    private final Optional<String> logLocation;

    private JmxInfo(Optional<String> logLocation) {
        this.logLocation = logLocation;
    }

    /**
     * Attaches to the JVM, starts its local management agent and reads the agent's bean.
     */
    public static JmxInfo createFromPID(int pid) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(Integer.toString(pid));
        try (JMXConnector connector = connect(vm)) {
            try {
                Object location = connector.getMBeanServerConnection().getAttribute(
                        new ObjectName(GLOBAL_CONFIGURATION_MBEAN_NAME), "LogLocation");
                return new JmxInfo(Optional.fromNullable((String) location));
            } catch (InstanceNotFoundException e) {
                return new JmxInfo(Optional.<String>absent());
            }
        } finally {
            vm.detach();
        }
    }

    /**
     * @return the log file of the JVM's agent, absent when no agent bean is registered
     */
    public Optional<String> getLogLocation() {
        return logLocation;
    }

    /**
     * Starts the local management agent of the attached JVM and connects to it.
     */
    static JMXConnector connect(VirtualMachine vm) throws Exception {
        return JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()));
    }
}
