/*
 * Holds the receiver, method descriptor and arguments of an intercepted call in one of two forms:
 * Enter, or Exit with a return value or thrown exception. Callers should check isEnter or isExit
 * before asEnter or asExit, because those casts throw ClassCastException on the other form. The
 * private constructor limits subclasses to the two nested classes.
 */
package io.nortevel.agent.instrumentation;

public abstract class CallContext {
    public Object thiz;
    public String method;
    public Object[] arguments;

    private CallContext(Object thiz, String method, Object[] arguments) {
        this.thiz = thiz;
        this.method = method;
        this.arguments = arguments;
    }

    public abstract boolean isEnter();

    /**
     * Builds a new Exit that shares this context's receiver, method and arguments and has no
     * thrown exception, whether this context is an Enter or an Exit.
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
     * Returns the text after the first space, so "a.B run" gives "run"; with no space, indexOf
     * returns -1 and the whole string comes back.
     */
    public String getMethodName() {
        int spacePos = method.indexOf(' ');
        return method.substring(spacePos + 1);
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

        public Exit(Object thiz, String method, Object[] arguments,
                Object returnValue, Throwable thrown) {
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
