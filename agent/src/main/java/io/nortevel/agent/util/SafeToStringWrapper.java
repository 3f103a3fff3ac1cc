/*
 * Renders a wrapped object as text only when toString is called, walking nested Iterables and Maps
 * itself so that a collection that contains itself prints a recursion marker instead of recursing
 * without end. A fresh identity map passed through the three private methods holds the containers
 * on the current path. Each container is removed again once its contents are rendered. Any other
 * object uses its own toString.
 */
package io.nortevel.agent.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class SafeToStringWrapper {

    private final Object inner;

    public SafeToStringWrapper(Object inner) {
        this.inner = inner;
    }


    @Override
    public String toString() {
        // Identity comparison flags only the very same container instance, not one that merely
        // equals it.
        Map<Object, Void> seen = new IdentityHashMap<Object, Void>();
        return toString(inner, seen);
    }

    private static String toString(Object obj, Map<Object, Void> seen) {
        if (obj == null) {
            return "null";
        } else if (obj instanceof Iterable) {
             return toString((Iterable) obj, seen);
        } else if (obj instanceof Map) {
            return toString((Map) obj, seen);
        } else {
            return obj.toString();
        }
    }

    private static String toString(Iterable inner, Map<Object, Void> seen) {
        if (seen.containsKey(inner)) {
            // A list holding itself renders as [*ITERABLE-RECURSION*].
            return "*ITERABLE-RECURSION*";
        }

        seen.put(inner, null);
        String ret = "";
        for (Object o1 : inner) {
            if (ret.isEmpty()) {
                ret += "[";
            } else {
                ret += ", ";
            }
            ret += toString(o1, seen);
        }
        // No elements means ret is still empty, so an empty iterable yields "[]".
        if (ret.isEmpty()) {
            ret = "[";
        }
        ret += "]";
        // Removing on the way out limits the check to ancestors, so one list placed twice side by
        // side prints in full both times.
        seen.remove(inner);
        return ret;
    }

    private static String toString(Map<?, ?> inner, Map<Object, Void> seen) {
        if (seen.containsKey(inner)) {
            return "*MAP-RECURSION*";
        }
        seen.put(inner, null);
        String ret = "";
        for (Map.Entry<?, ?> e : inner.entrySet()) {
            if (ret.isEmpty()) {
                ret += "{";
            } else {
                ret += ", ";
            }
            ret += toString(e.getKey(), seen);
            ret += '=';
            ret += toString(e.getValue(), seen);
        }
        if (ret.isEmpty()) {
            ret = "{";
        }
        ret += "}";
        seen.remove(inner);
        return ret;
    }

}
