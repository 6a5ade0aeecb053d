/*
 * Room type converters that turn string arrays, message lists, URIs, bitmaps and the notification
 * style enum into JSON, text, bytes or ordinals for storage, and back again on reading. Null
 * inputs pass straight through, except a null style, which is stored as NORMAL.
 */
package com.teltalix.unnotification.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teltalix.unnotification.database.counts.LocalMessage
import com.teltalix.unnotification.database.counts.LocalNotification
import java.io.ByteArrayOutputStream

class Converters {

    /**
     * Subclassing TypeToken keeps the generic Array<String> type at runtime, so Gson can rebuild a
     * typed array.
     */
    class StringArrayTypeToken : TypeToken<Array<String>>()

    @TypeConverter
    fun fromStringArray(strings: Array<String>?): String? {
        return strings?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun toStringArray(json: String?): Array<String>? {
        return json?.let {
            val type = StringArrayTypeToken().type
            Gson().fromJson<Array<String>>(it, type)
        }
    }

    @TypeConverter
    fun toUri(uri: String?): Uri? = uri?.let { Uri.parse(it) }

    @TypeConverter
    fun bitmapToBytes(bitmap: Bitmap?): ByteArray? {
        return bitmap?.let {
            ByteArrayOutputStream().use { stream ->
                it.compress(Bitmap.CompressFormat.WEBP, 100, stream)
                // The lossless WEBP bytes are taken before the source bitmap is recycled, so
                // callers must not use that bitmap afterwards.
                stream.toByteArray().apply { it.recycle() }
            }
        }
    }

    @TypeConverter
    fun bytesToBitmap(bytes: ByteArray?): Bitmap? {
        return bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    @TypeConverter
    fun uriToString(uri: Uri?) = uri?.toString()

    @TypeConverter
    fun styleToInt(style: LocalNotification.Style?) =
        style?.ordinal ?: LocalNotification.Style.NORMAL.ordinal

    @TypeConverter
    fun intToStyle(ordinal: Int) = LocalNotification.Style.values()[ordinal]

    @TypeConverter
    fun toJson(list: List<LocalMessage>) = Gson().toJson(list)

    class ListTypeToken : TypeToken<List<LocalMessage>>()

    @TypeConverter
    fun fromJsonList(json: String?): List<LocalMessage>? {
        return json?.let {
            val type = ListTypeToken().type
            Gson().fromJson<List<LocalMessage>>(it, type)
        }
    }
}
