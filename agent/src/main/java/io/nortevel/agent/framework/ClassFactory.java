/*
 * Turns raw class bytes into instances by injecting the bytes into a chosen class loader and
 * generating, once per class, a small factory class that calls the class's constructor. Bytes are
 * first registered with the fluent `with` methods; `getClass` then either loads an already
 * generated factory named "generated." plus the class name, or injects all registered classes,
 * builds the factory with Byte Buddy and loads it into the same loader.
 */
package io.nortevel.agent.framework;

import io.nortevel.agent.relocated.net.bytebuddy.ByteBuddy;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.loading.ClassInjector;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.Implementation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.MethodCall;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;

import java.io.nortevel.agent.untyped.boot.InvocationBridge;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

public class ClassFactory {
    private final ClassLoader classLoader;
    /**
     * Registered class bytes keyed by class name; a later registration under the same name
     * replaces the earlier bytes.
     */
    private final Map<String, byte[]> rawClasses;

    /**
     * @param cl the classloader of the built classes.
     */
    public ClassFactory(ClassLoader cl) {
        this.classLoader = cl;
        rawClasses = new HashMap<String, byte[]>();
    }

    public ClassFactory withInjectedClass(String className, byte[] binary) {
        rawClasses.put(className, binary);
        return this;
    }

    public ClassFactory withInjectedClasses(Map<String, byte[]> classMap) {
        rawClasses.putAll(classMap);
        return this;
    }

    public InjectedClass getClass(String className) throws IllegalAccessException, InstantiationException {
        // Only names registered through the `with` methods can be built; anything else fails here
        // before the loader is touched.
        if (!rawClasses.containsKey(className)) {
            throw new NoClassDefFoundError();
        }

        String factoryClassName = "generated." + className;
        Class<?> bodyCapturingFactoryClass;
        try {
            // The factory is looked up first so that repeated calls, even from another
            // `ClassFactory` on the same loader, reuse the class already defined instead of
            // defining it again.
            bodyCapturingFactoryClass = classLoader.loadClass(factoryClassName);
            InvocationBridge<Void, Object> bridge = (InvocationBridge<Void, Object>) bodyCapturingFactoryClass.newInstance();
            return new InjectedClass(bridge);
        } catch (ClassNotFoundException e) {
            // ok, create
        }
        ClassInjector.UsingReflection injector = new ClassInjector.UsingReflection(classLoader);
        // Every registered class is injected, not only the requested one, so classes it depends on
        // are already present when it is loaded.
        injector.injectRaw(rawClasses);

        Class<?> bodyCapturingClass;
        try {
            bodyCapturingClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new UndeclaredThrowableException(e);
        }
        // The first public constructor returned by reflection is used; its parameter count sets
        // how many array elements are passed to it.
        Constructor<?> constructor = bodyCapturingClass.getConstructors()[0];
        int argCnt = constructor.getParameterTypes().length;
        // The generated call takes its constructor arguments from the second parameter of `apply`,
        // the Object array, using its first argCnt elements; dynamic typing casts each element to
        // the parameter type at run time, so for a constructor with two parameters, apply(x, new
        // Object[]{a, b}) runs new C(a, b) and the first argument x is ignored.
        Implementation impl = MethodCall.construct(constructor).withArgumentArrayElements(1, argCnt)
                .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC);

        DynamicType.Loaded<Object> factory = new ByteBuddy()
                .subclass(Object.class)
                .implement(InvocationBridge.class)
                .defineMethod("apply", Object.class, 1).withParameters(Object.class, Object[].class).intercept(impl)
                .name(factoryClassName).make()
                .load(classLoader, ClassLoadingStrategy.Default.INJECTION.allowExistingTypes());

        InvocationBridge<Void, Object> bridge = (InvocationBridge<Void, Object>) factory.getLoaded().newInstance();
        return new InjectedClass(bridge);

    }
}
