package io.nortevel.agent.backend;

import io.nortevel.agent.session.dependency.Dependency;

import java.util.Set;

/**
 * Body for v0/bundle: a signature plus the set of dependencies.
 */
public class BundleRequest {
    public String bundleSignature;
    public Set<Dependency> dependencies;
}
