/*
 * Supplies ByteBuddy advice for a boolean method whose first argument is a class name. For names
 * under java.io.nortevel., onEnter returns true, the original body is skipped, and onExit writes
 * that true into the return value. For any other name, onEnter returns null, so the original body
 * runs and its result stands.
 */
package io.nortevel.agent.framework.jboss;

import io.nortevel.agent.instrumentation.ByteBuddyAdvice;
import io.nortevel.agent.relocated.net.bytebuddy.asm.Advice;

// Makes the advised classloading check accept classes under java.io.nortevel.*
public class OldJBossClassloadingAdjuster implements ByteBuddyAdvice {
    @Override
    public Class<?> getAdviceClass() {
        return OldJbossClassloadingAdvice.class;
    }

    public static class OldJbossClassloadingAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        @SuppressWarnings("unused")
        static Boolean onEnter(@Advice.Argument(0) String className) {
            // A non-null value skips the original method and becomes its result
            if (className.startsWith("java.io.nortevel.")) {
                return true;
            } else {
                return null;
            }
        }

        @Advice.OnMethodExit
        @SuppressWarnings("unused")
        static void onExit(
                @Advice.Return(readOnly = false)
                        boolean retValue,
                @Advice.Enter
                final Boolean enterRetValue
        ) {
            // A skipped body leaves the default false in the return slot, so the entered value
            // must overwrite it.
            if (enterRetValue != null) {
                retValue = enterRetValue;
            }
        }
    }
}
