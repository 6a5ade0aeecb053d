package com.google.gson.t.o;

import com.google.gson.JsonIOException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/**
 * From Java 9 on, sets AccessibleObject's override flag through sun.misc.Unsafe, falling back to
 * setAccessible when Unsafe or the flag cannot be reached.
 */
final class UnsafeReflectionAccessor extends ReflectionAccessor {
    private static Class<?> unsafeClass;
    private final Object theUnsafe = getUnsafeInstance();
    private final Field overrideField = getOverrideField();

    @Override
    public void makeAccessible(AccessibleObject accessibleObject) {
        if (!makeAccessibleWithUnsafe(accessibleObject)) {
            try {
                accessibleObject.setAccessible(true);
            } catch (SecurityException e) {
                throw new JsonIOException("Gson couldn't modify fields for " + accessibleObject
                        + "\nand sun.misc.Unsafe not found.", e);
            }
        }
    }

    boolean makeAccessibleWithUnsafe(AccessibleObject accessibleObject) {
        if (theUnsafe != null && overrideField != null) {
            try {
                long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                        .invoke(theUnsafe, overrideField);
                unsafeClass.getMethod("putBoolean", Object.class, long.class, boolean.class)
                        .invoke(theUnsafe, accessibleObject, offset, true);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private static Object getUnsafeInstance() {
        try {
            unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            return unsafeField.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static Field getOverrideField() {
        try {
            return AccessibleObject.class.getDeclaredField("override");
        } catch (Exception e) {
            return null;
        }
    }
}
