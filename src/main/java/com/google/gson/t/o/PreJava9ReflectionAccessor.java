package com.google.gson.t.o;

import java.lang.reflect.AccessibleObject;

/**
 * Before Java 9, setAccessible is enough to reach private members.
 */
final class PreJava9ReflectionAccessor extends ReflectionAccessor {
    @Override
    public void makeAccessible(AccessibleObject accessibleObject) {
        accessibleObject.setAccessible(true);
    }
}
