/*
 * Builds an application record from a Catalina Context object through reflection: the context path
 * comes from its servlet context and the class loader comes from its loader.
 */
package io.nortevel.agent.framework.tomcat;

import io.nortevel.agent.framework.AbstractApplication;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.untyped.UntypedServletContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TomcatApplication extends AbstractApplication {

    public TomcatApplication(Object context) {
        super(getContextPathFromContext(context),
                determineClassloader(context));
    }

    /**
     * A context without a loader yields null. Checked reflection failures, including exceptions
     * thrown inside getLoader or getClassLoader, are logged and also yield null, while runtime
     * exceptions are rethrown.
     */
    private static ClassLoader determineClassloader(Object context) {
        Class<?> aClass = context.getClass();
        try {
            Method getLoader = aClass.getMethod("getLoader");
            Object loader = getLoader.invoke(context);
            if (loader == null) {
                return null;
            }

            Class<?> loaderClass = loader.getClass();
            Method getClassLoader = loaderClass.getMethod("getClassLoader");
            return (ClassLoader)getClassLoader.invoke(loader);
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            LoggerFactory.get(aClass).error(e, "Error determining application classloader");
            return null;
        }
    }

    /**
     * Unlike determineClassloader, every reflection failure here becomes an IllegalStateException,
     * so a context without getServletContext makes application construction fail.
     */
    public static String getContextPathFromContext(Object context) {
        UntypedServletContext sctx;
        try {
            Class<?> aClass = context.getClass();
            Method getServletContext = aClass.getMethod("getServletContext");
            sctx = new UntypedServletContext(getServletContext.invoke(context));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        return sctx.getContextPath();
    }
}
