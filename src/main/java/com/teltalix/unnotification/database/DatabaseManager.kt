/*
 * Opens a notification database restored from a backup and names its file after the backup's
 * last-modified time, using the same migrations as the default database. restore copies the
 * backup's app.db into the app's databases folder, opens it, and can keep it as the shared
 * instance. delete closes that instance and removes its file.
 */
package com.teltalix.unnotification.database

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.backup.BackupFile
import java.io.File
import java.io.FileOutputStream

class DatabaseManager private constructor(val backupFile: BackupFile) : DatabaseImpl(
    Room.databaseBuilder(
        Application.app,
        AppDatabase::class.java,
        backupFile.fileName()
    )
        .addMigrations(
            migration1To2,
            migration2To3,
            migration3To4
        )
        .build()
) {

    companion object {
        var instance: DatabaseManager? = null

        // Copies the backup's database into the app's databases folder and opens it
        fun restore(context: Context, backupFile: BackupFile, makeInstance: Boolean): DatabaseManager {
            val dbFolder = File(ContextCompat.getDataDir(context), "databases")
            val dest = File(dbFolder, backupFile.fileName())
            val src = File(backupFile.file, "app.db")
            src.inputStream()
                .use { input ->
                    FileOutputStream(dest)
                        .use { output -> input.copyTo(output) }
                }

            return DatabaseManager(backupFile).also {
                if (makeInstance) instance = it
            }
        }

        fun delete(context: Context) {
            instance?.let { inst ->
                inst.close()
                val dbFolder = File(ContextCompat.getDataDir(context), "databases")
                File(dbFolder, inst.backupFile.fileName()).delete()
            }
            instance = null
        }

        /**
         * Example: a backup directory last modified at 12345 ms maps to 12345.db, so restoring the
         * same unchanged backup twice reuses one file name.
         */
        private fun BackupFile.fileName() = file.lastModified().toString() + ".db"
    }
}
