// Stand-in for the monitoring runtime's reflection helper: reads a field, looking through superclasses.
package com.safedk.android.utils;

import java.lang.reflect.Field;

public class g {
    public static Object a(Object obj, String fieldName) {
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + obj.getClass());
    }
}
