/*
 * Resolves one named public method per class loader and keeps a generated invoker for each loader,
 * so the same class name loaded by several loaders gets a bridge bound to its own copy.
 */
package io.nortevel.agent.untyped;

import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;

import java.io.nortevel.agent.untyped.boot.InvocationBridge;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

/**
 * Helper class to generate fast dynamic invocation bridges
 * for the given class and method name
 *
 * Resulting methods take in argument
 * the object to execute the method on,
 * and the array of parameters to use.
 * @param <T>
 * @param <R>
 */
public class SingleInvocationBridgeCache<T, R> {
    /**
     * Weak loader keys and soft bridge values let loaders and their bridges be collected; the
     * bridge is built by DynamicClassCreator on first lookup.
     */
    private final LoadingCache<ClassLoader, InvocationBridge<T, R>> cachedDynamicClasses
            = CacheBuilder.newBuilder()
                .weakKeys()
                .softValues()
                .build(new DynamicClassCreator());

    private final String targetClassName;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    
    public SingleInvocationBridgeCache(String targetClassName, String methodName, Class<?>... parameterTypes) {
        this.targetClassName = targetClassName;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }
    
    public InvocationBridge<T, R> forObject(T obj) {
        Class<?> objectClass =  obj.getClass();
        ClassLoader cl = objectClass.getClassLoader();
        
        // The bootstrap loader is reported as null, which Guava caches reject as a key, so the
        // system loader, which delegates to it, is used instead.
        if(cl==null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        
        try {
            return this.cachedDynamicClasses.get(cl);
        } catch (ExecutionException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    private final class DynamicClassCreator  extends CacheLoader<ClassLoader, InvocationBridge<T, R>> {
        @Override
        public InvocationBridge<T, R> load(ClassLoader cl) throws Exception {
            // The bridge targets targetClassName as seen by that loader, not the object's own
            // class; getMethod finds only public methods, inherited ones included.
            Class<?> aClass = cl.loadClass(targetClassName);
            Method method = aClass.getMethod(methodName, parameterTypes);
            return DynamicClassUtil.createDynamicInvoker(method);
        }
    }
}
