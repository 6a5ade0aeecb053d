/*
 * Room database holding the LocalNotification table at schema version 4, with column types mapped
 * through Converters and reached through notificationDao.
 */
package com.teltalix.unnotification.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.teltalix.unnotification.database.counts.LocalNotification

@Database(
    entities = [
        LocalNotification::class
    ],
    version = 4
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao
}
