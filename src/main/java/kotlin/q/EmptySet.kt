package kotlin.q

import java.io.Serializable

/**
 * The empty read-only set. It equals any other empty set.
 */
object EmptySet : Set<Nothing>, Serializable {
    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun contains(element: Nothing): Boolean = false
    override fun containsAll(elements: Collection<Nothing>): Boolean = elements.isEmpty()
    override fun iterator(): Iterator<Nothing> = emptyList<Nothing>().iterator()
    override fun equals(other: Any?): Boolean = other is Set<*> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "[]"

    // Deserializing gives back this single instance.
    private fun readResolve(): Any = EmptySet
}
