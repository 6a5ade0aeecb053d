package kotlin.q

import java.util.NoSuchElementException

open class MapsKt__MapWithDefaultKt {
    companion object {
        /**
         * Returns the value for [key], or the map's default value if it has one.
         * Throws if the key is missing and the map has no default.
         */
        @JvmStatic
        fun <K, V> Map<K, V>.getOrImplicitDefault(key: K): V {
            // A MapWithDefault supplies its own default through getOrImplicitDefault.
            if (this is MapWithDefault<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return (this as MapWithDefault<K, V>).getOrImplicitDefault(key)
            }
            val value = this[key]
            // A key mapped to null returns null; only a missing key throws.
            if (value == null && !containsKey(key))
                throw NoSuchElementException("Key $key is missing in the map.")
            @Suppress("UNCHECKED_CAST")
            return value as V
        }
    }
}
