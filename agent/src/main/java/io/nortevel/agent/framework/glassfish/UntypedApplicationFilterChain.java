/*
 * Gives reflective access to a Catalina ApplicationFilterChain object without linking against
 * Catalina classes.
 */
package io.nortevel.agent.framework.glassfish;

import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.agent.untyped.UntypedServletConfig;

public class UntypedApplicationFilterChain extends UntypedReference {

    public UntypedApplicationFilterChain(Object object) {
        super(object, "org.apache.catalina.core.ApplicationFilterChain");
    }

    public UntypedServletConfig getServletConfig() {
        // Wraps the chain's private wrapper field as a servlet config.
        return new UntypedServletConfig(getPrivateField("wrapper", Object.class));
    }
}
