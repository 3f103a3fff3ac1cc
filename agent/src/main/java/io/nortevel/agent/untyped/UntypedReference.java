package io.nortevel.agent.untyped;

import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Untyped wrapper of an object containing useful methods to access fields
 * and to call public methods of the underlying object.
 *
 */
public class UntypedReference {
    protected final Object object;
    /**
     * With the one-argument constructor this is the runtime class. With the named-type constructor
     * it is that type, so methods are looked up on the public API type instead of a possibly
     * non-public implementation class.
     */
    protected final Class<?> objectClass;

    /**
     * Shared by all wrappers, so each class's methods are looked up once.
     */
    private static final MethodCache METHOD_CACHE = new MethodCache();

    public UntypedReference(Object object) {
        Preconditions.checkNotNull(object);
        this.object = object;
        this.objectClass = object.getClass();
    }

    /**
     * Methods are looked up on the given type, which the object must be an instance of.
     */
    public UntypedReference(Object object, Class<?> objectClass) {
        Preconditions.checkNotNull(object);
        Preconditions.checkNotNull(objectClass);
        if (!objectClass.isInstance(object)) {
            throw new IllegalArgumentException(
                    "Passed object has class " + object.getClass()
                            + ", which is not a subclass/implementation of "
                            + objectClass);
        }
        this.object = object;
        this.objectClass = objectClass;
    }

    public UntypedReference(Object object, String className) {
        Preconditions.checkNotNull(object);
        Preconditions.checkNotNull(className);
        // The name is resolved through the object's own loader, not the loader of this class.
        Class<?> clazz = classFromObjectCl(object, className);
        if (clazz == null) {
            throw new IllegalArgumentException(
                    "Passed object's classloader cannot load " + className);
        } else if (!clazz.isAssignableFrom(object.getClass())) {
            throw new IllegalArgumentException(
                    "Passed object has class " + object.getClass()
                            + ", which is not a subclass/implementation of "
                            + clazz);
        } else {
            this.object = object;
            this.objectClass = clazz;
        }
    }

    /**
     * Returns false for a null object or a class the object's loader cannot load.
     */
    public static boolean isInstanceOf(Object object, String className) {
        Class<?> clazz = classFromObjectCl(object, className);
        if (clazz == null) {
            return false;
        } else {
            return clazz.isAssignableFrom(object.getClass());
        }
    }

    /**
     * Reads a bean property of any object, looked up on its runtime class. A missing property
     * fails with an exception whose root cause is an IntrospectionException.
     */
    public static Object getProperty(Object object, String propertyName) {
        return new UntypedReference(object).getProperty(propertyName);
    }

    /**
     * Calls a public static method of the given class.
     */
    public static Object invokeMethodStatic(Class<?> clazz, String methodName,
                                           Class<?>[] parameterTypes, Object... arguments) {
        try {
            return METHOD_CACHE.methodFor(clazz, methodName, parameterTypes)
                    .apply(null, arguments);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Calls a public method declared by clazz (or inherited) on the target.
     */
    public static Object invokeMethod(Class<?> clazz, String methodName,
                                      Class<?>[] parameterTypes, Object target,
                                      Object... arguments) {
        try {
            return METHOD_CACHE.methodFor(clazz, methodName, parameterTypes)
                    .apply(target, arguments);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * For example "fooBar" gives "FooBar", as the bean accessor names are built.
     */
    public static String capitalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * True if the object is an instance of the named class, as the object's loader resolves it.
     */
    public boolean isA(String className) {
        return isInstanceOf(object, className);
    }

    /**
     * The same object, with methods looked up on the named class. Throws
     * IllegalArgumentException if the object is no instance of it.
     */
    public UntypedReference cast(String className) {
        return new UntypedReference(object, className);
    }

    protected static Class<?> classFromObjectCl(Object object, String className) {
        if (object == null) {
            return null;
        }
        Class<?> objectClass = object.getClass();
        ClassLoader cl = objectClass.getClassLoader();
        // Classes from the bootstrap loader report a null loader, so the system loader is used for
        // them.
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        try {
            return cl.loadClass(className);
        } catch (LinkageError e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the wrapped object.
     * @return the wrapped object.
     */
    public Object unwrap() {
        return object;
    }

    public Object getProperty(String propertyName) {
        return getProperty(propertyName, Object.class);
    }

    public <T> T getProperty(String propertyName, Class<T> clazz) {
        try {
            // The cast is unchecked. A wrong clazz surfaces as a ClassCastException at the
            // caller's use of the value.
            return (T) METHOD_CACHE.propertyReaderFor(objectClass, propertyName)
                    .apply(object);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public <T> T invokeMethod(String methodName,
                              Class<?>[] parameterTypes, Object... arguments) {
        try {
            return (T) METHOD_CACHE.methodFor(objectClass, methodName,
                    parameterTypes).apply(object, arguments);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Like invokeMethod, for a method of any access declared by the class itself.
     */
    public <T> T invokeMethodPrivate(String methodName,
                                     Class<?>[] parameterTypes, Object... arguments) {
        try {
            return (T) METHOD_CACHE.declaredMethodFor(objectClass, methodName,
                    parameterTypes).apply(object, arguments);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public <T> T getPrivateField(String fieldName) {
        try {
            // Finds only fields declared directly on objectClass, not inherited ones.
            Field field = objectClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public <T> T getPrivateField(String fieldName, Class<T> clazz) {
        return clazz.cast(getPrivateField(fieldName));
    }

    /**
     * Always throws. The generic return type lets callers write "return handleException(e)".
     * Runtime exceptions pass through. A method's own exception is unwrapped and then wrapped in
     * UndeclaredThrowableException.
     */
    protected static <T> T handleException(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof InvocationTargetException) {
            throw new UndeclaredThrowableException(e.getCause());
        } else {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Equality and hash delegate to the wrapped object, so wrappers of the same object are equal
     * whatever the wrapper subclass.
     */
    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UntypedReference)) {
            return false;
        }
        UntypedReference other = (UntypedReference) obj;
        return object.equals(other.object);
    }

    @Override
    public String toString() {
        return "U<" + object.toString() + ">";
    }
}
