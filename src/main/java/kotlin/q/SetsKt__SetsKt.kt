package kotlin.q

open class SetsKt__SetsKt : SetsKt__SetsJVMKt() {
    companion object {
        @JvmStatic
        fun <T> emptySet(): Set<T> = EmptySet

        /** Returns the empty set, a singleton set or the set itself, depending on its size. */
        @JvmStatic
        fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (size) {
            0 -> SetsKt.emptySet()
            // Sets with two or more elements are returned uncopied, so later changes to them show
            // through.
            1 -> SetsKt__SetsJVMKt.setOf(iterator().next())
            else -> this
        }
    }
}
