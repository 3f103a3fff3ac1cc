/*
 * Adds rule-file location, rule-signature, test-run, block-all-rules and initial-features settings
 * on top of the base settings.
 */
package io.nortevel.agent.config;

import java.io.File;

public interface NortevelAppConfiguration extends BaseConfiguration {
    File getRulesLocation();

    boolean isRulesSignature();

    boolean isRunInTest();

    boolean isBlockAllRules();

    String getInitialFeaturesJson();
}
