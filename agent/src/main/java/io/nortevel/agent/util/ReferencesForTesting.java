package io.nortevel.agent.util;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.FrameworkDetector;
import io.nortevel.agent.runner.Runner;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class ReferencesForTesting {
    public static volatile Framework FRAMEWORK;
    public static volatile FrameworkDetector FRAMEWORK_DETECTOR;

    /**
     * When set, runners started afterwards use this configuration instead of the agent's.
     */
    public static volatile GlobalConfiguration CONFIG_OVERRIDE;

    public static volatile CountDownLatch NEW_RUNNER_SIGNAL;

    /**
     * The last runner instance that was created.
     */
    public static WeakReference<Runner> LAST_RUNNER;

}
