/*
 * Pushes a JavaConstant onto the operand stack with a single ldc instruction, using the constant's
 * constant-pool form. It is always valid and reports a stack growth of one slot. Equality and hash
 * code depend only on the wrapped constant.
 */
package io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.constant;

import io.nortevel.agent.relocated.net.bytebuddy.implementation.Implementation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.StackManipulation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.StackSize;
import io.nortevel.agent.relocated.net.bytebuddy.jar.asm.MethodVisitor;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaConstant;

/**
 * A stack manipulation that pushes a {@link JavaConstant} onto the operand stack.
 */
public class JavaConstantValue implements StackManipulation {

    /**
     * The represented Java constant.
     */
    private final JavaConstant javaConstant;

    /**
     * Creates a constant pool value for a Java constant.
     *
     * @param javaConstant A representation of the constant that is to be pushed onto the operand stack.
     */
    public JavaConstantValue(JavaConstant javaConstant) {
        // Stored without a null check; apply dereferences it, while equals and hashCode accept
        // null.
        this.javaConstant = javaConstant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // No condition is checked here, so the wrapped constant is never rejected at this point.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Size apply(MethodVisitor methodVisitor, Implementation.Context implementationContext) {
        // ldc can load only constant-pool entries, so the constant is first converted to that form
        // before it is handed to the visitor.
        methodVisitor.visitLdcInsn(javaConstant.asConstantPoolValue());
        // The reported size is always one pushed slot, whatever the type of the constant.
        return StackSize.SINGLE.toIncreasingSize();
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JavaConstantValue)) return false;
        final JavaConstantValue other = (JavaConstantValue) o;
        // Asking the other object's canEqual keeps equality symmetric with subclasses that
        // restrict it.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$javaConstant = this.javaConstant;
        final java.lang.Object other$javaConstant = other.javaConstant;
        if (this$javaConstant == null ? other$javaConstant != null : !this$javaConstant.equals(other$javaConstant))
            return false;
        return true;
    }

    protected boolean canEqual(java.lang.Object other) {
        return other instanceof JavaConstantValue;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $javaConstant = this.javaConstant;
        // A null constant contributes 43, giving 1 * 59 + 43 = 102.
        result = result * PRIME + ($javaConstant == null ? 43 : $javaConstant.hashCode());
        return result;
    }
}
