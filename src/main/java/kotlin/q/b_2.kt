package kotlin.q

import java.util.NoSuchElementException

/**
 * A base class to simplify implementing iterators so that implementations only have to implement [b]
 * to implement the iterator, calling [c] when the iteration is complete.
 *
 * Note that this implementation is not synchronized.
 * If multiple threads access this iterator concurrently, this class must be synchronized externally.
 */
abstract class b_2<T : Any> : Iterator<T> {
    private var f: T? = null
    private var e_2 = j0.NotReady

    /**
     * Each call must either pass a value to a or call c.
     */
    protected abstract fun b(): Unit

    /**
     * Sets the next value in the iteration, called from implementation of [b]
     */
    protected fun a(value: T): Unit {
        f = value
        e_2 = j0.Ready
    }

    /**
     * Sets the state to done so that the iteration terminates.
     */
    protected fun c() {
        e_2 = j0.Done
    }

    override fun hasNext(): Boolean {
        // Throws IllegalArgumentException on every call after b threw.
        require(e_2 != j0.Failed)
        return when (e_2) {
            j0.Done -> false
            j0.Ready -> true
            else -> d()
        }
    }

    private fun d(): Boolean {
        e_2 = j0.Failed // if b() crashes, the next hasNext()/next() will crash too
        b()
        // If b calls neither a nor c, this returns false and the state stays Failed.
        return e_2 == j0.Ready
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Reset so the following hasNext calls b for the next value.
        e_2 = j0.NotReady
        @Suppress("UNCHECKED_CAST")
        return f as T
    }
}
