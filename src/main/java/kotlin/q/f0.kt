package kotlin.q

open class f0 : h0() {
    companion object {
        /** Returns the empty read-only set. */
        @JvmStatic
        fun <T> a(): Set<T> = x
    }
}
