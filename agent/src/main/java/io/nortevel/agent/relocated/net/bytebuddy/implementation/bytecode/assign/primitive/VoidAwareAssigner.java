/*
 * Handles assignments in which the source or the target is void, and hands every other pair of
 * types unchanged to the wrapped assigner. A void-to-void assignment needs no bytecode. A void
 * source gives the target's default value, but only under dynamic typing. A void target discards
 * the source value from the stack. Equality and hash code depend only on the wrapped assigner.
 */
package io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.primitive;

import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.Removal;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.StackManipulation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.constant.DefaultValue;

/**
 * An assigner that considers the void type and assigns it to other void types. For any other type assignment,
 * the assigner delegates its work to a chained assigner.
 */
public class VoidAwareAssigner implements Assigner {

    /**
     * The chained assigner.
     */
    private final Assigner chained;

    /**
     * Creates a void aware assigner.
     *
     * @param chained The chained assigner.
     */
    public VoidAwareAssigner(Assigner chained) {
        // Not checked for null; equals and hashCode accept null, but assign dereferences it
        // whenever neither type is void.
        this.chained = chained;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StackManipulation assign(TypeDescription.Generic source, TypeDescription.Generic target, Typing typing) {
        // This test must come before the two single-void tests, since each of them would also
        // match when both types are void.
        if (source.represents(void.class) && target.represents(void.class)) {
            return StackManipulation.Trivial.INSTANCE;
        } else if (source.represents(void.class)) {
            // A void source leaves nothing on the stack, so static typing refuses; dynamic typing
            // instead pushes the target type's default value in its place.
            return typing.isDynamic() ? DefaultValue.of(target) : StackManipulation.Illegal.INSTANCE;
        } else if (target.represents(void.class)) {
            // Pops the source value so that a non-void result can be dropped when the target is
            // void.
            return Removal.of(source);
        } else {
            return chained.assign(source, target, typing);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VoidAwareAssigner)) return false;
        final VoidAwareAssigner other = (VoidAwareAssigner) o;
        // The reverse canEqual call keeps equals symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$chained = this.chained;
        final java.lang.Object other$chained = other.chained;
        if (this$chained == null ? other$chained != null : !this$chained.equals(other$chained)) return false;
        return true;
    }

    protected boolean canEqual(java.lang.Object other) {
        return other instanceof VoidAwareAssigner;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $chained = this.chained;
        // With a null chained assigner this gives 1 * 59 + 43 = 102.
        result = result * PRIME + ($chained == null ? 43 : $chained.hashCode());
        return result;
    }
}
