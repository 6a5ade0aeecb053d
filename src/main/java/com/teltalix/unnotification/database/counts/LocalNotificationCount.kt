/*
 * Carries one package's notification count, its app name and a timestamp as a Parcelable, so the
 * values can travel inside Intents or Bundles; both names may be null.
 */
package com.teltalix.unnotification.database.counts

import android.os.Parcel
import android.os.Parcelable

data class LocalNotificationCount(
    val packageName: String? = null,
    val appName: String? = null,
    val count: Int = 0,
    val timestamp: Long = 0
) : Parcelable {

    /**
     * Fields are written in declaration order and createFromParcel reads them back in that same
     * order, so changing the order on one side only would swap or corrupt values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(appName)
        parcel.writeInt(count)
        parcel.writeLong(timestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android finds a Parcelable's factory through a static field with that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<LocalNotificationCount> {
        override fun createFromParcel(parcel: Parcel): LocalNotificationCount {
            return LocalNotificationCount(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<LocalNotificationCount?> {
            return arrayOfNulls(size)
        }
    }


}
