/*
 * Stores one sampling instruction per scope name. It is updated from configuration and queried for
 * each request, and the "*" entry is used for any scope that has no instruction of its own.
 */
package io.nortevel.agent.tracing.sampling;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SamplingManager {

    /**
     * A plain HashMap; every read and write goes through a synchronized method.
     */
    private final Map<String, SamplingInstruction> samplingScopes = new HashMap<String, SamplingInstruction>();


    /**
     * Each entry takes the lock separately, so a concurrent lookup may see some scopes updated and
     * others not.
     */
    public void updateSamplingScopes(Map<String, SamplingScope> samplers) {
        for (Map.Entry<String, SamplingScope> entry : samplers.entrySet()) {
            updateSamplingScope(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void updateSamplingScope(String scope, SamplingScope samplingScope) {
        // Entries that are invalid are skipped, and any instruction already stored for that scope
        // stays in place.
        if (scope == null || scope.isEmpty() || samplingScope == null) {
            return;
        }
        if (!samplingScope.isEnabled()) {
            // Once a scope is disabled it has no entry, so lookups for it fall back to "*".
            samplingScopes.remove(scope);
        } else {
            SamplingInstruction sampling = samplingScope.getSampling();
            if (sampling == null) {
                // A scope that is enabled but has no sampling gets an empty instruction, which
                // returns null. That scope then never collects and still does not fall back to
                // "*".
                sampling = new SamplingInstruction(Collections.<SamplingLine>emptyList());
            }
            samplingScopes.put(scope, sampling);
        }
    }

    public synchronized SamplingLine shouldCollectAndTick(String scope) {
        SamplingInstruction sampling = samplingScopes.get(scope);
        if (sampling != null) {
            return sampling.shouldCollectAndTick();
        }

        // Used only when the exact scope has no entry.
        SamplingInstruction starSampling = samplingScopes.get("*");
        if (starSampling != null) {
            return starSampling.shouldCollectAndTick();
        }

        return null;
    }


}
