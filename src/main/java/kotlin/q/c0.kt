package kotlin.q

import java.util.Collections

open class c0 : b0() {
    companion object {
        /** Returns a read-only map with only the specified pair. */
        @JvmStatic
        fun <K, V> a(pair: Pair<K, V>): Map<K, V> = Collections.singletonMap(pair.first, pair.second)
    }
}
