/*
 * Builds an application from a servlet context, passing the context's path and the given class
 * loader to the base class.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.AbstractApplication;
import io.nortevel.agent.untyped.UntypedServletContext;

public class ServletContextApplication
        extends AbstractApplication {

    ServletContextApplication(UntypedServletContext servletContext,
                              ClassLoader classLoader) {
        super(servletContext.getContextPath(), classLoader);
    }

}
