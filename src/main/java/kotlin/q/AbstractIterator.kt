package kotlin.q

import java.util.NoSuchElementException

/**
 * A base class to simplify implementing iterators so that implementations only have to implement [computeNext]
 * to implement the iterator, calling [done] when the iteration is complete.
 *
 * Note that this implementation is not synchronized.
 * If multiple threads access this iterator concurrently, this class must be synchronized externally.
 */
abstract class AbstractIterator<T : Any> : Iterator<T> {
    private var nextValue: T? = null
    private var state = State.NotReady

    /**
     * Each call must either pass a value to setNext or call done.
     */
    protected abstract fun computeNext(): Unit

    /**
     * Sets the next value in the iteration, called from implementation of [computeNext]
     */
    protected fun setNext(value: T): Unit {
        nextValue = value
        state = State.Ready
    }

    /**
     * Sets the state to done so that the iteration terminates.
     */
    protected fun done() {
        state = State.Done
    }

    override fun hasNext(): Boolean {
        // Throws IllegalArgumentException on every call after computeNext threw.
        require(state != State.Failed)
        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryToComputeNext()
        }
    }

    private fun tryToComputeNext(): Boolean {
        state = State.Failed // if computeNext() crashes, the next hasNext()/next() will crash too
        computeNext()
        // If computeNext calls neither setNext nor done, this returns false and the state stays Failed.
        return state == State.Ready
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Reset so the following hasNext calls computeNext for the next value.
        state = State.NotReady
        @Suppress("UNCHECKED_CAST")
        return nextValue as T
    }
}
