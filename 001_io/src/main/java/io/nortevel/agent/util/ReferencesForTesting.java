package io.nortevel.agent.util;

import io.nortevel.agent.config.NortevelAppConfiguration;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.FrameworkDetector;
import io.nortevel.agent.runner.Runner;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ReferencesForTesting {
    public static volatile Framework FRAMEWORK;
    public static volatile FrameworkDetector FRAMEWORK_DETECTOR;

    public static final Map<String,NortevelAppConfiguration> CONFIG_OVERRIDE =
            new ConcurrentHashMap<String,NortevelAppConfiguration>();

    public static volatile CountDownLatch NEW_RUNNER_SIGNAL;

    /**
     * The last runner instance that was created.
     */
    public static WeakReference<Runner> LAST_RUNNER;

}
