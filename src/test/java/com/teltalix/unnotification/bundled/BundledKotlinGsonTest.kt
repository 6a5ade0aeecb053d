/*
 * Checks library behaviour reached through the kotlin.q package and through Gson's TypeToken and
 * ReflectionAccessor, calling each one directly and asserting its results. The tests are
 * independent and share no mutable state. They cover map lookups with and without a default,
 * iterator state changes, the empty-set singleton, single-element and optimised collections, token
 * equality and raw types, and opening a private field. The Secret class exists only so the
 * reflection test has a field that stays closed until it is made accessible.
 */
package com.teltalix.unnotification.bundled

import com.google.gson.internal.reflect.ReflectionAccessor
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.q.AbstractIterator
import kotlin.q.CollectionsKt__CollectionsJVMKt
import kotlin.q.EmptySet
import kotlin.q.MapWithDefault
import kotlin.q.MapsKt__MapWithDefaultKt
import kotlin.q.MapsKt__MapsJVMKt
import kotlin.q.SetsKt
import kotlin.q.SetsKt__SetsJVMKt
import kotlin.q.SetsKt__SetsKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The private field holds 42, which the reflection test can read only after the field is made
 * accessible.
 */
private class Secret {
    private val code = 42
}

class BundledKotlinGsonTest {

    @Test
    fun mapLookupReturnsValueNullOrDefaultAndThrowsOnMissingKey() {
        // The map holds a key mapped to null, so the test can tell a null value apart from a
        // missing key, which throws instead.
        val map = mapOf("a" to 1, "n" to null)
        with(MapsKt__MapWithDefaultKt) {
            assertEquals(1, map.getOrImplicitDefault("a"))
            assertNull(map.getOrImplicitDefault("n"))
            val e = assertThrows(NoSuchElementException::class.java) { map.getOrImplicitDefault("x") }
            assertEquals("Key x is missing in the map.", e.message)
            // A member function takes precedence over an extension in scope, so calls on this
            // object reach its own override, which gives -1 for a missing key rather than
            // throwing.
            val withDefault = object : MapWithDefault<String, Int>, Map<String, Int> by mapOf("a" to 1) {
                override fun getOrImplicitDefault(key: String) = get(key) ?: -1
            }
            assertEquals(-1, withDefault.getOrImplicitDefault("x"))
        }
    }

    /**
     * Iterator driven by a list: each computeNext reads the next slot, calls done past the end,
     * throws on -1, sets a non-null value, and does nothing for null; calls counts how often
     * computeNext ran.
     */
    private class Counting(private val values: List<Int?>) : AbstractIterator<Int>() {
        var calls = 0
        override fun computeNext() {
            // Post-increment: i is the index for this call, and calls ends one higher, so after n
            // calls it equals n.
            val i = calls++
            when {
                i >= values.size -> done()
                values[i] == -1 -> throw IllegalStateException()
                values[i] != null -> setNext(values[i]!!)
            }
        }
    }

    @Test
    fun iteratorStatesNotReadyReadyDoneAndFailed() {
        val it = Counting(listOf(1, 2))
        assertTrue(it.hasNext())
        assertTrue(it.hasNext()) // Ready: the value is kept, computeNext is not called again
        // Two hasNext calls but only one computeNext, so calls is 1.
        assertEquals(1, it.calls)
        assertEquals(listOf(1, 2), listOf(it.next(), it.next()))
        assertFalse(it.hasNext())
        assertFalse(it.hasNext()) // Done stays done
        // Two values plus one call that ran past the end and called done; the second false hasNext
        // made no fourth call.
        assertEquals(3, it.calls)
        assertThrows(NoSuchElementException::class.java) { it.next() }

        val crashing = Counting(listOf(-1))
        // The first hasNext passes computeNext's exception through; the state set before that call
        // is kept, so the next hasNext rejects it with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { crashing.hasNext() }
        assertThrows(IllegalArgumentException::class.java) { crashing.hasNext() }

        val silent = Counting(listOf(null)) // computeNext sets neither a value nor done: Failed
        // Neither setNext nor done was called, so hasNext is false and next throws
        // IllegalArgumentException rather than NoSuchElementException.
        assertFalse(silent.hasNext())
        assertThrows(IllegalArgumentException::class.java) { silent.next() }
    }

