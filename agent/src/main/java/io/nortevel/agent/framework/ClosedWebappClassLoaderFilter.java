package io.nortevel.agent.framework;

import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentSet;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

/**
 * Matches class loaders whose class, or one of its superclasses, has a given name and which are no
 * longer started. Loader classes outside that hierarchy are remembered in a weak set so their
 * hierarchy is walked only once, while matching loaders are checked through `isStarted` on every
 * call because their state can change.
 */
public abstract class ClosedWebappClassLoaderFilter implements Predicate<ClassLoader> {
    protected final Logger logger = LoggerFactory.get(getClass());
    protected final String classNameToLookFor;
    /**
     * Weak set of loader classes known not to match; weak keys let those classes be unloaded, and
     * the inline cleaner purges dead entries during normal use.
     */
    private WeakConcurrentSet<Class<? extends ClassLoader>> okClassLoaders = new WeakConcurrentSet<
            Class<? extends ClassLoader>>
            (WeakConcurrentSet.Cleaner.INLINE);

    public ClosedWebappClassLoaderFilter(String classNameToLookFor) {
        this.classNameToLookFor = classNameToLookFor;
    }

    @Override
    public boolean apply(ClassLoader input) {
        // A null loader never matches.
        if (input == null) {
            return false;
        }
        Class<? extends ClassLoader> inputClass = (Class<? extends ClassLoader>) input.getClass();
        if (okClassLoaders.contains(inputClass)) {
            return false;
        }
        boolean found = false;
        Class<?> clazz = inputClass;
        // The walk compares names rather than classes, so it also works when the target class is
        // not visible from this code; for a loader whose class extends the named class, the first
        // step fails and the next, on the superclass, succeeds.
        classloaderSearch:
        // search for the given classloader in the classloader class hierarchy.
        do {
            if (clazz.getName().equals(classNameToLookFor)) {
                found = true;
                break classloaderSearch;
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        if (!found) {
            okClassLoaders.add(inputClass);
            return false;
        }
        // The result is true only for a matching loader that is not started; if the check throws,
        // the loader is treated as not matching and the error is logged.
        try {
            return !isStarted(input, inputClass);
        } catch (Exception e) {
            logger.warn(e, "Error determining if the classloader was started");
        }
        return false;
    }

    /**
     * @param inputClass the class of input
     * @return true iff the classloader was started and is not shutdown
     */
    protected abstract boolean isStarted(ClassLoader input, Class<? extends ClassLoader> inputClass) throws Exception;

}
