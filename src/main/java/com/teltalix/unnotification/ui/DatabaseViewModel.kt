/*
 * Picks, on first use, the database a view model reads from, then caches it for later calls. With
 * no backup file it uses the default database. Otherwise it reuses the manager's current instance
 * when that instance already holds the same backup file, or deletes it and restores a new one from
 * the file.
 */
package com.teltalix.unnotification.ui

import androidx.lifecycle.ViewModel
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.DatabaseImpl
import com.teltalix.unnotification.database.DatabaseManager
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.util.logD
import kotlinx.coroutines.coroutineScope

/**
 * A null backupFile selects DefaultDatabase instead of a backup database.
 */
abstract class DatabaseViewModel(protected val backupFile: BackupFile?) : ViewModel() {
    /**
     * Null until the first getDatabase call, then kept for the life of this view model.
     */
    private var database: DatabaseImpl? = null

    protected suspend fun getDatabase(): DatabaseImpl = coroutineScope {
        if (database == null) {
            database = if (backupFile != null) {
                logD("Using backup database")
                // Since backupFile is non-null here, this comparison holds only when an instance
                // exists, so this branch never yields null.
                if (DatabaseManager.instance?.backupFile == backupFile) {
                    DatabaseManager.instance
                } else {
                    // Ensure we will use a new backup database instance
                    DatabaseManager.delete(Application.app)
                    DatabaseManager.restore(
                        context = Application.app,
                        backupFile = backupFile,
                        makeInstance = true,
                    )
                }
            } else {
                logD("Using standard database")
                DefaultDatabase
            }
        }

        database!!
    }
}
