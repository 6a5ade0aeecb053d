/*
 * Static helpers that build a one-element list and turn any array into an Array<Any?>.
 */
package kotlin.q

import java.util.Arrays
import java.util.Collections

open class CollectionsKt__CollectionsJVMKt {
    companion object {
        @JvmStatic
        fun <T> listOf(element: T): List<T> = Collections.singletonList(element)

        /**
         * A vararg array whose runtime class is already Array<Any?> is returned uncopied; any
         * other array is copied into a new Array<Any?> of the same size.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> Array<out T>.copyToArrayOfAny(isVararg: Boolean): Array<Any?> =
                if (isVararg && this.javaClass == Array<Any?>::class.java) this as Array<Any?>
                else Arrays.copyOf(this, this.size, Array<Any?>::class.java)
    }
}
