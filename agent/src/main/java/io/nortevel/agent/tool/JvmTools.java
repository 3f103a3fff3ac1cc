package io.nortevel.agent.tool;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Finds the running JVMs of the current user, through the JDK's attach API.
 */
public class JvmTools {

    private JvmTools() {
    }

    /**
     * @return the pids of the running JVMs that can be attached to, this tool's own JVM left out
     */
    public static List<Integer> getList() {
        Integer self = currentPid();
        List<Integer> pids = Lists.newArrayList();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            Integer pid = Ints.tryParse(descriptor.id());
            if (pid != null && !pid.equals(self) && new File("/proc/" + pid).isDirectory()) {
                pids.add(pid);
            }
        }
        return pids;
    }

    public static JvmInfo forJvm(int pid) {
        return new JvmInfo(pid);
    }

    private static Integer currentPid() {
        // the runtime name is "<pid>@<host>"
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return Ints.tryParse(name.substring(0, Math.max(name.indexOf('@'), 0)));
    }
}
