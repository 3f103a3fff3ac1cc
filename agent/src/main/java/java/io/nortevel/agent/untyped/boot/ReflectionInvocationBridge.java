/*
 * Invokes a reflected method on a target with the given arguments and casts the result to R
 * unchecked. Runtime exceptions from invoke or from the invoked method propagate unwrapped; a
 * non-runtime cause, such as an Error or checked exception, and other checked exceptions from
 * invoke are wrapped in UndeclaredThrowableException.
 */
package java.io.nortevel.agent.untyped.boot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public class ReflectionInvocationBridge<T, R> implements InvocationBridge<T, R> {

    private final Method method;

    public ReflectionInvocationBridge(Method method) {
        this.method = method;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R apply(T target, Object... arguments) {
        try {
            return (R) method.invoke(target, arguments);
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
