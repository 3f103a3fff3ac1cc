package io.nortevel.ecosystem.untyped;

/** Contract implemented by reference to an untyped object. */
public interface UntypedReferenceInterface {

    /**
     * Check if the reference represents an object of given class (or one of it
     * subclasses).
     */
    boolean isA(String className);

    /**
     * Unwrap the reference to access the underlying untyped object.
     *
     * This is dangerous and should be used with great care.
     */
    Object unwrap();

    /**
     * Read the value of property using reflection. The property can be in fact
     * a bean property or a declared field.
     */
    Object getProperty(String property);

    /**
     * Check if a given property exists and optionally read its value using
     * reflection. The property can be in fact a bean property or a declared
     * field.
     *
     * getter Use a getter method. If false, read the declared field instead.
     */
    boolean hasProperty(String property, boolean getter);

    /**
     * Read the value of property using reflection and cast it to given type.
     * The property can be in fact a bean property or a declared field.
     */
    <T> T getProperty(String property, Class<T> clazz);

    /**
     * Invoke a method by reflection and return its result if any. A null result
     * means that the method did not return anything or returned null.
     */
    <T> T invokeMethod(String method, Class<?>[] types, Object... args);

    /**
     * Like {@link #invokeMethod(String, Class[], Object...)} but the method is
     * declared private and will be made accessible prior its call.
     */
    <T> T invokeMethodPrivate(String method, Class<?>[] types, Object... args);

    /**
     * Read the value a private field by reflection.
     */
    <T> T getPrivateField(String field, Class<T> clazz);

    /**
     * Cast the reference to make sure this is actually an instance of a given
     * class (or one of its subclasses).
     */
    UntypedReferenceInterface cast(String className);

}
