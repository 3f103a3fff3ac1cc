/*
 * Weaves Byte Buddy advice into the methods or constructors of a type, based on the hook specs
 * configured for that type. transform looks up the specs and keeps the first spec for each key.
 * For each kept spec it resolves either the spec's own advice class or one of the two built-in
 * dispatcher advices, binds the key to @NortevelHookKey parameters, and attaches the advice
 * through a matcher on name and parameter types. The built-in advices call
 * AbstractCallbackDispatcher.INSTANCE before and after the body, then apply the status in the
 * returned map to the arguments, the return value or the thrown exception. Advice class lookups
 * are refused for target loaders that the configuration's class-loader matcher rejects.
 */
package io.nortevel.agent.instrumentation;

import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.net.bytebuddy.agent.builder.AgentBuilder;
import io.nortevel.agent.relocated.net.bytebuddy.asm.Advice;
import io.nortevel.agent.relocated.net.bytebuddy.asm.AsmVisitorWrapper;
import io.nortevel.agent.relocated.net.bytebuddy.asm.TypeConstantAdjustment;
import io.nortevel.agent.relocated.net.bytebuddy.description.method.MethodDescription;
import io.nortevel.agent.relocated.net.bytebuddy.description.method.ParameterDescription;
import io.nortevel.agent.relocated.net.bytebuddy.description.method.ParameterList;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.ClassFileLocator;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatcher;
import io.nortevel.agent.relocated.net.bytebuddy.pool.TypePool;
import io.nortevel.agent.relocated.net.bytebuddy.utility.JavaModule;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner.Typing.DYNAMIC;

final class Transformer implements AgentBuilder.Transformer {

    private static final Logger LOG = LoggerFactory.get(Transformer.class);
    private final InstrumentationConfiguration configuration;
    /**
     * Both strategies are used only on the ByteBuddyAdvice path: one builds the type pool, the
     * other supplies the target loader's class file locator.
     */
    private AgentBuilder.PoolStrategy poolStrategy = AgentBuilder.PoolStrategy.Default.FAST;
    private AgentBuilder.LocationStrategy locationStrategy = AgentBuilder.LocationStrategy.ForClassLoader.STRONG;

