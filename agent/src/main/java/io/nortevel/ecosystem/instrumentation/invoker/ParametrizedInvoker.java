/*
 * Binds a handler method's parameters to a CallContext. The constructor records once which
 * parameter slot takes the receiver, the argument array, the return value or the exception, and
 * invoke fills a fresh array from those slots on every call. Parameters after the last annotated
 * one receive the call's arguments in order, or the whole array when a single array-typed
 * parameter follows.
 */
package io.nortevel.ecosystem.instrumentation.invoker;

import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ParametrizedInvoker {

    private final Object clazz;
    private final Method method;
    private final Object[] params;
    private int thisPos = -1;
    private int retPos = -1;
    private int argsPos = -1;
    private int exceptionPos = -1;

    /**
     * One past the highest annotated slot; the call's own arguments are copied in from this slot
     * onward.
     */
    private int paramsPos = 0;
    private boolean isVarargs = false;

    public ParametrizedInvoker(Object clazz, Method method) {
        this.clazz = clazz;
        this.method = method;

        Annotation[][] param = method.getParameterAnnotations();
        for (int i = 0; i < param.length; i++) {
            Annotation[] anns = param[i];
            if (anns.length == 0) {
                continue;
            }
            for (Annotation ann : anns) {
                if (ann instanceof This) {
                    thisPos = i;
                } else if (ann instanceof Arguments) {
                    argsPos = i;
                } else if (ann instanceof Return) {
                    retPos = i;
                } else if (ann instanceof Exception) {
                    // Exception here resolves to this package's annotation, not
                    // java.lang.Exception.
                    exceptionPos = i;
                } else {
                    continue;
                }
                paramsPos = Math.max(paramsPos, i + 1);
            }
        }
        Class<?>[] types = method.getParameterTypes();
        // For (@This Object t, Object[] rest), paramsPos is 1, there are two types and types[1] is
        // an array, so rest gets the whole argument array; (@This Object t, String a, int b) is
        // not varargs.
        if (types.length - 1 == paramsPos && types[paramsPos].isArray()) {
            isVarargs = true;
        }
        params = new Object[param.length];
    }

    public void invoke(CallContext callContext) throws InvocationTargetException, IllegalAccessException {
        Object[] args = callContext.getArguments();
        // A fresh array per call keeps concurrent invocations from sharing slots; the field
        // supplies only the length.
        Object[] params = new Object[this.params.length];

        if (thisPos > -1) {
            params[thisPos] = callContext.getThis();
        }
        if (argsPos > -1) {
            params[argsPos] = args;
        }
        if(callContext.isExit()){
            CallContext.Exit exit = callContext.asExit();
            if (retPos > -1) {
                params[retPos] = exit.getReturnValue();
            }
            if (exceptionPos > -1) {
                params[exceptionPos] = exit.getThrown();
            }
        }

        if (isVarargs) {
            params[paramsPos] = args;
        } else {
            // Extra call arguments are dropped and unfilled slots stay null, which Method.invoke
            // rejects for primitive parameters.
            int paramsToSend = Math.min(args.length, (params.length - paramsPos));
            System.arraycopy(args, 0, params, paramsPos, paramsToSend);
        }

        this.method.invoke(this.clazz, params);
    }

}
