/*
 * Gives ByteBuddy's agent builder a fast-reading type pool strategy whose per-class-loader cache
 * providers live in one static Guava cache, shared by every instance.
 */
package io.nortevel.agent.instrumentation.bytebuddy.agent.builder;

import io.nortevel.agent.relocated.com.google.common.cache.Cache;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.pool.TypePool;

import java.util.concurrent.TimeUnit;

/**
 * Uses a shared cache for type pools
 */
public class CachingTypePoolStrategy
        extends AgentBuilder.PoolStrategy.WithTypePoolCache.Simple {

    /**
     * Weak keys drop an entry once its loader is collected; an entry also expires 60 seconds after
     * its last access.
     */
    static final Cache<ClassLoader, TypePool.CacheProvider> cacheProviders =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(8)
                    .initialCapacity(64)
                    .expireAfterAccess(10 * 6, TimeUnit.SECONDS)
                    .weakKeys()
                    .build();

    public CachingTypePoolStrategy() {
        super(TypePool.Default.ReaderMode.FAST, cacheProviders.asMap());
    }
}
