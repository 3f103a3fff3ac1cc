/*
 * Holds a set of hook specs indexed by target type name, together with predicates that exclude
 * class loaders from instrumentation. Instances are built once and never changed; merge, subtract
 * and filterHookSpecs each return a new instance. getHookpointSpecs walks a type's interfaces and
 * superclasses to collect every spec aimed at any of them. typeMatcher and classLoaderMatcher wrap
 * that lookup and the predicates as ByteBuddy matchers.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.HashMultiset;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.relocated.com.google.common.collect.Multiset;
import io.nortevel.agent.relocated.com.google.common.collect.Multisets;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDefinition;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeList;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatcher;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public final class InstrumentationConfiguration {
    /**
     * Keyed by each spec's type field, so one type name can carry several specs.
     */
    private final Multimap<String, HookSpec> specs;
    /**
     * A multiset counts duplicates, so exclusions survive partial subtraction: if A and B both
     * hold predicate p, A.merge(B) holds p twice, and subtracting A leaves one p, so the exclusion
     * still applies.
     */
    private final Multiset<Predicate<ClassLoader>> classLoaderExcludeFunctions = HashMultiset.create();

    public InstrumentationConfiguration(Iterable<HookSpec> hookSpecs) {
        this(hookSpecs, ImmutableSet.<Predicate<ClassLoader>>of());
    }

    public InstrumentationConfiguration(Iterable<HookSpec> hookSpecs, Predicate<ClassLoader> classLoaderExcludeFunction) {
        this(hookSpecs, ImmutableSet.of(classLoaderExcludeFunction));
    }

    public InstrumentationConfiguration(Iterable<HookSpec> hookSpecs, Collection<Predicate<ClassLoader>> classLoaderExcludeFunctions) {
        // Copies the given predicates, so later changes to the passed collection do not affect
        // this instance.
        this.classLoaderExcludeFunctions.addAll(classLoaderExcludeFunctions);

        ImmutableMultimap.Builder<String, HookSpec> builder = ImmutableMultimap.builder();

        // The Guava immutable builder rejects null keys and values, so a spec with a null type
        // makes construction fail.
        for (HookSpec s : hookSpecs) {
            builder.put(s.type, s);
        }

        this.specs = builder.build();
    }

    Collection<HookSpec> getHookSpecs() {
        return specs.values();
    }

    /**
     * Looks only at the hook specs; an instance holding only exclusion predicates still counts as
     * empty.
     */
    public boolean isEmpty() {
        return specs.isEmpty();
    }

    public InstrumentationConfiguration merge(InstrumentationConfiguration other) {
        // Specs are concatenated without removing duplicates, and each predicate's count is the
        // sum of both counts.
        return new InstrumentationConfiguration(Iterables.concat(this.specs.values(), other.specs.values()),
                Multisets.sum(this.classLoaderExcludeFunctions, other.classLoaderExcludeFunctions));
    }

    public InstrumentationConfiguration subtract(InstrumentationConfiguration other) {
        // Specs are removed by equality and every copy goes, while predicates are removed by
        // count. For example, a spec held twice here and once in other is dropped entirely, but a
        // predicate counted twice keeps one copy.
        final Collection<HookSpec> valuesToRemove = other.specs.values();

        Iterable<HookSpec> filteredSpecs = Iterables.filter(specs.values(),
                new Predicate<HookSpec>() {
                    @Override
                    public boolean apply(HookSpec input) {
                        return !valuesToRemove.contains(input);
                    }
                });

        return new InstrumentationConfiguration(filteredSpecs,
                Multisets.difference(this.classLoaderExcludeFunctions, other.classLoaderExcludeFunctions));
    }

    public InstrumentationConfiguration filterHookSpecs(Predicate<HookSpec> pred) {
        // Only hook specs are filtered; the exclusion predicates carry over unchanged.
        return new InstrumentationConfiguration(Iterables.filter(specs.values(), pred), classLoaderExcludeFunctions);
    }

    /**
     * Returns a collection of hook specs whose type is targetType or one of its interfaces or superclasses.
     *
     * @param targetType the class that will be decorated
     * @return the collection of all matching hook specs, maybe empty
     */

    public Collection<HookSpec> getHookpointSpecs(TypeDescription targetType) {
        // Interfaces never receive hooks, even when a spec names the interface itself.
        if (targetType.isInterface()) {
            return Collections.emptySet();
        }

        // We don't want to instrument the wiremock classes
        if(targetType.asErasure().getTypeName().startsWith("com.github.tomakehurst.wiremock.")){
            return Collections.emptySet();
        }

        Collection<HookSpec> result = new LinkedList<>();

        Collection<String> types = findParents(targetType);

        for (String s : types) {
            Collection<HookSpec> hookSpecs = specs.get(s);
            // A Guava multimap gives an empty collection for an absent key, so the lookup never
            // returns null.
            if (!hookSpecs.isEmpty()) {
                result.addAll(hookSpecs);
            }
        }

        return result;
    }

    /**
     * Collects names depth-first: the type itself, then each interface with its ancestry, then the
     * superclass chain, stopping where getSuperClass returns null. Generic types are reduced to
     * their erasure, so List<String> contributes java.util.List.
     */
    private Collection<String> findParents(TypeDefinition targetType) {
        Collection<String> types = new LinkedList<>();
        types.add(targetType.asErasure().getTypeName());

        TypeList.Generic interfaces = targetType.getInterfaces();
        for (TypeDescription.Generic anInterface : interfaces) {
            Collection<String> parents = findParents(anInterface);
            types.addAll(parents);
        }

        TypeDefinition superClass = targetType.getSuperClass();
        if (superClass != null) {
            Collection<String> parents = findParents(superClass);
            types.addAll(parents);
        }
        return types;
    }

    ElementMatcher<TypeDescription> typeMatcher() {
        return new ElementMatcher<TypeDescription>() {
            @Override
            public boolean matches(TypeDescription target) {
                // Builds the full hook list for each candidate type just to test whether it is
                // empty; interfaces and the excluded package never match.
                return !getHookpointSpecs(target).isEmpty();
            }
        };
    }

    ElementMatcher<? super ClassLoader> classLoaderMatcher() {
        return new ElementMatcher<ClassLoader>() {
            @Override
            public boolean matches(final ClassLoader target) {
                // exclude if any predicate "apply" it, if none matches include
                for (Predicate<ClassLoader> func : classLoaderExcludeFunctions) {
                    if (func.apply(target)) {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("specs", specs.values());
        // elementSet lists each predicate once, whatever its count.
        if (!classLoaderExcludeFunctions.isEmpty()) {
            helper.add("clExcludeFuncs", classLoaderExcludeFunctions.elementSet());
        }

        return helper.toString();
    }
}
