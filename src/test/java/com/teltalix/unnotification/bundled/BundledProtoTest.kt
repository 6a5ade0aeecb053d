/*
 * Builds protobuf wire bytes by hand with CodedOutputStream and checks how TextMessage and
 * NotificationRecord parse them, write them back, merge them and reject them. enc runs a block of
 * writes against a stream over a byte buffer and returns the bytes. text and record are built on
 * enc: record writes field numbers 1 to 12 in order, then each action as an embedded TextMessage
 * under field 13. Where the record has no getters, the tests compare its re-serialized bytes with
 * the hand-built ones.
 */
package com.teltalix.unnotification.bundled

import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import proto.NotificationRecord
import proto.TextMessage

class BundledProtoTest {

    private fun enc(block: CodedOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        // CodedOutputStream buffers its writes, so flush must run before the buffer is read, or
        // the returned array can be short.
        CodedOutputStream.newInstance(out).apply { block(); flush() }
        return out.toByteArray()
    }

    private fun text(s: String) = enc { writeString(1, s) }

    private fun record(title: String, vararg actions: String) = enc {
        writeString(1, title)
        writeString(2, "sub")
        writeInt64(3, 1_600_000_000_000L)
        writeString(4, "tag")
        writeInt64(5, 1_600_000_000_500L)
        writeInt64(6, 1_600_000_900_000L)
        writeString(7, "com.example")
        writeString(8, "chan")
        writeString(9, "msg")
        writeString(10, "ding")
        writeString(11, "http://icon")
        writeInt32(12, -2)
        // Each action is a complete TextMessage encoding, written as its own field 13 entry in the
        // order given.
        for (a in actions) writeBytes(13, ByteString.copyFrom(text(a)))
    }

    @Test
    fun parsesTextMessageAndSkipsUnknownFields() {
        val bytes = text("Reply")
        // Field 7 is appended, which TextMessage does not declare; the re-serialized bytes match
        // the original, so the extra field is not kept, and the message equals one parsed without
        // it.
        val parsed = TextMessage.parser().parseFrom(bytes + enc { writeInt32(7, 9) })
        assertArrayEquals(bytes, parsed.toByteArray())
        assertEquals(TextMessage.parser().parseFrom(bytes), parsed)
        // Empty input parses to a message that serializes to zero bytes.
        assertEquals(0, TextMessage.parser().parseFrom(ByteArray(0)).serializedSize)
    }

    @Test
    fun parsesNotificationRecordWithAllFieldsAndActionsInOrder() {
        val bytes = record("Title", "Reply", "Mark read")
        // Fields 20 and 21 are not declared by the record and come after all the known fields.
        val r = NotificationRecord.parseFrom(bytes + enc { writeString(20, "unknown"); writeInt64(21, 5) })
        assertEquals("Title", r.title)
        assertEquals("sub", r.subtitle)
        assertEquals(1_600_000_000_000L, r.postTime)
        assertEquals("tag", r.tag)
        assertEquals(1_600_000_000_500L, r.updateTime)
        assertEquals(1_600_000_900_000L, r.expireTime)
        // The rest (package, channel, category, sound, icon, priority, actions) has no getter:
        // writing it back gives the known fields in wire order, the unknown ones dropped.
        assertArrayEquals(bytes, r.toByteArray())
    }

    @Test
    fun mergeKeepsSetFieldsAndCombinesActions() {
        val a = NotificationRecord.parseFrom(record("A", "one"))
        val b = NotificationRecord.parseFrom(enc { writeString(1, "B"); writeBytes(13, ByteString.copyFrom(text("two"))) })
        // b sets only a title and one action, so after the merge the title is B, a's other fields
        // stay, and b's action follows a's, matching a record built with title B and actions one
        // then two.
        val merged = a.toBuilder().mergeFrom(b).build()
        assertEquals("B", merged.title)
        assertEquals("sub", merged.subtitle) // empty in b: kept
        assertEquals(1_600_000_000_000L, merged.postTime) // 0 in b: kept
        assertArrayEquals(record("B", "one", "two"), merged.toByteArray())
    }

    @Test
    fun malformedBytesThrowWithPartlyReadRecord() {
        // A complete title field is followed by bytes the parser cannot finish; the exception's
        // unfinishedMessage still holds the title read before the failure.
        val truncated = enc { writeString(1, "T") } + byteArrayOf(18, 5, 'a'.code.toByte())
        val e = assertThrows(InvalidProtocolBufferException::class.java) { NotificationRecord.parseFrom(truncated) }
        assertEquals("T", (e.unfinishedMessage as NotificationRecord).title)
        // Both parsers reject these same bytes with InvalidProtocolBufferException.
        val badUtf8 = byteArrayOf(10, 2, 0xC3.toByte(), 0x28)
        assertThrows(InvalidProtocolBufferException::class.java) { NotificationRecord.parseFrom(badUtf8) }
        assertThrows(InvalidProtocolBufferException::class.java) { TextMessage.parser().parseFrom(badUtf8) }
        // A valid title is followed by an end-group tag with no group open, and this fails the
        // parse instead of ending it early.
        val endGroup = enc { writeString(1, "T"); writeTag(2, WireFormat.WIRETYPE_END_GROUP) }
        assertThrows(InvalidProtocolBufferException::class.java) { NotificationRecord.parseFrom(endGroup) }
        // Malformed bytes inside an action make the whole record fail, so actions are parsed
        // together with the record rather than kept as raw bytes.
        val badAction = enc { writeBytes(13, ByteString.copyFrom(byteArrayOf(10, 9, 1))) }
        assertThrows(InvalidProtocolBufferException::class.java) { NotificationRecord.parseFrom(badAction) }
    }
}
