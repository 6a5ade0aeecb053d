package kotlin.q

open class h0 : g0() {
    companion object {
        @JvmStatic
        fun <T> a(): Set<T> = x

        /** Returns the empty set, a singleton set or the set itself, depending on its size. */
        @JvmStatic
        fun <T> Set<T>.a(): Set<T> = when (size) {
            0 -> f0.a()
            // Sets with two or more elements are returned uncopied, so later changes to them show
            // through.
            1 -> g0.a(iterator().next())
            else -> this
        }
    }
}
