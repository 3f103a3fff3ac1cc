package io.nortevel.agent.util;

import java.util.TreeMap;

/**
 * Map whose String keys match regardless of case: get("content-type") finds "Content-Type". Null
 * keys are not allowed.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
