package kotlin.q

import java.util.NoSuchElementException

open class b0 {
    companion object {
        /**
         * Returns the value for [key], or the map's default value if it has one.
         * Throws if the key is missing and the map has no default.
         */
        @JvmStatic
        fun <K, V> Map<K, V>.a(key: K): V {
            // A z map supplies its own default through b.
            if (this is z<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return (this as z<K, V>).b(key)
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
