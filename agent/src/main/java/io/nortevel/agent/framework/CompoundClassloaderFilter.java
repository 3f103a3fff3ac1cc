/*
 * Combines class loader filters with OR, letting filters be added while other threads apply the
 * current set.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Set;

/**
 * Filters using the OR of all of the added filters
 */
public class CompoundClassloaderFilter implements Predicate<ClassLoader> {

    private static final Logger LOGGER = LoggerFactory.get(CompoundClassloaderFilter.class);
    /**
     * Copy on write: the set is never changed in place, only replaced by a new immutable one, and
     * volatile makes each replacement visible to threads that call `apply` without the lock.
     */
    private volatile Set<Predicate<ClassLoader>> filters = ImmutableSet.of();

    /**
     * Synchronized so two concurrent adds cannot both copy the same old set and lose one of the
     * filters; adding a filter equal to one already present leaves the set as it was.
     */
    public synchronized void addFilter(Predicate<ClassLoader> filter) {
        LOGGER.info("Adding classloader filter %s", filter);
        filters = new ImmutableSet.Builder<Predicate<ClassLoader>>()
                .addAll(filters).add(filter).build();
    }

    @Override
    public boolean apply(final ClassLoader classLoader) {
        // Reads one snapshot of the set and stops at the first filter that returns true; with no
        // filters the result is false.
        return Iterables.any(filters, new Predicate<Predicate<ClassLoader>>() {
            @Override
            public boolean apply(Predicate<ClassLoader> filter) {
                return filter.apply(classLoader);
            }
        });
    }
}