    @Test
    fun emptySingletonAndOptimizedSets() {
        // Both entry points return the one EmptySet object, so identity checks hold.
        assertSame(EmptySet, SetsKt.emptySet<Int>())
        assertSame(EmptySet, SetsKt__SetsKt.emptySet<Int>())
        // Equality holds in both directions with an empty HashSet, hashCode is 0 (the sum over no
        // elements), and an empty list still does not equal it, because a list is not a set.
        assertEquals(EmptySet, HashSet<Int>())
        assertEquals(HashSet<Int>(), EmptySet)
        assertEquals(0, EmptySet.hashCode())
        assertFalse(EmptySet.equals(emptyList<Int>()))
        // Writing the object out and reading it back gives the same instance, not a copy.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(EmptySet) }.toByteArray()
        assertSame(EmptySet, ObjectInputStream(ByteArrayInputStream(bytes)).readObject())

        // A single-element set equals an ordinary set but rejects add with
        // UnsupportedOperationException.
        val one = SetsKt__SetsJVMKt.setOf(5)
        assertEquals(setOf(5), one)
        assertThrows(UnsupportedOperationException::class.java) { (one as MutableSet<Int>).add(6) }
        with(SetsKt__SetsKt) {
            // optimizeReadOnlySet gives EmptySet for an empty set, a new equal set for one
            // element, and the receiver itself for two or more elements.
            assertSame(EmptySet, HashSet<Int>().optimizeReadOnlySet())
            val single = hashSetOf(7)
            assertEquals(setOf(7), single.optimizeReadOnlySet())
            assertNotSame(single, single.optimizeReadOnlySet())
            val many = hashSetOf(1, 2)
            assertSame(many, many.optimizeReadOnlySet())
        }
    }

    @Test
    fun singletonMapAndListAndArrayOfAny() {
        // The singleton map and list equal ordinary ones, and any write through a mutable cast is
        // rejected.
        val map = MapsKt__MapsJVMKt.mapOf("k" to 1)
        assertEquals(mapOf("k" to 1), map)
        assertThrows(UnsupportedOperationException::class.java) { (map as MutableMap<String, Int>)["j"] = 2 }
        val list = CollectionsKt__CollectionsJVMKt.listOf("e")
        assertEquals(listOf("e"), list)
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<String>).add("f") }
        with(CollectionsKt__CollectionsJVMKt) {
            val anys = arrayOf<Any?>("a", 1)
            // With true, an Array<Any?> is returned as is; with false it is copied.
            assertSame(anys, anys.copyToArrayOfAny(true))
            assertNotSame(anys, anys.copyToArrayOfAny(false))
            val strings = arrayOf("a", "b")
            // A String array is copied even with true, and the result's class is Array<Any?>,
            // holding the same elements in order.
            val copy = strings.copyToArrayOfAny(true)
            assertEquals(Array<Any?>::class.java, copy.javaClass)
            assertEquals(listOf("a", "b"), copy.toList())
        }
    }

    @Test
    fun typeTokensCompareByTypeAndGiveRawType() {
        // Each anonymous subclass captures its generic type, so two separate subclasses for the
        // same type are equal and hash alike, while a different element type is not equal.
        val strings = object : TypeToken<MutableList<String>>() {}
        val same = object : TypeToken<MutableList<String>>() {}
        assertEquals(strings, same)
        assertEquals(strings.hashCode(), same.hashCode())
        assertNotEquals(strings, object : TypeToken<MutableList<Int>>() {})
        // rawType drops the type argument and gives java.util.List, while toString keeps the
        // argument.
        assertEquals(java.util.List::class.java, strings.rawType)
        assertEquals("java.util.List<java.lang.String>", strings.toString())
        // The Class overload and the Type overload give equal tokens, and a plain class is its own
        // raw type.
        assertEquals(TypeToken.get(String::class.java), TypeToken.get(String::class.java as java.lang.reflect.Type))
        assertEquals(String::class.java, TypeToken.get(String::class.java).rawType)
    }

    @Test
    fun reflectionAccessorOpensPrivateField() {
        val field = Secret::class.java.getDeclaredField("code")
        val secret = Secret()
        // Before makeAccessible, reading the private field throws IllegalAccessException;
        // afterwards the same Field object reads 42.
        assertThrows(IllegalAccessException::class.java) { field.get(secret) }
        ReflectionAccessor.getInstance().makeAccessible(field)
        assertEquals(42, field.get(secret))
    }
}
