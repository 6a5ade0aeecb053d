package kotlin.q

/**
 * A map that supplies a default value for keys it does not hold.
 */
interface MapWithDefault<K, out V> : Map<K, V> {
    /** Returns the value for [key], or the default value when the map does not hold it. */
    fun getOrImplicitDefault(key: K): V
}
