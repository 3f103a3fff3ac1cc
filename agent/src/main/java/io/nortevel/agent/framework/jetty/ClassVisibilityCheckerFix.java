/*
 * Serves as its own ByteBuddy advice class. A non-null Boolean from onEnter skips the original
 * method, and onExit copies it into the boolean return. A null leaves the original method to run
 * and its result untouched.
 */
package io.nortevel.agent.framework.jetty;

import io.nortevel.agent.instrumentation.ByteBuddyAdvice;
import io.nortevel.agent.relocated.net.bytebuddy.asm.Advice;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;

// Makes the advised visibility check return false for classes under
// java.io.nortevel.* without running the original method
public final class ClassVisibilityCheckerFix implements ByteBuddyAdvice {

    @Override
    public Class<?> getAdviceClass() {
        // The advice methods are defined in this same class.
        return getClass();
    }

    @SuppressWarnings("unused")
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    static Boolean onEnter(
            @Advice.Argument(0) Class clazz
    ) {
        if (clazz.getName().startsWith("java.io.nortevel.")) {
            return false;
        }
        return null;
    }

    @SuppressWarnings("unused")
    @Advice.OnMethodExit
    static void onExit(
            @Advice.Enter(typing = Assigner.Typing.DYNAMIC)
            Boolean newRet,
            @Advice.Return(readOnly = false)
            boolean retValue
    ) {
        // Null means the original body ran, and its result is kept.
        if (newRet == null) {
            return;
        }
        retValue = newRet;
    }
}
