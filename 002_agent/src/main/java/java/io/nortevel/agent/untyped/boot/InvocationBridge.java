package java.io.nortevel.agent.untyped.boot;

/**
 * Invokes an operation on a target with the given arguments.
 *
 * @param <T> the target of the invocation
 * @param <R> the return type of the invocation
 */
public interface InvocationBridge<T, R> {
    /**
     * Called with no extra arguments, arguments is an empty array; what it must hold is left to
     * each implementation.
     */
    R apply(T target, Object... arguments);
}
