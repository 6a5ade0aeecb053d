package kotlin.q

open class SetsKt : SetsKt__SetsKt() {
    companion object {
        /** Returns the empty read-only set. */
        @JvmStatic
        fun <T> emptySet(): Set<T> = EmptySet
    }
}
