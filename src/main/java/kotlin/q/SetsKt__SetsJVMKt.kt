/*
 * Holds one static helper that wraps a single element in an immutable singleton set.
 */
package kotlin.q

import java.util.Collections

open class SetsKt__SetsJVMKt {
    companion object {
        @JvmStatic
        fun <T> setOf(element: T): Set<T> = Collections.singleton(element)
    }
}
