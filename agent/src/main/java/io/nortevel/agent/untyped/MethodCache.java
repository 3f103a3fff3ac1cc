/*
 * Caches invocation bridges per class and per method or property key, so reflective lookup and
 * bridge generation run once per pair. The outer cache holds classes weakly and builds, on first
 * use, an inner cache whose soft values are bridges made by InnerCacheLoader. That loader resolves
 * the Method, then wraps it in a generated invoker when both the method and its declaring class
 * are public, or in a reflection bridge after setAccessible otherwise. Checked lookup failures
 * reach callers as UndeclaredThrowableException.
 */
package io.nortevel.agent.untyped;

import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;

import java.beans.PropertyDescriptor;
import java.io.nortevel.agent.untyped.boot.InvocationBridge;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class MethodCache {

  private LoadingCache<
      /* Class */ Class<?>,
      /* Methods */ LoadingCache<MethodKey, InvocationBridge>
       > cachedMethods = CacheBuilder.newBuilder()
      .weakKeys()
      .build(new OuterCacheLoader());

  public InvocationBridge propertyReaderFor(Class<?> clazz, String property) {
    try {
      // throws an exception if method could not be found
      return cachedMethods.get(clazz).get(new PropertySpecification(property));
    } catch (ExecutionException e) {
      // Guava wraps checked loader exceptions, such as NoSuchMethodException or
      // IntrospectionException, in ExecutionException; unchecked ones arrive as
      // UncheckedExecutionException and pass through uncaught.
      throw new UndeclaredThrowableException(e);
    }
  }

  public InvocationBridge methodFor(Class<?> clazz, String method, Class<?>... types) {
    try {
      // throws an exception if method could not be found
      return cachedMethods.get(clazz).get(new MethodSpecification(method, types));
    } catch (ExecutionException e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Unlike methodFor, matches only methods declared on the class itself, of any access, and not
   * inherited ones.
   */
  public InvocationBridge declaredMethodFor(Class<?> clazz, String method, Class<?>... types)  {
    try {
      // throws an exception if method could not be found
      return cachedMethods.get(clazz).get(new MethodSpecification(method, types, true));
    } catch (ExecutionException e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  private interface MethodKey {
  }

  /**
   * Key for an explicit method lookup; name, exact parameter types and the declared flag together
   * identify it.
   */
  private static final class MethodSpecification implements MethodKey {
    private final String name;
    private final Class<?>[] types;
    private final boolean declared;

    private MethodSpecification(String name, Class<?>[] types) {
      this.name = name;
      this.types = types;
      this.declared = false;

    }

    private MethodSpecification(String name, Class<?>[] types, boolean declared) {
      this.name = name;
      this.types = types;
      this.declared = declared;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MethodSpecification that = (MethodSpecification) o;
      return Objects.equal(name, that.name) &&
          Arrays.equals(types, that.types) &&
          declared == that.declared;
    }

    @Override
    public int hashCode() {
      // Leaves out declared, so a declared and a public lookup with the same signature share a
      // hash yet stay separate entries, since equals tells them apart.
      return name.hashCode() + 31 + Arrays.hashCode(types);
    }
  }

  /**
   * Key for a JavaBeans-style reader; a property key and a method key never equal each other
   * because equals compares classes.
   */
  private static final class PropertySpecification implements MethodKey {
    private final String name;

    private PropertySpecification(String name) {
      this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PropertySpecification that = (PropertySpecification) o;
      return Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }
  }


  private static final class OuterCacheLoader extends
      CacheLoader<Class<?>, LoadingCache<MethodKey, InvocationBridge>> {
    @Override
    public LoadingCache<MethodKey, InvocationBridge> load(Class<?> key) throws Exception {
      return CacheBuilder.newBuilder()
          .softValues()
          .build(new InnerCacheLoader(key));
    }
  }


  private static final class InnerCacheLoader extends CacheLoader<MethodKey, InvocationBridge> {

    /**
     * Weak, so the inner cache stored as the outer value does not keep its own class alive and
     * defeat the outer cache's weak keys.
     */
    private WeakReference<Class<?>> clazz;

    InnerCacheLoader(Class<?> clazz) {
      this.clazz = new WeakReference<Class<?>>(clazz);
    }

    @Override
    public InvocationBridge load(MethodKey key) throws Exception {
      Method m = loadMethod(key);

      // A public method of a non-public class still takes the reflection path.
      if ((m.getDeclaringClass().getModifiers() & Modifier.PUBLIC) != 0
          &&
          (m.getModifiers() & Modifier.PUBLIC) != 0) {
         // make dynamic providers for methods that are public
         return (InvocationBridge) DynamicClassUtil.createDynamicInvoker(m);
      }
      else {
        m.setAccessible(true);
        return new InvocationBridge.ReflectionInvocationBridge(m);
      }

    }

    private Method loadMethod(MethodKey key) throws Exception {

      Class<?> type = this.clazz.get();

      if (type == null) {
        // Reached when the class was collected while its inner cache was still referenced; this
        // unchecked exception is not caught by the ExecutionException handlers.
        throw new IllegalStateException("Class is not reachable anymore");
      }

      if (key instanceof MethodSpecification) {

        MethodSpecification method = (MethodSpecification) key;
        if (method.declared) {
          return type.getDeclaredMethod(method.name, method.types);
        }
        else {
          return type.getMethod(method.name, method.types);
        }
      }
      else {
        PropertySpecification property = (PropertySpecification)key;
        // The descriptor is asked for an is-prefixed reader and the JavaBeans lookup falls back to
        // the get-prefixed one, so "secure" resolves isSecure and "method" resolves getMethod.
        return new PropertyDescriptor(
            property.name,
            type,
            "is" + UntypedReference.capitalize(property.name),
            null
        ).getReadMethod();
      }
    }
  }
}
