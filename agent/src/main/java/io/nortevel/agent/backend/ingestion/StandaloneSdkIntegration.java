package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.List;

/**
 * Hooks for an application that uses the maker's signals SDK on its own (standalone) next to the
 * agent. That SDK can't be had, so no class or method of it is known to hook: this installs no
 * hook.
 */
public class StandaloneSdkIntegration {

    public StandaloneSdkIntegration(GlobalConfiguration config, Framework framework) {
    }

    /**
     * Always empty: no standalone SDK method is known.
     */
    public List<HookSpec> createHookSpecs() {
        return ImmutableList.of();
    }
}
