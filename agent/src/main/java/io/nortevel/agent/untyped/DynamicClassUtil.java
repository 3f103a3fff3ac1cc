package io.nortevel.agent.untyped;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.net.bytebuddy.ByteBuddy;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.Implementation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.MethodCall;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.logging.LoggerFactory;

import java.io.nortevel.agent.untyped.boot.InvocationBridge;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Generates classes at runtime that call one given method directly, so that later calls skip
 * reflection.
 */
public class DynamicClassUtil {
  /**
   * Creates a bridge class for the given method reference.
   *
   * The bridge class delegates calls to this method via "Function" interface,
   * without having to use reflection again.
   *
   * Uses bytecode manipulation to achieve this.
   *
   * @param method Method to reference.
   *               MUST be getter-like: it must have no arguments
   *               Return type can be anything.
   * @return Function object that "reads" property by applying
   * method on provided object
   */
  public static <F, T> Function<F, T> createDynamicFetcher(Method method) {
    if (method.getParameterTypes().length != 0) {
      // getters take no arguments at all
      throw new IllegalArgumentException("Expected the method to take no parameters");
    }

    Implementation impl;
    boolean isStatic = Modifier.isStatic(method.getModifiers());

    if (isStatic) {
      // invoke the method without a specified target object
      impl = MethodCall.WithoutSpecifiedTarget.invoke(method);
    }
    else {
      // if the method is not static, first parameter is the target
      impl = MethodCall
        .invoke(method)
        .onArgument(0)
        .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC);
    }

    // The generated apply takes the target as its only parameter. For a static method that
    // parameter is not passed on.
    DynamicType.Unloaded<Object> typeForCallingGetter = new ByteBuddy()
        .subclass(Object.class)
        .implement(Function.class)
        .defineMethod(
          "apply",
          method.getReturnType(), // type of returned value
          Modifier.PUBLIC)
        .withParameters(Object.class) // first parameter
        .intercept(impl)
        .make();

    // Defined through the declaring class's loader, so the generated class can refer to the
    // method's class.
    ClassLoader declaringClassCl = method.getDeclaringClass().getClassLoader();
    if (declaringClassCl == null) {
      // for the bootstrap classloader, use a loader that can see the Function interface
      declaringClassCl = Function.class.getClassLoader();
    }
    Class<?> loadingClass = typeForCallingGetter
        .load(declaringClassCl)
        .getLoaded();

    try {
      return (Function)loadingClass.newInstance();
    } catch (Exception e) {
      LoggerFactory.get(DynamicClassUtil.class)
          .warn(e, "Could not create a fetcher for %s", method);

      // Unchecked exceptions are rethrown unchanged. Checked ones are wrapped, because neither
      // method declares any.
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new UndeclaredThrowableException(e);
    }
  }



  /**
   * The bridge's apply(target, args) calls method on target, taking the first n elements of args
   * as its arguments, where n is the method's parameter count. Dynamic typing casts the target and
   * each element at run time, so a mismatched type fails with ClassCastException on each call.
   */
  static <A, B> InvocationBridge<A, B> createDynamicInvoker(Method method) {

    // A static method is called without a target, so the target argument is ignored.
    MethodCall call = Modifier.isStatic(method.getModifiers())
        ? MethodCall.invoke(method)
        : MethodCall.invoke(method).onArgument(0);
    Implementation impl = call
        .withArgumentArrayElements(1, method.getGenericParameterTypes().length)
        .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC);

    DynamicType.Unloaded<Object> typeForCallingGetter = new ByteBuddy()
        .subclass(Object.class)
        .implement(InvocationBridge.class)
        .defineMethod("apply", Object.class, Modifier.PUBLIC)
        .withParameters(Object.class, Object[].class) // first parameter
        .intercept(impl)
        .make();

    ClassLoader declaringClassCl = method.getDeclaringClass().getClassLoader();
    // The generated class implements InvocationBridge, so it must be defined where that interface
    // is visible.
    if (declaringClassCl == null) {
      // for the bootstrap classloader
      declaringClassCl = InvocationBridge.class.getClassLoader();
    }

    Class<?> loadingClass = typeForCallingGetter
        .load(declaringClassCl)
        .getLoaded();

    try {
      return (InvocationBridge)loadingClass.newInstance();
    } catch (Exception e) {
      LoggerFactory.get(InvocationBridge.class)
          .warn(e, "Could not create a fetcher for %s", method);

      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new UndeclaredThrowableException(e);
    }
  }

}
