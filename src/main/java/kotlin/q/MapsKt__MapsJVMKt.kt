package kotlin.q

import java.util.Collections

open class MapsKt__MapsJVMKt : MapsKt__MapWithDefaultKt() {
    companion object {
        /** Returns a read-only map with only the specified pair. */
        @JvmStatic
        fun <K, V> mapOf(pair: Pair<K, V>): Map<K, V> = Collections.singletonMap(pair.first, pair.second)
    }
}
