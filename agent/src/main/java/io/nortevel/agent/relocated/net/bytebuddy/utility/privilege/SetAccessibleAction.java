package io.nortevel.agent.relocated.net.bytebuddy.utility.privilege;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

/**
 * An action to set an accessible object to be accessible.
 *
 * @param <T> The type of the accessible object.
 */
public class SetAccessibleAction<T extends AccessibleObject> implements PrivilegedAction<T> {

    /**
     * The accessible object to open up.
     */
    private final T accessibleObject;

    /**
     * Creates a new set accessible action.
     *
     * @param accessibleObject The accessible object to open up.
     */
    public SetAccessibleAction(T accessibleObject) {
        this.accessibleObject = accessibleObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T run() {
        // Turns off Java language access checks for later reflective use. Any SecurityException
        // from setAccessible propagates out of run().
        accessibleObject.setAccessible(true);
        // Returns the same instance so callers of doPrivileged get the opened object back
        // directly.
        return accessibleObject;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SetAccessibleAction)) return false;
        final SetAccessibleAction<?> other = (SetAccessibleAction<?>) o;
        // canEqual keeps equals symmetric with subclasses.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$accessibleObject = this.accessibleObject;
        final java.lang.Object other$accessibleObject = other.accessibleObject;
        if (this$accessibleObject == null ? other$accessibleObject != null : !this$accessibleObject.equals(other$accessibleObject))
            return false;
        return true;
    }

    protected boolean canEqual(java.lang.Object other) {
        return other instanceof SetAccessibleAction;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $accessibleObject = this.accessibleObject;
        result = result * PRIME + ($accessibleObject == null ? 43 : $accessibleObject.hashCode());
        return result;
    }
}
