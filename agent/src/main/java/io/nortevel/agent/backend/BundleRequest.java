/*
 * Payload of the bundle call: a set of dependencies and that set's signature.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.session.dependency.Dependency;
import io.nortevel.agent.session.dependency.DependencySet;

import java.util.Set;

public class BundleRequest {
    public String bundleSignature;
    public Set<Dependency> dependencies;

    /**
     * The bundle of the given set, signed with its signature.
     */
    public static BundleRequest from(DependencySet dependencySet) {
        BundleRequest req = new BundleRequest();
        req.bundleSignature = dependencySet.signature();
        // The set itself is assigned, which works because DependencySet is a Set of Dependency;
        // the signature is read once, just before.
        req.dependencies = dependencySet;
        return req;
    }
}
