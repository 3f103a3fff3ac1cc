/*
 * Adapts a reflective handler method to the payload interface in three flavours: Pre fires on
 * entry, Post on a normal exit, and Fail on an exit that carries a thrown exception. Each instance
 * builds its own HookSpec pointing back at itself, plus a ParametrizedInvoker that maps the call
 * context onto the handler's parameters. Handler failures that surface as the two reflective
 * checked exceptions are logged rather than rethrown. Every flavour returns NO_ACTION.
 */
package io.nortevel.ecosystem.instrumentation;

import io.nortevel.ecosystem.instrumentation.invoker.ParametrizedInvoker;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class HookExecutablePayload implements ExecutablePayload {

    protected final Logger logger = LoggerFactory.get(getClass());

    protected final HookSpec hookSpec;

    protected final Object handlerClass;
    protected final Method handlerMethod;
    protected final ParametrizedInvoker invoker;


    public HookExecutablePayload(String klass, String method, Object handlerClass, Method handlerMethod) {
        // The spec stores this instance as its payload, so a spec obtained from getHookSpec leads
        // back to this handler wrapper.
        this.hookSpec = new HookSpec(klass, method, this);
        this.handlerClass = handlerClass;
        this.handlerMethod = handlerMethod;
        this.invoker = new ParametrizedInvoker(handlerClass, handlerMethod);
    }

    public HookSpec getHookSpec() {
        return hookSpec;
    }

    public static class Pre extends HookExecutablePayload {
        public Pre(String klass, String method, Object handlerClass, Method handlerMethod) {
            super(klass, method, handlerClass, handlerMethod);
        }

        public Map<String, Object> apply(CallContext input) {
            if (handlerMethod != null) {
                try {
                    if (input.isEnter()) {
                        // Exit contexts fall through without invoking, so a Pre hook sees a call
                        // only at entry.
                        invoker.invoke(input);
                    }
                } catch (IllegalAccessException e) {
                    // handlerClass is an instance, so getClass puts its runtime class name in the
                    // message.
                    logger.error(e, "Can't access to %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps whatever the handler threw; it is logged and
                    // swallowed so the hooked call continues. An IllegalArgumentException from
                    // Method.invoke is not caught and propagates.
                    logger.error(e, "Can't invoke method %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                }
            }
            return ExecutablePayload.NO_ACTION;
        }
    }

    public static class Post extends HookExecutablePayload {
        public Post(String klass, String method, Object handlerClass, Method handlerMethod) {
            super(klass, method, handlerClass, handlerMethod);
        }

        public Map<String, Object> apply(CallContext input) {
            if (handlerMethod != null) {
                try {
                    // A null thrown value marks a normal return, which includes an Exit produced
                    // by withNewReturnValue.
                    if (input.isExit() && input.asExit().getThrown() == null) {
                        invoker.invoke(input);
                    }
                } catch (IllegalAccessException e) {
                    logger.error(e, "Can't access to %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                } catch (InvocationTargetException e) {
                    logger.error(e, "Can't invoke method %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                }
            }

            return ExecutablePayload.NO_ACTION;
        }
    }

    public static class Fail extends HookExecutablePayload {
        public Fail(String klass, String method, Object handlerClass, Method handlerMethod) {
            super(klass, method, handlerClass, handlerMethod);
        }

        public Map<String, Object> apply(CallContext input) {
            if (handlerMethod != null) {
                try {
                    // isExit must be tested first, because asExit casts and would fail on an
                    // Enter.
                    if (input.isExit()) {
                        Throwable thrown = input.asExit().getThrown();
                        if (thrown != null) {
                            invoker.invoke(input);
                        }
                    }
                } catch (IllegalAccessException e) {
                    logger.error(e, "Can't access to %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                } catch (InvocationTargetException e) {
                    logger.error(e, "Can't invoke method %s.%s(...)", handlerClass.getClass().getName(), input.getMethodName());
                }
            }

            return ExecutablePayload.NO_ACTION;
        }
    }
}
