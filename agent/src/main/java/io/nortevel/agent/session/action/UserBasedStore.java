/*
 * Holds one Expirable per user, keyed by a canonical string built from the user property map. When
 * the same user is added twice, the entry with the later expiry is kept. Lookups use JvmTime to
 * detect entries whose expiry has passed, remove them and report them as absent. An expiry of
 * Long.MAX_VALUE is treated as never expiring.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSortedSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.util.JvmTime;

import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Repository of {@link Expirable}s keyed by user properties
 *
 */
public class UserBasedStore<D extends Expirable> {
    private final JvmTime jvmTime;
    private final ConcurrentMap<String, D> map = new ConcurrentHashMap<>();

    public UserBasedStore(JvmTime jvmTime) {
        this.jvmTime = jvmTime;
    }

    public int size() {
        return map.size();
    }

    public void add(Map<String, String> userProperties, D attachment) {
        Preconditions.checkArgument(userProperties != null);
        Preconditions.checkArgument(attachment != null);
        String userKey = userKey(userProperties);
        // putIfAbsent handles the first insert without a lock. On a collision, the compare and
        // replace runs under this store's monitor, so concurrent adds do not overwrite each
        // other's decision. For example, an existing expiry of 1000 with a new one of 2000 is
        // replaced; a new expiry of 500, or an equal one, keeps the existing entry.
        D prev = map.putIfAbsent(userKey, attachment);
        if (prev != null) {
            synchronized (this) {
                prev = map.get(userKey);
                if (prev.getExpiryMillis() < attachment.getExpiryMillis()) {
                    map.put(userKey, attachment);
                }
            }
        }
    }

    public Optional<D> lookup(Map<String, String> userProperties) {
        Preconditions.checkArgument(userProperties != null, "user props are null");
        String userKey = userKey(userProperties);
        D attachment = map.get(userKey);
        if (attachment == null) {
            return Optional.absent();
        }
        long expiry = attachment.getExpiryMillis();
        // An entry is outdated only when its expiry is strictly before now. The two-argument
        // remove deletes the mapping only if it still holds this same object, so a newer entry
        // added in the meantime survives.
        if (expiry != Long.MAX_VALUE && expiry < jvmTime.currentTimeMillis()) {
            // outdated entry
            map.remove(userKey, attachment);
            return Optional.absent();
        }
        return Optional.of(attachment);
    }


    /**
     * Turns each map key into a String so keys of any type can be sorted together.
     */
    private static final Function<Object, String> TO_STRING_FUNC = new Function<Object, String>() {
        @Override public String apply(Object input) {
          return input.toString();
        }
    };

    private static String userKey(Map<?, ?> user) {
        // Keys are sorted, so the same properties give the same key whatever the map's iteration
        // order. For example, {id=7, email=a} becomes "email=a|id=7", and a nested map value is
        // wrapped in braces recursively, as in "a={b=1}".
        SortedSet<String> keys = ImmutableSortedSet.copyOf(Iterables.transform(user.keySet(), TO_STRING_FUNC));
        StringBuilder sb = new StringBuilder();

        for (String key : keys) {
            Object value = user.get(key);
            if (sb.length() > 1) {
                sb.append('|');
            }
            sb.append(key).append('=');
            if (value instanceof Map<?, ?>) {
                sb.append('{');
                sb.append(userKey((Map<?, ?>) value));
                sb.append('}');
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
