package com.teltalix.unnotification.database

import androidx.room.Room
import androidx.room.RoomDatabase
import com.teltalix.unnotification.Application

/**
 * Shares the same migrations as each backup database, so both stay on one schema.
 */
object DefaultDatabase : DatabaseImpl(
    Room.databaseBuilder(
        Application.app,
        AppDatabase::class.java,
        "app.db"
    )
        .addMigrations(
            migration1To2,
            migration2To3,
            migration3To4
        )
        // Backups copy app.db alone, so no write may wait in a -wal file.
        .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
        .build()
)
