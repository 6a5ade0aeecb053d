package kotlin.q

/**
 * The states of an AbstractIterator.
 */
enum class State {
    Ready,
    NotReady,
    Done,
    Failed
}
