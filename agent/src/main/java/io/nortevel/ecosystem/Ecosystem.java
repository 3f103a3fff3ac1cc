/*
 * Builds a fixed list of framework transport objects, each constructed with the same
 * TracingService, and turns their annotated public methods into hook specifications. getHookSpecs
 * reflects over each transport's public methods. A method carrying HookPre, HookPost or HookFail
 * yields a HookExecutablePayload of the matching kind. That payload pairs the annotation's target
 * class and method name with the transport instance and the reflected method, and its HookSpec is
 * collected. The per-transport lists are joined into one iterable.
 */
package io.nortevel.ecosystem;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;

import io.nortevel.ecosystem.framework.AwsSqs;
import io.nortevel.ecosystem.framework.HttpIncoming;
import io.nortevel.ecosystem.framework.HttpOutgoing;
import io.nortevel.ecosystem.framework.MongoClient;
import io.nortevel.ecosystem.framework.MySqlClient;
import io.nortevel.ecosystem.framework.PostgresqlClient;
import io.nortevel.ecosystem.framework.RedisClient;
import io.nortevel.ecosystem.instrumentation.HookExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookFail;
import io.nortevel.ecosystem.instrumentation.HookPost;
import io.nortevel.ecosystem.instrumentation.HookPre;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.ecosystem.tracing.TracingService;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

//-- class managing all Transports
public class Ecosystem {

    /**
     * Typed with a wildcard because getHookSpecs finds hooks by reflection on each element's
     * runtime class, not through a shared type.
     */
    private final ImmutableList<?> transports;

    public Ecosystem(TracingService tracingService) {
        // The order of this list sets the order in which getHookSpecs yields each transport's
        // specs.
        transports = ImmutableList.of( 
            new HttpIncoming(tracingService),
            new HttpOutgoing(tracingService),
            new MongoClient(tracingService),
            new MySqlClient(tracingService), 
            new PostgresqlClient(tracingService),
            new RedisClient(tracingService),
            new AwsSqs(tracingService)           
        );
    }

    public Iterable<HookSpec> getHookSpecs() {

        Iterable<Iterable<HookSpec>> composedHooks = Iterables.transform(transports, 
            new Function<Object, Iterable<HookSpec>>() {
                @Override
                public Iterable<HookSpec> apply(Object input) {
                    List<HookSpec> hookSpecs = new LinkedList<>();
                    Class<?> clazz = input.getClass();
                    // getMethods returns public methods only, including inherited ones, so an
                    // annotated non-public method produces no hook.
                    Method[] methods = clazz.getMethods();

                    // The three checks are independent: a method with two or three of these
                    // annotations yields one spec per annotation, in Pre, Post, Fail order.
                    for(Method method: methods) {
                        if (method.isAnnotationPresent(HookPre.class)) {
                            HookPre annotation = method.getAnnotation(HookPre.class);
                            HookExecutablePayload hook = new HookExecutablePayload.Pre(annotation.clazz(), annotation.method(), input, method);
                            hookSpecs.add(hook.getHookSpec());
                        }
                        if (method.isAnnotationPresent(HookPost.class)) {
                            HookPost annotation = method.getAnnotation(HookPost.class);
                            HookExecutablePayload hook = new HookExecutablePayload.Post(annotation.clazz(), annotation.method(), input, method);
                            hookSpecs.add(hook.getHookSpec());
                        }
                        if (method.isAnnotationPresent(HookFail.class)) {
                            HookFail annotation = method.getAnnotation(HookFail.class);
                            HookExecutablePayload hook = new HookExecutablePayload.Fail(annotation.clazz(), annotation.method(), input, method);
                            hookSpecs.add(hook.getHookSpec());
                        }
                    }

                    return hookSpecs;
                }
            }
        );

        // Iterables.transform and concat return lazy views, so the reflection above runs again
        // every time the returned iterable is iterated.
        return Iterables.concat(composedHooks);
    }

}
