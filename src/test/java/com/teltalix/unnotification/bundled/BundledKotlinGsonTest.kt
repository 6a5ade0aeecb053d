package com.teltalix.unnotification.bundled

import com.google.gson.t.o.ReflectionAccessor
import com.google.gson.u.TypeToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.q.b0
import kotlin.q.b_2
import kotlin.q.c0
import kotlin.q.f0
import kotlin.q.g0
import kotlin.q.h0
import kotlin.q.k
import kotlin.q.x
import kotlin.q.z
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

private class Secret {
    private val code = 42
}

class BundledKotlinGsonTest {

    @Test
    fun mapLookupReturnsValueNullOrDefaultAndThrowsOnMissingKey() {
        val map = mapOf("a" to 1, "n" to null)
        with(b0) {
            assertEquals(1, map.a("a"))
            assertNull(map.a("n"))
            val e = assertThrows(NoSuchElementException::class.java) { map.a("x") }
            assertEquals("Key x is missing in the map.", e.message)
            val withDefault = object : z<String, Int>, Map<String, Int> by mapOf("a" to 1) {
                override fun b(key: String) = get(key) ?: -1
            }
            assertEquals(-1, withDefault.a("x"))
        }
    }

    private class Counting(private val values: List<Int?>) : b_2<Int>() {
        var calls = 0
        override fun b() {
            val i = calls++
            when {
                i >= values.size -> c()
                values[i] == -1 -> throw IllegalStateException()
                values[i] != null -> a(values[i]!!)
            }
        }
    }

    @Test
    fun iteratorStatesNotReadyReadyDoneAndFailed() {
        val it = Counting(listOf(1, 2))
        assertTrue(it.hasNext())
        assertTrue(it.hasNext()) // Ready: the value is kept, b is not called again
        assertEquals(1, it.calls)
        assertEquals(listOf(1, 2), listOf(it.next(), it.next()))
        assertFalse(it.hasNext())
        assertFalse(it.hasNext()) // Done stays done
        assertEquals(3, it.calls)
        assertThrows(NoSuchElementException::class.java) { it.next() }

        val crashing = Counting(listOf(-1))
        assertThrows(IllegalStateException::class.java) { crashing.hasNext() }
        assertThrows(IllegalArgumentException::class.java) { crashing.hasNext() }

        val silent = Counting(listOf(null)) // b sets neither a value nor done: Failed
        assertFalse(silent.hasNext())
        assertThrows(IllegalArgumentException::class.java) { silent.next() }
    }

    @Test
    fun emptySingletonAndOptimizedSets() {
        assertSame(x, f0.a<Int>())
        assertSame(x, h0.a<Int>())
        assertEquals(x, HashSet<Int>())
        assertEquals(HashSet<Int>(), x)
        assertEquals(0, x.hashCode())
        assertFalse(x.equals(emptyList<Int>()))
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(x) }.toByteArray()
        assertSame(x, ObjectInputStream(ByteArrayInputStream(bytes)).readObject())

        val one = g0.a(5)
        assertEquals(setOf(5), one)
        assertThrows(UnsupportedOperationException::class.java) { (one as MutableSet<Int>).add(6) }
        with(h0) {
            assertSame(x, HashSet<Int>().a())
            val single = hashSetOf(7)
            assertEquals(setOf(7), single.a())
            assertNotSame(single, single.a())
            val many = hashSetOf(1, 2)
            assertSame(many, many.a())
        }
    }

    @Test
    fun singletonMapAndListAndArrayOfAny() {
        val map = c0.a("k" to 1)
        assertEquals(mapOf("k" to 1), map)
        assertThrows(UnsupportedOperationException::class.java) { (map as MutableMap<String, Int>)["j"] = 2 }
        val list = k.a("e")
        assertEquals(listOf("e"), list)
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<String>).add("f") }
        with(k) {
            val anys = arrayOf<Any?>("a", 1)
            assertSame(anys, anys.a(true))
            assertNotSame(anys, anys.a(false))
            val strings = arrayOf("a", "b")
            val copy = strings.a(true)
            assertEquals(Array<Any?>::class.java, copy.javaClass)
            assertEquals(listOf("a", "b"), copy.toList())
        }
    }

    @Test
    fun typeTokensCompareByTypeAndGiveRawType() {
        val strings = object : TypeToken<MutableList<String>>() {}
        val same = object : TypeToken<MutableList<String>>() {}
        assertEquals(strings, same)
        assertEquals(strings.hashCode(), same.hashCode())
        assertNotEquals(strings, object : TypeToken<MutableList<Int>>() {})
        assertEquals(java.util.List::class.java, strings.rawType)
        assertEquals("java.util.List<java.lang.String>", strings.toString())
        assertEquals(TypeToken.get(String::class.java), TypeToken.get(String::class.java as java.lang.reflect.Type))
        assertEquals(String::class.java, TypeToken.get(String::class.java).rawType)
    }

    @Test
    fun reflectionAccessorOpensPrivateField() {
        val field = Secret::class.java.getDeclaredField("code")
        val secret = Secret()
        assertThrows(IllegalAccessException::class.java) { field.get(secret) }
        ReflectionAccessor.getInstance().makeAccessible(field)
        assertEquals(42, field.get(secret))
    }
}
