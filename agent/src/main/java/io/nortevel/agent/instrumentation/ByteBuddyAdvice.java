/*
 * Declares a way to get an advice class and a final implementation that simply holds one given at
 * construction.
 */
package io.nortevel.agent.instrumentation;

public interface ByteBuddyAdvice {
    Class<?> getAdviceClass();

    final class ByteBuddyAdviceImpl implements ByteBuddyAdvice {
        private final Class<?> adviceClass;

        public ByteBuddyAdviceImpl(Class<?> adviceClass) {
            this.adviceClass = adviceClass;
        }

        @Override
        public Class<?> getAdviceClass() {
            return adviceClass;
        }
    }
}
