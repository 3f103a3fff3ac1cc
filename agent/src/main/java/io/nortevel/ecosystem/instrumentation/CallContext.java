/*
 * Models one intercepted call as an immutable snapshot. Enter carries the receiver, the method
 * text and the arguments, and Exit adds either a return value or a thrown exception. Callers
 * should test isEnter or isExit before calling asEnter or asExit, because those casts fail on the
 * wrong kind. withNewReturnValue builds a successful Exit from any context.
 */
package io.nortevel.ecosystem.instrumentation;

/**
 * Describes an intercepted call, either at method entry or at exit (normal
 * return or failure)
 *
 */
public abstract class CallContext {

    public final Object thiz;
    public final String method;
    public final Object[] arguments;

    /**
     * The constructor is private, so the nested Enter and Exit are the only possible subclasses,
     * and isEnter/isExit is a complete two-way test.
     */
    private CallContext(Object thiz, String method, Object[] arguments) {
        this.thiz = thiz;
        this.method = method;
        this.arguments = arguments;
    }

    /*
     * info methods
     */
    public abstract boolean isEnter();

    /**
     * Passes null as the thrown value, so the result counts as a normal return even when built
     * from an Enter or from a failed Exit.
     */
    public Exit withNewReturnValue(Object newReturnValue) {
        return new Exit(thiz, method, arguments, newReturnValue, null);
    }

    public boolean isExit() {
        return !isEnter();
    }

    public Enter asEnter() {
        return (Enter) this;
    }

    public Exit asExit() {
        return (Exit) this;
    }

    /**
     * Keeps the text after the first space; with no space, indexOf gives -1 and the whole string
     * is returned, so "Foo bar" gives "bar" and "bar" stays "bar".
     */
    public String getMethodName() {
        int spacePos = method.indexOf(' ');
        return method.substring(spacePos + 1, method.length());
    }

    /*
     * accessors
     */
    public Object getThis() {
        return thiz;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object argumentAt(int index) {
        return arguments[index];
    }

    public <T> T argumentAt(int index, Class<T> clazz) {
        return clazz.cast(argumentAt(index));
    }

    /**
     * Returns false for an out-of-range index and for a null argument, since isInstance rejects
     * null.
     */
    public <T> boolean isArgumentExist(int index, Class<T> clazz) {
        return arguments.length > index && clazz.isInstance(arguments[index]);
    }

    public static class Enter extends CallContext {
        public Enter(Object thiz, String method, Object[] arguments) {
            super(thiz, method, arguments);
        }

        @Override
        public boolean isEnter() {
            return true;
        }
    }

    public static class Exit extends CallContext {

        private final Object returnValue;
        private final Throwable thrown;

        public Exit(Object thiz, String method, Object[] arguments, Object returnValue, Throwable thrown) {
            super(thiz, method, arguments);
            this.returnValue = returnValue;
            this.thrown = thrown;
        }

        public Object getReturnValue() {
            return returnValue;
        }

        public Throwable getThrown() {
            return thrown;
        }

        @Override
        public boolean isEnter() {
            return false;
        }

    }
}
