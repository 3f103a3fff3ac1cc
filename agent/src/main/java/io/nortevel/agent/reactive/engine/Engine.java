package io.nortevel.agent.reactive.engine;

import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An application's reactive engine: values published under keys (addresses) are handed, on the
 * publishing thread, to each subscriber of some of those keys, restricted to the keys it
 * subscribed to.
 */
public class Engine<K, V> {

    /**
     * Reacts to published values.
     */
    public interface Subscriber<K, V> {
        /**
         * @return true when the publisher should block the current call
         */
        boolean onPublish(Map<K, V> values);
    }

    private final ConcurrentMap<String, Subscription<K, V>> subscriptions = new ConcurrentHashMap<>();

    /**
     * A later subscription under the same name replaces this one.
     */
    public void subscribe(String name, Set<K> keys, Subscriber<K, V> subscriber) {
        subscriptions.put(name, new Subscription<>(ImmutableSet.copyOf(keys), subscriber));
    }

    /**
     * @return true when a subscriber asked to block
     */
    public boolean publish(Map<K, V> values) {
        boolean block = false;
        for (Subscription<K, V> subscription : subscriptions.values()) {
            Map<K, V> subscribed = ImmutableMap.copyOf(
                    Maps.filterKeys(values, Predicates.in(subscription.keys)));
            if (!subscribed.isEmpty()) {
                block |= subscription.subscriber.onPublish(subscribed);
            }
        }
        return block;
    }

    private static final class Subscription<K, V> {
        final Set<K> keys;
        final Subscriber<K, V> subscriber;

        Subscription(Set<K> keys, Subscriber<K, V> subscriber) {
            this.keys = keys;
            this.subscriber = subscriber;
        }
    }
}
