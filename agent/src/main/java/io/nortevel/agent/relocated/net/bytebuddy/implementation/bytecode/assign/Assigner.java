package io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.StackManipulation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.primitive.PrimitiveTypeAwareAssigner;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.primitive.VoidAwareAssigner;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.reference.ReferenceTypeAwareAssigner;

/**
 * An assigner can apply an assignment of a value from a source to a target type.
 */
@SuppressFBWarnings(value = "IC_SUPERCLASS_USES_SUBCLASS_DURING_INITIALIZATION", justification = "Safe initialization is implied")
public interface Assigner {

    /**
     * A default assigner that can apply primitive and reference expansions as well as boxing and unboxing.
     */
    Assigner DEFAULT = new VoidAwareAssigner(new PrimitiveTypeAwareAssigner(ReferenceTypeAwareAssigner.INSTANCE));

    /**
     * Creates a stack manipulation for assigning a value of a source type to a target type.
     *
     * @param source The source type to assign.
     * @param target The target type to assign.
     * @param typing The typing to apply.
     * @return A stack manipulation that applies a type substitution of the source to the target type if permissible.
     */
    StackManipulation assign(TypeDescription.Generic source, TypeDescription.Generic target, Typing typing);

    /**
     * Describes the typing that is supposed to be applied by an assignment.
     */
    enum Typing {

        /**
         * Applies an assignment only if the source type is statically equal to the target type.
         */
        STATIC(false),

        /**
         * Applies an assignment if the source type is assignable to the target type.
         */
        DYNAMIC(true);

        /**
         * Indicates if this typing is dynamic.
         */
        private final boolean dynamic;

        /**
         * Creates a new typing.
         *
         * @param dynamic Indicates if this typing is dynamic.
         */
        Typing(boolean dynamic) {
            this.dynamic = dynamic;
        }

        /**
         * Resolves a boolean to a typing where {@code true} reflects {@link Assigner.Typing#DYNAMIC}.
         *
         * @param dynamic {@code true} if the typing is to be considered dynamic.
         * @return The resolved typing.
         */
        public static Typing of(boolean dynamic) {
            // Inverse of isDynamic(): of(t.isDynamic()) returns t for both constants.
            return dynamic ? DYNAMIC : STATIC;
        }

        /**
         * Returns {@code true} if this typing is dynamic.
         *
         * @return {@code true} if this typing is dynamic.
         */
        public boolean isDynamic() {
            return dynamic;
        }
    }

    /**
     * The non-assigner as a singleton implementation. This assigner only applies assignments between equal types that do not
     * require to consume any stack operations.
     */
    enum EqualTypesOnly implements Assigner {

        /**
         * An assigner that considers generic types.
         */
        GENERIC {
            /** {@inheritDoc} */
            @Override
            public StackManipulation assign(TypeDescription.Generic source, TypeDescription.Generic target, Typing typing) {
                // Compares the full generic types, so List<String> to List<Object> is Illegal even
                // though both erase to List. Typing is ignored, so DYNAMIC does not admit subtypes
                // here.
                return source.equals(target)
                        ? StackManipulation.Trivial.INSTANCE
                        : StackManipulation.Illegal.INSTANCE;
            }
        },

        /**
         * An assigner that only compares erasures of the compared types.
         */
        ERASURE {
            /** {@inheritDoc} */
            @Override
            public StackManipulation assign(TypeDescription.Generic source, TypeDescription.Generic target, Typing typing) {
                // Compares erasures only: List<String> to List<Integer> yields Trivial with no
                // cast emitted, because both erase to List.
                return source.asErasure().equals(target.asErasure())
                        ? StackManipulation.Trivial.INSTANCE
                        : StackManipulation.Illegal.INSTANCE;
            }
        }
    }

    /**
     * This assigner always refuses any assignment.
     */
    enum Refusing implements Assigner {

        /**
         * The singleton instance.
         */
        INSTANCE;

        /** {@inheritDoc} */
        @Override
        public StackManipulation assign(TypeDescription.Generic source, TypeDescription.Generic target, Typing typing) {
            // Illegal is returned even for identical types, so a chain ending here fails unless an
            // earlier assigner handled the pair.
            return StackManipulation.Illegal.INSTANCE;
        }
    }
}
