/*
 * Keeps, behind a read/write lock, one immutable index per tag that maps a type-and-method key to
 * a sorted set of hook specs. The global tag's hooks are folded into every other tag's
 * configuration, so a lookup reads one index only. Each write rebuilds the affected indexes,
 * records every type/method pair ever instrumented and returns only the hooks on new pairs.
 * Readers keep the last tag and index in a per-thread cache, which each write invalidates by
 * swapping the static thread local.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSortedSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterators;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.collect.Ordering;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static io.nortevel.agent.instrumentation.InstrumentationService.GLOBAL_TAG;

class InstrumentationState {
    private final Logger logger = LoggerFactory.get(getClass());

    /**
     * Two views of one ReentrantReadWriteLock: readers share the read lock, while writes that
     * rebuild indexes or extend instrumentedMethods take the write lock.
     */
    private final Lock mapReadLock;
    private final Lock mapWriteLock;
    private final Map<Object, TagPayloadIndex> indexes;

    /**
     * Static, so the cache is shared by every instance. resetCache assigns a new ThreadLocal whose
     * initial value refers to null, so every thread misses on its next lookup; volatile makes
     * readers see the new object. LAST_INDEX is read only after a hit on LAST_TAG, and both are
     * set together.
     */
    private static volatile ThreadLocal<WeakReference<Object>> LAST_TAG = new WeakRefThreadLocal<Object>();
    private static final ThreadLocal<WeakReference<TagPayloadIndex>> LAST_INDEX = new WeakRefThreadLocal<TagPayloadIndex>();

    // not concurrent since accessed under mapWriteLock
    private final Set<InstrumentedMethod> instrumentedMethods = Sets.newHashSet();

    /**
     * The global tag always starts with the empty index, so unknown tags fall back to an empty set
     * rather than to nothing.
     */
    public InstrumentationState() {
        ReadWriteLock mapLock = new ReentrantReadWriteLock();
        mapReadLock = mapLock.readLock();
        mapWriteLock = mapLock.writeLock();
        indexes = Maps.newHashMap();
        indexes.put(GLOBAL_TAG, TagPayloadIndex.EMPTY);
    }

    /**
     * Index objects are shared, not rebuilt; their fields are final and their maps immutable. The
     * copy gets its own locks.
     */
    public InstrumentationState(InstrumentationState other) {
        this(); // init generic
        // copy other state
        for (Map.Entry<Object, TagPayloadIndex> entry : other.indexes.entrySet()) {
            indexes.put(entry.getKey(), entry.getValue());
        }
        // copy instrumented methods set (shallow copy of immutable objects)
        instrumentedMethods.addAll(other.instrumentedMethods);
    }

    /**
     * A hit compares the tag by identity with the thread's last tag; a miss reads the map under
     * the read lock, where lookup uses equals. Example: a thread on tag T with no index gets the
     * global index, and (T, global index) stays cached until the next write.
     */
    public SortedSet<HookSpec> getHookSpecs(String typeAndMethod, Object tag) {
        TagPayloadIndex idx = null;
        if (tag == LAST_TAG.get().get()) {
            idx = LAST_INDEX.get().get();
        }

        if (idx == null) {
            mapReadLock.lock();
            try {
                idx = indexes.get(tag);
                if (idx == null) {
                    logger.debug("Could not find tag %s. No instrumentation gotten yet?", tag);
                    idx = indexes.get(GLOBAL_TAG);
                    if (idx == null) {
                        return ImmutableSortedSet.of();
                    }
                }
                // Stored while holding the read lock, so the cached index matches the map at that
                // moment; a later write replaces LAST_TAG and drops this entry.
                LAST_TAG.set(new WeakReference<Object>(tag));
                LAST_INDEX.set(new WeakReference<TagPayloadIndex>(idx));
            } finally {
                mapReadLock.unlock();
            }
        }
        return idx.getHookSpecs(typeAndMethod);
    }

    public boolean hasTag(Object tag) {
        mapReadLock.lock();
        try {
            return indexes.containsKey(tag);
        } finally {
            mapReadLock.unlock();
        }
    }

    /**
     * Returns the removed tag's configuration, or null if the tag was absent.
     */
    public InstrumentationConfiguration removeTag(Object tag) {
        mapWriteLock.lock();
        try {
            TagPayloadIndex idx = indexes.remove(tag);

            // Other tags hold the global hooks merged into their own, so each has the old global
            // configuration subtracted and nothing added.
            if (tag == GLOBAL_TAG) {
                // global will be empty, other must be handled per-case
                indexes.put(GLOBAL_TAG, TagPayloadIndex.EMPTY);
                for (Map.Entry<Object, TagPayloadIndex> entry : indexes.entrySet()) {
                    // put on an existing key is not a structural change to a HashMap, so replacing
                    // values while iterating entrySet is allowed.
                    indexes.put(entry.getKey(), entry.getValue().replaceGlobalConfiguration(idx.configuration, TagPayloadIndex.EMPTY.configuration));
                }
            }


            // Runs even when nothing was removed.
            resetCache();
            if (idx == null) {
                logger.warn("No subconfiguration with tag %s is registered; call to deinstrument(tag) has no effect. "
                        + "Current tags: %s", tag, indexes.keySet());
                return null;
            }
            logger.info("Subconfiguration for tag %s removed", tag);
            return idx.configuration;
        } finally {
            mapWriteLock.unlock();
        }
    }

    /**
     * A new tag starts from the global index. Example: global {G}, tag T absent; adding {S} under
     * T stores {G, S} for T. Adding {H} under the global tag merges H into every index, T's
     * included.
     */
    public InstrumentationConfiguration instrumentWithMore(Object tag, InstrumentationConfiguration additionalConfig) {
        mapWriteLock.lock();
        try {
            InstrumentationConfiguration newInstrumentedMethods = addAndReturnNewInstrumentedMethods(additionalConfig);

            TagPayloadIndex cur = indexes.get(tag);

            if (cur == null) {
                cur = indexes.get(GLOBAL_TAG);
            }
            if (tag == GLOBAL_TAG) {
                for (Map.Entry<Object, TagPayloadIndex> entry : indexes.entrySet()) {
                    indexes.put(entry.getKey(), entry.getValue().mergeConfiguration(additionalConfig));
                }
            } else {
                indexes.put(tag, cur.mergeConfiguration(additionalConfig));
            }

            resetCache();
            return newInstrumentedMethods;
        } finally {
            mapWriteLock.unlock();
        }
    }

    public InstrumentationConfiguration instrumentWithReplacement(Object tag, InstrumentationConfiguration newConfig) {
        mapWriteLock.lock();
        try {
            InstrumentationConfiguration newInstrumentedMethods = addAndReturnNewInstrumentedMethods(newConfig);

            TagPayloadIndex curGlobalIndex = indexes.get(GLOBAL_TAG);
            if (curGlobalIndex == null) {
                curGlobalIndex = TagPayloadIndex.EMPTY;
            }

            // Every index drops the old global hooks and gains newConfig, keeping each tag's own
            // hooks.
            if (tag == GLOBAL_TAG) {
                for (Map.Entry<Object, TagPayloadIndex> entry : indexes.entrySet()) {
                    indexes.put(entry.getKey(), entry.getValue().replaceGlobalConfiguration(curGlobalIndex.configuration, newConfig));
                }
            } else {
                // The tag's earlier own hooks are discarded; only global plus newConfig remain.
                indexes.put(tag, TagPayloadIndex.replaceNonGlobalConfiguration(curGlobalIndex.configuration, newConfig));
            }

            resetCache();
            return newInstrumentedMethods;
        } finally {
            mapWriteLock.unlock();
        }
    }

    /**
     * Example: instrumentedMethods {A.m}, config hooks on A.m and B.n: the result holds only the
     * B.n hooks and instrumentedMethods becomes {A.m, B.n}. Methods are remembered even if a tag
     * is later removed or replaced.
     */
    private InstrumentationConfiguration addAndReturnNewInstrumentedMethods(InstrumentationConfiguration newConfig) {
        // pre-condition: mapWriteLock is held

        Set<InstrumentedMethod> configInstrumentedMethods = getInstrumentedMethodsOf(newConfig);

        // Sets.difference is a live view over both sets; once addAll below adds its elements to
        // instrumentedMethods it reads as empty, so the filter call comes first.
        final Set<InstrumentedMethod> newInstrumentedMethods = Sets.difference(configInstrumentedMethods, instrumentedMethods);

        InstrumentationConfiguration res = newConfig.filterHookSpecs(new Predicate<HookSpec>() {
            @Override
            public boolean apply(HookSpec input) {
                return newInstrumentedMethods.contains(InstrumentedMethod.fromHookSpec(input));
            }
        });

        instrumentedMethods.addAll(newInstrumentedMethods);
        return res;
    }

    /**
     * Does not touch LAST_INDEX; a stale index there is never read once LAST_TAG is new.
     */
    private void resetCache() {
        // pre-condition: write lock held
        LAST_TAG = new WeakRefThreadLocal<Object>();
    }

    /**
     * Several hook specs on the same type and method collapse into one entry.
     */
    private Set<InstrumentedMethod> getInstrumentedMethodsOf(InstrumentationConfiguration config) {
        ImmutableSet.Builder<InstrumentedMethod> builder = new ImmutableSet.Builder<InstrumentedMethod>();
        builder.addAll(Iterators.transform(config.getHookSpecs().iterator(), InstrumentedMethod.FromHookSpecFunction.INSTANCE));
        return builder.build();
    }

    /**
     * Reads indexes without the lock; its shown caller, restoreState, holds the service monitor,
     * as every shown write path does. Global hooks occur inside every tag's configuration, so they
     * reach merge several times.
     */
    InstrumentationConfiguration getMergedConfigs() {
        InstrumentationConfiguration res = new InstrumentationConfiguration(Collections.<HookSpec>emptyList());
        for (Map.Entry<Object, TagPayloadIndex> entry : indexes.entrySet()) {
            res = res.merge(entry.getValue().configuration);
        }
        return res;
    }

    /**
     * Immutable pairing of a configuration with its lookup map.
     */
    private static class TagPayloadIndex {
        /**
         * Shared by every state as the empty starting index for the global tag.
         */
        private static final TagPayloadIndex EMPTY = new TagPayloadIndex(new InstrumentationConfiguration(Collections.<HookSpec>emptyList()));

        private final InstrumentationConfiguration configuration;

        private final Map<String, SortedSet<HookSpec>> indexedSpecs;

        private TagPayloadIndex(InstrumentationConfiguration config) {
            configuration = config;
            indexedSpecs = buildIndexedSpecs(config.getHookSpecs());
        }

        /**
         * Groups specs by getKey and sorts each group in natural order; specs comparing equal
         * within a group are kept once by the ImmutableSortedSet builder.
         */
        private static Map<String, SortedSet<HookSpec>> buildIndexedSpecs(Collection<HookSpec> specs) {
            Map<String, ImmutableSortedSet.Builder<HookSpec>> buildMap = Maps.newHashMap();

            for (HookSpec spec : specs) {
                String key = spec.getKey();
                ImmutableSortedSet.Builder<HookSpec> curSet = buildMap.get(key);
                if (curSet == null) {
                    curSet = new ImmutableSortedSet.Builder<HookSpec>(Ordering.natural());
                    buildMap.put(key, curSet);
                }
                curSet.add(spec);
            }

            ImmutableMap.Builder<String, SortedSet<HookSpec>> indexedSpecsBuilder = ImmutableMap.builder();

            for (Map.Entry<String, ImmutableSortedSet.Builder<HookSpec>> entry : buildMap.entrySet()) {
                indexedSpecsBuilder.put(entry.getKey(), entry.getValue().build());
            }
            return indexedSpecsBuilder.build();
        }

        /**
         * Returns an empty set, never null, for a key without hooks.
         */
        SortedSet<HookSpec> getHookSpecs(String typeAndMethod) {
            SortedSet<HookSpec> hookSpecs = indexedSpecs.get(typeAndMethod);
            if (hookSpecs == null) {
                return ImmutableSortedSet.of();
            }
            return hookSpecs;
        }

        TagPayloadIndex mergeConfiguration(InstrumentationConfiguration additionalConfiguration) {
            return new TagPayloadIndex(configuration.merge(additionalConfiguration));
        }

        static TagPayloadIndex replaceNonGlobalConfiguration(InstrumentationConfiguration globalConfiguration, InstrumentationConfiguration newSpecificConfiguration) {
            return new TagPayloadIndex( globalConfiguration.merge(newSpecificConfiguration));
        }

        /**
         * Example: configuration {G1, S1}, old global {G1}, new global {G2}: the result is {S1,
         * G2}.
         */
        TagPayloadIndex replaceGlobalConfiguration(InstrumentationConfiguration oldGlobalConfiguration, InstrumentationConfiguration newGlobalConfiguration) {
            return new TagPayloadIndex(configuration.subtract(oldGlobalConfiguration).merge(newGlobalConfiguration));
        }
    }

    /**
     * The initial weak reference to null lets get().get() return null instead of failing on a
     * thread's first lookup; weak references let the cached tag and index be garbage-collected.
     */
    private static class WeakRefThreadLocal<T> extends ThreadLocal<WeakReference<T>> {
        @Override
        protected WeakReference<T> initialValue() {
            return new WeakReference<T>(null);
        }
    }

    /**
     * Equality and hash use only type and method, so hooks differing in anything else count as one
     * instrumented method.
     */
    private static final class InstrumentedMethod {
        public final String type;
        public final String method;

        InstrumentedMethod(String type, String method) {
            this.type = type;
            this.method = method;
        }

        static InstrumentedMethod fromHookSpec(HookSpec spec) {
            return new InstrumentedMethod(spec.type, spec.method);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InstrumentedMethod that = (InstrumentedMethod) o;

            return Objects.equal(this.type, that.type) &&
                    Objects.equal(this.method, that.method);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    type,
                    method);
        }

        static class FromHookSpecFunction implements Function<HookSpec, InstrumentedMethod> {
            static final FromHookSpecFunction INSTANCE = new FromHookSpecFunction();

            @Override
            public InstrumentedMethod apply(HookSpec input) {
                return InstrumentedMethod.fromHookSpec(input);
            }
        }
    }

}
