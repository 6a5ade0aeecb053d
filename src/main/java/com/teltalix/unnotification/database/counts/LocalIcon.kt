/*
 * Stores a notification icon as plain fields (type, tint, bitmap, resource id and package, raw
 * bytes or URI) so it can be turned back into an IconCompat later. The secondary constructor
 * copies from an IconCompat and fills only the fields its type uses. iconCompat rebuilds an
 * IconCompat from those same fields and caches the result. equals and hashCode compare the stored
 * fields, with the byte array compared by content.
 */
package com.teltalix.unnotification.database.counts

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.graphics.drawable.IconCompat
import java.util.Arrays

/**
 * type holds an IconCompat TYPE_ constant and decides which of the other fields carry meaning; the
 * rest keep their defaults.
 */
class LocalIcon(
    var type: Int = IconCompat.TYPE_UNKNOWN,
    var tint: Int = Notification.COLOR_DEFAULT,
    var bitmap: Bitmap? = null,
    var resId: Int = 0,
    var resPackage: String? = null,
    var data: ByteArray? = null,
    var uri: Uri? = null,
    private var _iconCompat: IconCompat? = null
) {

    constructor(icon: IconCompat, context: Context? = null) : this() {
        type = icon.getType()
        // A missing tint list is stored as COLOR_DEFAULT.
        tint = icon.mTintList?.defaultColor ?: Notification.COLOR_DEFAULT
        // Types not listed here, such as TYPE_UNKNOWN, keep only type and tint.
        when (type) {
            IconCompat.TYPE_RESOURCE -> {
                resId = icon.getResId()
                resPackage = icon.getResPackage()
            }

            // An icon converted from a platform Icon gives no bitmap, so it is drawn to get one.
            IconCompat.TYPE_BITMAP, IconCompat.TYPE_ADAPTIVE_BITMAP -> bitmap = icon.getBitmap()
                ?: context?.let { (icon.loadDrawable(it) as? BitmapDrawable)?.bitmap }
            IconCompat.TYPE_URI -> uri = icon.getUri()
            IconCompat.TYPE_DATA -> data = icon.mData
        }
    }

    // Built lazily from the stored fields and cached on first access
    val iconCompat: IconCompat?
        get() {
            // A null result is also stored below, but this check skips null, so a failed build is
            // tried again on the next read.
            _iconCompat?.let { return it }
            return when (type) {
                IconCompat.TYPE_RESOURCE -> {
                    val pkg = resPackage
                    if (pkg != null && resId != 0) {
                        // Built from package name and id without a Resources object; a missing
                        // package or an id of 0 gives null.
                        IconCompat.createWithResource(null, pkg, resId)
                    } else null
                }

                IconCompat.TYPE_BITMAP -> bitmap?.let { IconCompat.createWithBitmap(it) }
                IconCompat.TYPE_ADAPTIVE_BITMAP -> bitmap?.let { IconCompat.createWithAdaptiveBitmap(it) }

                IconCompat.TYPE_DATA ->
                    data?.let { IconCompat.createWithData(it, 0, it.size) }

                IconCompat.TYPE_URI -> uri?.let { IconCompat.createWithContentUri(it) }
                else -> null
            }.also { _iconCompat = it }
        }

    //TODO is this the proper way to do this?
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalIcon) return false

        // _iconCompat is left out, so icons with the same fields are equal whether or not either
        // has built its IconCompat.
        return type == other.type
                && tint == other.tint
                && bitmap == other.bitmap
                && resId == other.resId
                && resPackage == other.resPackage
                && data contentEquals other.data
                && uri == other.uri
    }

    //TODO is this the proper way to do this?
    override fun hashCode(): Int {
        // Folds the same fields equals compares, multiplying by 31 at each step; data uses
        // contentHashCode so arrays with equal contents hash alike.
        var hashCode = type.hashCode()
        hashCode = 31 * hashCode + tint.hashCode()
        hashCode = 31 * hashCode + (bitmap?.hashCode() ?: 0)
        hashCode = 31 * hashCode + resId.hashCode()
        hashCode = 31 * hashCode + (resPackage?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (data?.contentHashCode() ?: 0)
        hashCode = 31 * hashCode + (uri?.hashCode() ?: 0)
        return hashCode
    }

    /**
     * Unlike equals, this includes the cached IconCompat, and it prints data byte by byte through
     * Arrays.toString.
     */
    override fun toString(): String {
        return "LocalIcon(type=$type, tint=$tint, bitmap=$bitmap, resId=$resId, resPackage=$resPackage, " +
                "data=${Arrays.toString(data)}, uri=$uri, iconCompat=$_iconCompat)"
    }
}
