/*
 * Wraps a possibly null object and reads fields by reflection along a dotted path. Each step
 * returns a new wrapper, so calls chain without null checks. A missing field, or a null reached on
 * the path, gives a wrapper holding null.
 */
package io.nortevel.ecosystem.untyped;

import java.lang.reflect.Field;

/**
 * Null-safe reflective property access for untyped references.
 */
public class Reflect {
    private final static Reflect ABSENT = new Reflect(null);

    private final Object reference;

    private Reflect(Object o) {
        this.reference = o;
    }

    public static Reflect of(Object o) {
        return new Reflect(o);
    }

    public boolean isPresent() {
        return reference != null;
    }

    public boolean isAbsent() {
        return reference == null;
    }

    /**
     * Checks the class's own declared fields first, then recurses into each superclass, so private
     * and inherited fields are both found. It returns null once the chain above Object runs out.
     */
    private static Field findProperty(Class<?> clazz, String propName) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(propName)) {
                return field;
            }
        }

        clazz = clazz.getSuperclass();
        if (clazz != null) {
            return findProperty(clazz, propName);
        }

        return null;
    }

    /**
     * For "a.b", reads field a, then field b of that value. Once a value is null, the remaining
     * names are skipped and the result holds null. A name that matches no field returns the shared
     * ABSENT instance.
     */
    public Reflect property(String propName) throws IllegalAccessException {
        if (isPresent()) {
            String[] props = propName.split("[.]");
            Object ref = reference;
            for (String prop : props) {
                if (ref != null) {
                    Class<?> clazz = ref.getClass();
                    Field field = findProperty(clazz, prop);
                    if (field == null) {
                        return ABSENT;
                    }
                    field.setAccessible(true);
                    ref = field.get(ref);
                }
            }
            return Reflect.of(ref);
        } else {
            return this;
        }
    }

    public Object get() {
        return reference;
    }

    public <T> T get(Class<T> type) {
        return type.cast(reference);
    }
}
