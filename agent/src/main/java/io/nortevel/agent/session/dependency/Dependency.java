/*
 * Value type for one library of the application. Instances are ordered and compared by name, then
 * version, then jar location, with null sorting before any string.
 */
package io.nortevel.agent.session.dependency;

import io.nortevel.agent.relocated.com.google.common.collect.ComparisonChain;
import io.nortevel.agent.relocated.com.google.common.collect.Ordering;

import java.io.Serializable;

/**
 * A library of the application: its name and version, and the jar it was found in (null when it
 * is not a jar).
 */
public class Dependency implements Comparable<Dependency>, Serializable {
    public final String name;
    public final String version;
    public final String jarLocation;

    public Dependency(String name, String version, String jarLocation) {
        this.name = name;
        this.version = version;
        this.jarLocation = jarLocation;
    }

    @Override
    public int compareTo(Dependency o) {
        // Nulls come first at each step, so Dependency(null, "1", null) sorts before any named
        // one. A later field is compared only when all earlier ones are equal.
        return ComparisonChain.start()
                .compare(name, o.name, Ordering.natural().nullsFirst())
                .compare(version, o.version, Ordering.natural().nullsFirst())
                .compare(jarLocation, o.jarLocation, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows the ordering, so it agrees with compareTo and with hashCode over the
        // same three fields.
        return o instanceof Dependency && compareTo((Dependency) o) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{name, version, jarLocation});
    }

    @Override
    public String toString() {
        return name + "-" + version;
    }
}
