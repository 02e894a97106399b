/* Stand-in for the UXCam SDK: reads a (private) field of an object, searching its superclasses. */
package com.uxcam.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
    public static Object getFieldValue(String fieldName, Object target) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
