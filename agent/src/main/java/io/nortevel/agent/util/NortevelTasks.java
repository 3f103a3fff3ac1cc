package io.nortevel.agent.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's background threads: daemon threads named "nortevel-NAME-N" whose uncaught
 * exceptions go to the handler set by {@link #setUncaughtExceptionHandler}, even for threads made
 * before it was set; and the executors to stop when the JVM shuts down.
 */
public class NortevelTasks {
    private static final NortevelTasks INSTANCE = new NortevelTasks();

    private final List<ExecutorService> shutdownExecutors = new CopyOnWriteArrayList<ExecutorService>();
    private volatile Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private final Thread.UncaughtExceptionHandler delegatingHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Thread.UncaughtExceptionHandler handler = uncaughtExceptionHandler;
            if (handler != null) {
                handler.uncaughtException(t, e);
            } else {
                t.getThreadGroup().uncaughtException(t, e);
            }
        }
    };

    private NortevelTasks() {
    }

    public static NortevelTasks getInstance() {
        return INSTANCE;
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        this.uncaughtExceptionHandler = handler;
    }

    public ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "nortevel-" + name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setUncaughtExceptionHandler(delegatingHandler);
                return t;
            }
        };
    }

    public void registerForJvmShutdown(ExecutorService executorService) {
        shutdownExecutors.add(executorService);
    }

    /**
     * Stops every registered executor; running tasks are interrupted.
     */
    public void shutdown() {
        for (ExecutorService executorService : shutdownExecutors) {
            executorService.shutdownNow();
        }
    }
}
