package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map copies that Guava's ImmutableMap does not make, as it rejects null values.
 */
public class GuavaMaps {

    private GuavaMaps() {
    }

    /**
     * An unmodifiable copy keeping the entries' order; unlike ImmutableMap.copyOf it accepts null
     * keys and values.
     */
    public static <K, V> Map<K, V> immutableCopyOf(Map<? extends K, ? extends V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }

    /**
     * ImmutableMap.of variants that leave out the entries whose value is null.
     */
    public static class NullStrippingImmutableMaps {

        private NullStrippingImmutableMaps() {
        }

        public static <K, V> ImmutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
            ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
            putIfNotNull(builder, k1, v1);
            putIfNotNull(builder, k2, v2);
            putIfNotNull(builder, k3, v3);
            putIfNotNull(builder, k4, v4);
            return builder.build();
        }

        private static <K, V> void putIfNotNull(ImmutableMap.Builder<K, V> builder, K key, V value) {
            if (value != null) {
                builder.put(key, value);
            }
        }
    }
}
