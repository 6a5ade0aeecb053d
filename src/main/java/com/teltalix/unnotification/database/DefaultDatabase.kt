package com.teltalix.unnotification.database

import androidx.room.Room
import com.teltalix.unnotification.Application

/**
 * Shares the same migrations as each backup database, so both stay on one schema.
 */
object DefaultDatabase : DatabaseImpl(
    Room.databaseBuilder(
        Application.instance,
        AppDatabase::class.java,
        "app.db"
    )
        .addMigrations(
            NotificationMigrations.migration1To2,
            NotificationMigrations.migration2To3,
            NotificationMigrations.migration3To4
        )
        .build()
)
