/*
 * Reads a few servlet context properties by name through the reflective UntypedReference lookup,
 * without compiling against the servlet API.
 */
package io.nortevel.agent.untyped;

/**
 * Untyped wrapper of a javax.servlet.ServletContext.
 *
 */
public class UntypedServletContext extends UntypedReference {

    public UntypedServletContext(Object object) {
        super(object, "javax.servlet.ServletContext");
    }

    public String getContextPath() {
        return getProperty("contextPath", String.class);
    }

    public ClassLoader getClassLoader() {
        return getProperty("classLoader", ClassLoader.class);
    }

    /**
     * The Integer read back is unboxed, so a null property would throw NullPointerException.
     */
    public int getMajorVersion() {
        return getProperty("majorVersion", Integer.class);
    }

    public int getMinorVersion() {
        return getProperty("minorVersion", Integer.class);
    }

    public String getServerInfo() {
        return getProperty("serverInfo", String.class);
    }
}
