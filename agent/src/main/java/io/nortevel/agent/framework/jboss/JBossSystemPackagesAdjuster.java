/*
 * On entry to the hooked call, makes sure the jboss.modules.system.pkgs system property lists
 * java.io.nortevel.agent, the package list JBoss Modules loads from the system class loader.
 */
package io.nortevel.agent.framework.jboss;

import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;

import java.util.Map;

public class JBossSystemPackagesAdjuster implements ExecutablePayload {
    private static final String JBOSS_SYS_PKGS_KEY =
            "jboss.modules.system.pkgs";
    private static final String BOOTSTRAP_NORTEVEL_PKGS = "java.io.nortevel.agent";

    @Override
    public Map<String, Object> apply(CallContext input) {
        if (!input.isEnter()) {
            return NO_ACTION;
        }

        String cur = System.getProperty(JBOSS_SYS_PKGS_KEY);
        if (cur == null) {
            System.setProperty(JBOSS_SYS_PKGS_KEY, BOOTSTRAP_NORTEVEL_PKGS);
        } else if (!cur.contains(BOOTSTRAP_NORTEVEL_PKGS)) {
            System.setProperty(JBOSS_SYS_PKGS_KEY,
                    cur + "," + BOOTSTRAP_NORTEVEL_PKGS);
        }
        return NO_ACTION;
    }
}
