/*
 * Describes a backup by its format version, package name, creation time and notification count.
 * The defaults describe a new backup stamped with the time it is built. It is parcelled field by
 * field so that BackupFile can embed it.
 */
package com.teltalix.unnotification.backup

import android.os.Parcel
import android.os.Parcelable

data class BackupMetadata(val version: Int = 2, val packageName: String = "com.teltalix.unnotification",
                     val timestamp: Long = System.currentTimeMillis(), val notificationCount: Int = 0) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // createFromParcel reads these four fields back in exactly this order, so changing one
        // side alone shifts every later field.
        parcel.writeInt(version)
        parcel.writeString(packageName)
        parcel.writeLong(timestamp)
        parcel.writeInt(notificationCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BackupMetadata> {
            override fun createFromParcel(parcel: Parcel) =
                    BackupMetadata(
                            parcel.readInt(),
                            parcel.readString() as String,
                            parcel.readLong(),
                            parcel.readInt()
                    )

            override fun newArray(size: Int) =
                    arrayOfNulls<BackupMetadata>(size)
        }
    }

}
