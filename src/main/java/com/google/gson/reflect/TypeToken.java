/*
 * Captures a generic Java type at runtime, either from the type argument of an anonymous subclass
 * or from a Type passed in. Each constructor canonicalizes the type and caches its raw class and
 * hash code. Equality compares the canonical types, so a token built either way for the same type
 * is equal to the other.
 */
package com.google.gson.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final int hashCode;
    final Type type;
    final Class<? super T> rawType;

    protected TypeToken() {
        // Reads the type argument from the subclass declaration, so this only works through a
        // subclass such as new TypeToken<List<String>>(){}.
        this.type = getSuperclassTypeParameter(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }

    static Type getSuperclassTypeParameter(Class<?> superclass) {
        Type genericSuperclass = superclass.getGenericSuperclass();
        // A plain Class superclass means the subclass gave no type argument; without this check
        // the cast below would throw ClassCastException.
        if (genericSuperclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        return $Gson$Types.canonicalize(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return this.rawType;
    }

    public final boolean equals(Object other) {
        return other instanceof TypeToken
                && $Gson$Types.equals(this.type, ((TypeToken<?>) other).type);
    }

    /**
     * Computed once at construction from the canonical type, so it stays consistent with equals.
     */
    public final int hashCode() {
        return this.hashCode;
    }

    public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }

    public static TypeToken<?> get(Type type) {
        return new TypeToken<Object>(type);
    }

    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken<T>(type);
    }

    TypeToken(Type type) {
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }

    public final Type getType() {
        return this.type;
    }
}
