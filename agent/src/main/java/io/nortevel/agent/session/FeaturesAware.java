/*
 * Callback through which an implementer is handed a Features object.
 */
package io.nortevel.agent.session;

public interface FeaturesAware {
    void featuresUpdate(Features features);
}
