/*
 * A sorted set of Dependency values that forwards every set operation to an internal TreeSet, so
 * iteration follows the dependencies' natural ordering. signature() condenses the set into one
 * SHA-1 hex string built from names and versions, letting two sets be compared by that string
 * alone.
 */
package io.nortevel.agent.session.dependency;

import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.collect.ForwardingSortedSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterators;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.relocated.com.google.common.hash.HashCode;
import io.nortevel.agent.relocated.com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Represents a dependency set.
 */
public class DependencySet extends ForwardingSortedSet<Dependency> {
    /**
     * Natural ordering decides both iteration order and which entries count as duplicates.
     */
    private SortedSet<Dependency> dependencies = Sets.newTreeSet();

    public DependencySet() {}

    public DependencySet(Collection<Dependency> dependencies) {
        this.dependencies.addAll(dependencies);
    }

    @Override
    protected SortedSet<Dependency> delegate() {
        return dependencies;
    }

    /**
     * Returns the signature of this dependency set.
     * @return the signature
     */
    public String signature() {
        // An empty set has no signature rather than the hash of an empty string.
        if (isEmpty()) {
            return null;
        }

        // Sorted iteration makes the string independent of insertion order; {b 2.0, a 1.0} hashes
        // "a-1.0|b-2.0". Jar locations are not included.
        Iterator<String> depsAsStr = Iterators.transform(iterator(), new Function<Dependency, String>() {
            @Override
            public String apply(Dependency input) {
                return input.name + '-' + input.version;
            }
        });

        String strToHash = Joiner.on('|').join(depsAsStr);
        HashCode hashCode = Hashing.sha1().hashString(strToHash, Charsets.UTF_8);
        // Lowercase hex of the 20-byte digest, 40 characters.
        return hashCode.toString();
    }
}
