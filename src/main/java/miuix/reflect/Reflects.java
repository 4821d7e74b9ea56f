package miuix.reflect;

import java.lang.reflect.Field;

/**
 * Field access by reflection. Failures give null or are ignored.
 */
public class Reflects {

    /**
     * The accessible field of this name, looked up on the class and then its superclasses; null
     * when none declares it.
     */
    public static Field getDeclaredField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

    public static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (Exception e) {
            // left unchanged
        }
    }
}
