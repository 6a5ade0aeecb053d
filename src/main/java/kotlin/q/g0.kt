package kotlin.q

import java.util.Collections

open class g0 {
    companion object {
        @JvmStatic
        fun <T> a(element: T): Set<T> = Collections.singleton(element)
    }
}
