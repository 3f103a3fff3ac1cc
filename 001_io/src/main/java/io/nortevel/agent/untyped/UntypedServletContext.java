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
        // Resolves to getClassLoader through the "is" to "get" fallback in MethodCache.
        return getProperty("classLoader", ClassLoader.class);
    }
}
