package io.nortevel.agent.framework.jboss;

import io.nortevel.agent.framework.catalina.CatalinaChainHookPointSpecification;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;

/**
 * Delegate used when the Undertow module is not loaded. It hooks requests at the Catalina chain
 * hook point.
 */
class OldJBossFramework extends ServletFramework {
    OldJBossFramework() {
        super(CatalinaChainHookPointSpecification.INSTANCE);
    }

    @Override
    // in case this is needed it is provided by JBossFramework
    protected String doGetVersion() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    // in case this is needed it is provided by JBossFramework
    public String getName() {
        throw new UnsupportedOperationException();
    }
}
