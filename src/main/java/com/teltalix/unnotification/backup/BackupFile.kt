/*
 * Pairs a backup directory with its metadata, sorts backups newest first, and formats their size
 * and date for display. It parcels the file and then the metadata, and the creator reads them back
 * in that order.
 */
package com.teltalix.unnotification.backup

import android.os.Parcel
import android.os.Parcelable
import com.teltalix.unnotification.util.formatBytes
import com.teltalix.unnotification.util.getMediumDateTimeFormat
import java.io.File
import java.util.Date

data class BackupFile(val file: File, val metadata: BackupMetadata) : Comparable<BackupFile>, Parcelable {

    override fun compareTo(other: BackupFile): Int {
        return when {
            // The order is reversed so that newer backups come first: for timestamps 200 and 100,
            // the backup at 200 compares as -1.
            other.metadata.timestamp < this.metadata.timestamp -> -1
            other.metadata.timestamp == this.metadata.timestamp -> 0
            else -> 1
        }
    }

    /**
     * Measures only app.db inside the backup directory, not the whole folder.
     */
    val formattedSize: String
        get() = File(file, "app.db").length().formatBytes()

    val formattedDate: String
        get() {
            val date = Date()
            date.time = metadata.timestamp
            return getMediumDateTimeFormat().format(date)
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The metadata's fields follow the file in the parcel, so createFromParcel must read the
        // file first.
        parcel.writeSerializable(file)
        metadata.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BackupFile> {
            override fun createFromParcel(parcel: Parcel) =
                    BackupFile(parcel.readSerializable() as File,
                            BackupMetadata.CREATOR.createFromParcel(parcel))

            override fun newArray(size: Int) =
                    arrayOfNulls<BackupFile>(size)
        }
    }

}