    public Transformer(InstrumentationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public DynamicType.Builder<?> transform(
            DynamicType.Builder<?> builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule module
    ) {
        Collection<HookSpec> hookpointSpecs =
                configuration.getHookpointSpecs(typeDescription);

        // Returning the builder untouched leaves the type exactly as loaded.
        if (hookpointSpecs == null || hookpointSpecs.isEmpty()) {
            LOG.warn("Asked to transform type for which we have no hookpoint " +
                    "spec in config: %s", typeDescription);
            return builder;
        }

        List<AsmVisitorWrapper> asmVisitors = Lists.newArrayList();
        Set<String> seenMethods = new HashSet<String>();

        for (HookSpec spec : hookpointSpecs) {
            String meth = spec.getKey();
            // Specs that share a key are woven only once: the first in iteration order wins. A
            // later spec with the same key is dropped, even if it names different parameters.
            if (seenMethods.contains(meth)) {
                continue;
            }
            seenMethods.add(meth);
            // Every @NortevelHookKey parameter in the advice receives this key.
            Advice.WithCustomMapping adviceBuilder = Advice.withCustomMapping()
                    .bind(NortevelHookKey.class, meth);
            Advice advice;
            if (spec.payload instanceof ByteBuddyAdvice) {
                ByteBuddyAdvice bbAdvice = (ByteBuddyAdvice) spec.payload;
                Class<?> adviceClass = bbAdvice.getAdviceClass();
                ClassFileLocator classFileLocator;
                // Class files are looked up first in the advice class's own loader and then
                // through the target loader, so the advice and the types it refers to can both be
                // resolved.
                classFileLocator = new ClassFileLocator.Compound(
                        ClassFileLocator.ForClassLoader.of(
                                adviceClass.getClassLoader()),
                        locationStrategy.classFileLocator(classLoader, module));
                classFileLocator = new FilteredClassFileLocater(
                        classFileLocator, classLoader);
                TypePool typePool = poolStrategy.typePool(
                        classFileLocator, classLoader);
                // The advice is described by name from class file bytes, not from the loaded
                // Class, through a locator that returns nothing for rejected target loaders.
                TypeDescription adviceClassDesc =
                        typePool.describe(adviceClass.getName()).resolve();
                advice = adviceBuilder.to(adviceClassDesc, classFileLocator);
            } else {
                // Constructors get a separate advice, because entry advice on a constructor cannot
                // read this or skip the body.
                Class<?> adviceClass = spec.isConstructor() ?
                        CallDispatcherAdviceConstructor.class:
                        CallDispatcherAdvice.class;
                ClassFileLocator classFileLocator =
                        ClassFileLocator.ForClassLoader.of(
                                adviceClass.getClassLoader());
                // The built-in advice is located only through its own loader, and it is still
                // subject to the target-loader filter.
                classFileLocator =
                        new FilteredClassFileLocater(classFileLocator, classLoader);
                advice = adviceBuilder.to(adviceClass, classFileLocator);
            }
            ElementMatcher<MethodDescription> methodMatcher =
                    spec.isConstructor() ?
                        new ConstructorMatcher(spec) :
                        new MethodMatcher(spec);
            // Each wrapper applies its advice only to the declared methods that its matcher
            // accepts.
            AsmVisitorWrapper.ForDeclaredMethods visitor = advice.on(methodMatcher);
            asmVisitors.add(visitor);
        }

        // TypeConstantAdjustment is applied before the advice wrappers, so that class constants in
        // the inlined advice are valid in the target's class file version. The compound wrapper
        // then runs every per-key wrapper over the type.
        return builder
                .visit(TypeConstantAdjustment.INSTANCE)
                .visit(new AsmVisitorWrapper.Compound(asmVisitors));
    }

    private static class MethodMatcher
            implements ElementMatcher<MethodDescription> {
        private final HookSpec spec;

        private MethodMatcher(HookSpec spec) {
            this.spec = spec;
        }

        @Override
        public boolean matches(MethodDescription target) {
            // This precondition is checked on every match call, whereas ConstructorMatcher checks
            // it once, at construction.
            Preconditions.checkArgument(
                    ! spec.isConstructor(), "spec is a constructor spec");
            // For example, a spec naming read with no parameter list matches every overload of
            // read. It never matches a constructor, because constructors fail isMethod.
            return target.isMethod()
                    && spec.method.equals(target.getName())
                    && (! spec.isSpecifyingParameters()
                        || paramsMatch(target.getParameters(), spec.parameterTypes));
        }
    }

    private static class ConstructorMatcher
            implements ElementMatcher<MethodDescription> {
        private final HookSpec spec;

        private ConstructorMatcher(HookSpec spec) {
            Preconditions.checkArgument(
                    spec.isConstructor(), "spec is not a constructor spec");
            this.spec = spec;
        }

        @Override
        public boolean matches(MethodDescription target) {
            // The constructor name is never compared; only the parameter list chooses among
            // constructors, and a spec without parameters matches all of them.
            return target.isConstructor()
                    && (! spec.isSpecifyingParameters()
                    || paramsMatch(target.getParameters(), spec.parameterTypes));
        }
    }

    private static boolean paramsMatch(
            ParameterList<?> parameters, List<String> parameterTypes) {
        // For example, ["java.lang.String", "int"] matches (String s, int n) but not (String s).
        // An empty list matches only a no-argument target.
        if (parameters.size() != parameterTypes.size()) {
            return false;
        }
        for (int i = 0; i < parameters.size(); i++) {
            if (! parameterTypes.get(i).equals(
                    ((ParameterDescription) parameters.get(i)).getType().asErasure().getTypeName())) {
                return false;
            }
        }
        return true;
    }

    private static class CallDispatcherAdvice {

        /**
         * With skipOn set to non-default values, a non-null returned map makes the original body
         * skip. That map then reaches onExit as enterRetValue.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static Map<String, Object> onEnter(
                @NortevelHookKey String hookKey,
                @Advice.Origin("#t #m")
                String method,
                @Advice.This(optional = true)
                Object thiz,
                @Advice.AllArguments(readOnly = false,
                        typing=DYNAMIC)
                Object[] args

        ) {
            // With no dispatcher installed, the body runs normally and no callbacks are made.
            if (AbstractCallbackDispatcher.INSTANCE == null) {
                return null;
            }
            Map<String, Object> res = AbstractCallbackDispatcher.INSTANCE.invokeBefore(thiz, hookKey, method, args);
            Object status = res.get("status");
            if ("modify_args".equals(status)) {
                // args is writable, so assigning a new array writes its elements back into the
                // method's parameters before the body runs. For example, a returned args list of
                // ["a", 2] replaces the two original arguments.
                args = ((List<?>) res.get("args")).toArray(new Object[0]);
                return null;
            } else if ("raise".equals(status) || "override".equals(status)) {
                // Returning the map skips the body and hands the raise or override decision to
                // onExit.
                return res;
            }
            return null;
        }


        /**
         * onThrowable makes this run on both normal and exceptional exit. Because retValue and
         * thrown are writable, assigning them replaces what the method returns or throws.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void onExit(
                @NortevelHookKey String hookKey,
                @Advice.Origin("#t #m") String method,
                @Advice.This(optional = true) Object thiz,
                @Advice.AllArguments Object[] args,
                @Advice.Return(readOnly = false,
                                typing = DYNAMIC)
                Object retValue,
                @Advice.Thrown(readOnly = false, typing = DYNAMIC)
                Object thrown,
                @Advice.Enter(typing = DYNAMIC)
                Map<String, Object> enterRetValue
        ) {

            if (AbstractCallbackDispatcher.INSTANCE == null) {
                return;
            }

            Map<String, Object> res;
            if (enterRetValue == null) {
                // A null enter value means the body ran, so the after-callback sees its real
                // return value or exception.
                res = AbstractCallbackDispatcher.INSTANCE.invokeAfter(thiz, hookKey, method, args, retValue, (Throwable)thrown);
            } else {
                // The body was skipped, so retValue holds its default value. The outcome is built
                // from the enter decision first; for example, with override and a new_return_value
                // of 42, retValue becomes 42 and thrown becomes null.
                Object status = enterRetValue.get("status");
                if ("raise".equals(status)) {
                    Object exception = enterRetValue.get("exception");
                    // An exception entry that is not a Throwable falls back to
                    // BlockedByNortevelAdviceException.
                    thrown = exception instanceof Throwable ?
                             (Throwable)exception :
                             new BlockedByNortevelAdviceException(null, null);
                } else if ("override".equals(status)) {
                    retValue = enterRetValue.get("new_return_value");
                    thrown = null;
                }
                // The after-callback sees this built outcome and can change it again through its
                // own status.
                res = AbstractCallbackDispatcher.INSTANCE.invokeAfter(thiz, hookKey, method, args, retValue, (Throwable) thrown);
            }

            // A null result keeps the current outcome, whether that is the real one or the one
            // built from the enter decision.
            if (res == null) {
                return;
            }
            Object status = res.get("status");
            if ("raise".equals(status)) {
                Object exception = res.get("exception");
                // A non-null thrown value makes the method throw it, whatever retValue holds.
                thrown = exception instanceof Throwable ?
                         (Throwable) exception :
                         new BlockedByNortevelAdviceException(null, null);
            } else if ("override".equals(status)) {
                // Clearing thrown is what turns an exception raised by the body, or by the enter
                // decision, into a normal return of the new value.
                retValue = res.get("new_return_value");
                thrown = null;
            }
        }
    }

    /**
     * This advice has no skipOn, so it cannot skip the constructor body; a raise decision is
     * carried out by throwing from entry or exit instead.
     */
    private static class CallDispatcherAdviceConstructor {

        @Advice.OnMethodEnter
        static void onEnter(
                @NortevelHookKey String hookKey,
                @Advice.Origin("#t #m") String method,
                @Advice.AllArguments(readOnly = false, typing=DYNAMIC)
                Object[] args) throws Throwable {
            if (AbstractCallbackDispatcher.INSTANCE == null) {
                return;
            }
            Map<String, Object> res =
                    AbstractCallbackDispatcher.INSTANCE.invokeBefore(
                            null, hookKey, method, args);
            Object status = res.get("status");
            if ("modify_args".equals(status)) {
                args = ((List<?>) res.get("args")).toArray(new Object[0]);
                return;
            }
            if ("raise".equals(status)) {
                Object exception = res.get("exception");
                // A RuntimeException is rethrown as is. Any other Throwable is wrapped in
                // UndeclaredThrowableException, and a missing or non-Throwable entry becomes
                // BlockedByNortevelAdviceException.
                if (exception instanceof RuntimeException) {
                    throw (RuntimeException) exception;
                } else if (exception instanceof Throwable) {
                    throw new UndeclaredThrowableException(
                            (Throwable) exception);
                } else {
                    throw new BlockedByNortevelAdviceException(null, null);
                }
            }
        }

        /**
         * Without onThrowable, this exit advice runs only when the constructor completes normally,
         * so thiz is the constructed instance.
         */
        @Advice.OnMethodExit
        static void onExit(
                @NortevelHookKey String hookKey,
                @Advice.Origin("#t #m") String method,
                @Advice.This Object thiz,
                @Advice.AllArguments Object[] args
        ) throws Throwable {

            if (AbstractCallbackDispatcher.INSTANCE == null) {
                return;
            }

            Map<String, Object> res =
                    AbstractCallbackDispatcher.INSTANCE.invokeAfter(
                            thiz, hookKey, method, args, null, null);

            if (res == null) {
                return;
            }
            Object status = res.get("status");
            // Only raise is acted on; any other status, override included, leaves the constructed
            // object as it is.
            if ("raise".equals(status)) {
                Object exception = res.get("exception");
                if (exception instanceof RuntimeException) {
                    throw (RuntimeException)exception;
                } else if (exception instanceof Throwable) {
                    throw new UndeclaredThrowableException((Throwable)exception);
                } else {
                    throw new BlockedByNortevelAdviceException(null, null);
                }
            }
        }
    }

    /**
     * The class is non-static so that it can read the enclosing configuration's class-loader
     * matcher.
     */
    private class FilteredClassFileLocater implements ClassFileLocator {
        private final ClassFileLocator inner;
        private final ClassLoader cl;
        private final ElementMatcher<? super ClassLoader> clMatcher;

        private FilteredClassFileLocater(ClassFileLocator inner, ClassLoader cl) {
            this.inner = inner;
            this.cl = cl;
            // The matcher is fetched once per locator, and each transform call creates new
            // locators.
            this.clMatcher = configuration.classLoaderMatcher();
        }

        @Override
        public Resolution locate(String name) throws IOException {
            // When the target loader is rejected, every name resolves as illegal, so no class
            // file, and therefore no advice, can be located for that loader.
            if (! clMatcher.matches(cl)) {
                return new Resolution.Illegal(name);
            }
            return inner.locate(name);
        }

        @Override
        public void close() throws IOException {
            inner.close();
        }
    }

}
