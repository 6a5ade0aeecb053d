package kotlin.q

/**
 * The states of a b_2 iterator.
 */
enum class j0 {
    Ready,
    NotReady,
    Done,
    Failed
}
