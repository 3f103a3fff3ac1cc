package io.nortevel.agent.relocated.net.bytebuddy.matcher;

/**
 * An element matcher that checks if the received {@link ClassLoader} is a parent class loader of a given {@link ClassLoader}.
 *
 * @param <T> The type of the matched object.
 */
public class ClassLoaderParentMatcher<T extends ClassLoader> extends ElementMatcher.Junction.AbstractBase<T> {

    /**
     * The class loader that is expected to be the parent class loader.
     */
    private final ClassLoader classLoader;

    /**
     * Creates a new class loader parent matcher.
     *
     * @param classLoader The class loader to match for.
     */
    public ClassLoaderParentMatcher(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(T target) {
        // The walk starts at classLoader itself, so a loader matches itself. Matching is by
        // identity, and it ends when getParent() returns null.
        for (ClassLoader current = classLoader; current != null; current = current.getParent()) {
            if (current == target) {
                return true;
            }
        }
        // A null target stands for the bootstrap loader, which ends every parent chain, so null
        // always matches.
        return target == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Renders as isParentOf(loader), where the loader part is the loader's own toString or
        // "null".
        return "isParentOf(" + classLoader + ')';
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ClassLoaderParentMatcher)) return false;
        final ClassLoaderParentMatcher<?> other = (ClassLoaderParentMatcher<?>) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$classLoader = this.classLoader;
        final java.lang.Object other$classLoader = other.classLoader;
        if (this$classLoader == null ? other$classLoader != null : !this$classLoader.equals(other$classLoader)) return false;
        return true;
    }

    protected boolean canEqual(java.lang.Object other) {
        return other instanceof ClassLoaderParentMatcher;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $classLoader = this.classLoader;
        result = result * PRIME + ($classLoader == null ? 43 : $classLoader.hashCode());
        return result;
    }
}
