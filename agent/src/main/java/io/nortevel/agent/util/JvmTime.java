package io.nortevel.agent.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * The clocks of this JVM, behind one object so that they can be replaced in tests.
 */
public class JvmTime {

    private static final JvmTime INSTANCE = new JvmTime();

    protected JvmTime() {
    }

    public static JvmTime get() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long nanoTime() {
        return System.nanoTime();
    }

    public boolean isThreadCpuTimeAvailable() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        return threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
    }

    /**
     * @throws UnsupportedOperationException when this JVM does not measure thread CPU time
     */
    public long getCpuTimeNanos(long threadId) {
        return ManagementFactory.getThreadMXBean().getThreadCpuTime(threadId);
    }
}
