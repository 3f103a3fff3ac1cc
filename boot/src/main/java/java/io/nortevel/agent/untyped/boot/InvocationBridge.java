package java.io.nortevel.agent.untyped.boot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public interface InvocationBridge<T, R> {

    /**
     * Apply invocation
     *
     * @param target the target instance of the call
     * @param ts the argument values
     * @return the result of the invocation
     */
    R apply(T target, Object... ts);

    /**
     * Invocation bridge based on Reflections
     *
     * @param <T> the instance type
     * @param <R> the return value type
     */
    class ReflectionInvocationBridge<T, R> implements InvocationBridge<T, R> {
        private final Method method;

        /**
         * Builds an instance method bridge
         * @param method instance method to invoke
         */
        public ReflectionInvocationBridge(Method method) {
            this.method = method;
        }

        /**
         * The cast is unchecked: a wrong R surfaces only where the caller uses the result.
         */
        @SuppressWarnings("unchecked")
        @Override
        public R apply(T target, Object... ts) {
            try {
                return (R) method.invoke(target, ts);
            } catch (RuntimeException e) {
                throw e;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new UndeclaredThrowableException(e);
            } catch (Exception e) {
                throw new UndeclaredThrowableException(e);
            }
        }
    }
}
