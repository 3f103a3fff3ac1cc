package io.nortevel.agent.untyped;

/**
 * Untyped wrapper of a javax.servlet.Servlet.
 */
public class UntypedServlet extends UntypedReference {

    public UntypedServlet(Object object) {
        super(object, "javax.servlet.Servlet");
    }

    /**
     * Null when the servlet has no config, e.g. before init or after GenericServlet.destroy.
     */
    public UntypedServletConfig getServletConfig() {
        Object config = getProperty("servletConfig");
        if (config == null) {
            return null;
        }
        return new UntypedServletConfig(config);
    }
}
