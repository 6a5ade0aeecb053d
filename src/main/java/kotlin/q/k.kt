package kotlin.q

import java.util.Arrays
import java.util.Collections

open class k {
    companion object {
        @JvmStatic
        fun <T> a(element: T): List<T> = Collections.singletonList(element)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> Array<out T>.a(isVararg: Boolean): Array<Any?> =
                if (isVararg && this.javaClass == Array<Any?>::class.java) this as Array<Any?>
                else Arrays.copyOf(this, this.size, Array<Any?>::class.java)
    }
}
