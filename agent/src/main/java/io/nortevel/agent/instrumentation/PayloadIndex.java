/*
 * Maps each instrumented method, keyed by type name and method name, to the hook specifications
 * that apply to it. A ByteBuddy listener from getAgentBuilderListener fills the map from the
 * current configuration as types are transformed, and getHookSpecs reads it.
 * ignoreSubConfiguration never removes map entries. Instead it shrinks the configuration and grows
 * an ignore set that getHookSpecs filters out at read time. One read/write lock guards the map,
 * the configuration and the ignore set.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.com.google.common.collect.SortedSetMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.TreeMultimap;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaModule;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Collection;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PayloadIndex {

    private final Logger logger = LoggerFactory.get(getClass());
    private InstrumentationConfiguration configuration;
    /**
     * Keys look like "io.undertow.servlet.spec.HttpServletRequestImpl clearAttributes". Each key
     * holds a sorted set of specs with no duplicates.
     */
    private final SortedSetMultimap<String, HookSpec>
            map = TreeMultimap.create();
    /**
     * Replaced as a whole rather than mutated, so a reference captured under the read lock does
     * not change afterwards.
     */
    private ImmutableSet<HookSpec> ignoredHookSpecs = ImmutableSet.of();
    private final Lock mapReadLock;
    private final Lock mapWriteLock;

    public PayloadIndex(
            InstrumentationConfiguration configuration) {
        if (configuration == null) {
            throw new NullPointerException("configuration cannot be null");
        }
        this.configuration = configuration;
        ReadWriteLock mapLock = new ReentrantReadWriteLock();
        mapReadLock = mapLock.readLock();
        mapWriteLock = mapLock.writeLock();
    }

    InstrumentationConfiguration getConfiguration() {
        mapReadLock.lock();
        try {
            return configuration;
        } finally {
            mapReadLock.unlock();
        }
    }

    public SortedSet<HookSpec> getHookSpecs(String typeAndMethod) {
        mapReadLock.lock();
        try {
            SortedSet<HookSpec> hookSpecs = map.get(typeAndMethod);
            // An absent key gives an empty set. The result is a fresh TreeSet copy, so callers
            // keep a stable snapshot after the lock is released, and later puts or ignores do not
            // show through.
            return Sets.newTreeSet(filteredHookSpecs(hookSpecs));
        } finally {
            mapReadLock.unlock();
        }
    }

    private SortedSet<HookSpec> filteredHookSpecs(SortedSet<HookSpec> original) {
        // With nothing ignored, the multimap's own view is returned; getHookSpecs copies it before
        // handing it out.
        if (ignoredHookSpecs.isEmpty()) {
            return original;
        }
        // Copied to a final local so the predicate sees the ignore set as it was at this call.
        final ImmutableSet<HookSpec> ignored = ignoredHookSpecs;

        return Sets.filter(original, new Predicate<HookSpec>() {
            @Override
            public boolean apply(HookSpec input) {
                return !ignored.contains(input);
            }
        });
    }

    public AgentBuilder.Listener getAgentBuilderListener() {
        // Each call builds a new listener, but all of them write into this index's map.
        return new PayloadIndexingAgentBuilderListener();
    }

    public void ignoreSubConfiguration(InstrumentationConfiguration
            subConfiguration) {
        mapWriteLock.lock();
        try {
            // Removes the sub-configuration from what future transformations look up. Its specs
            // are also recorded, so entries already in the map are hidden from getHookSpecs.
            configuration = configuration.subtract(subConfiguration);
            ignoredHookSpecs = ImmutableSet.copyOf(Sets.union(
                    ignoredHookSpecs,
                    Sets.newTreeSet(subConfiguration.getHookSpecs())
            ));
        } finally {
            mapWriteLock.unlock();
        }
    }

    private class PayloadIndexingAgentBuilderListener
            extends AgentBuilder.Listener.Adapter {

        @Override
        public void onTransformation(TypeDescription typeDescription,
                                     ClassLoader classLoader, JavaModule module,
                                     boolean loaded,
                                     DynamicType dynamicType) {
            Collection<HookSpec> specs = configuration.getHookpointSpecs(typeDescription);
            // When no specs match, nothing is recorded for this type and only a warning is logged.
            if (specs.isEmpty()) {
                logger.warn("Type %s was instrumented," +
                                " but we are unable to find any hook specification",
                        typeDescription
                );
                return;
            }

            for (HookSpec s : specs) {
                String key = typeDescription.getTypeName() + ' ' + s.method;
                // The write lock is taken per entry, so readers can interleave between the puts
                // for one type.
                mapWriteLock.lock();
                try {
                    map.put(key, s);
                } finally {
                    mapWriteLock.unlock();
                }
            }
        }
    }

}
