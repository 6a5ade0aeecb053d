package com.teltalix.unnotification.ui

import androidx.lifecycle.ViewModel
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.DatabaseImpl
import com.teltalix.unnotification.database.DatabaseManager
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.util.logDebug
import kotlinx.coroutines.coroutineScope

/**
 * A null backupConfig selects DefaultDatabase instead of a backup database.
 */
abstract class DatabaseViewModel(protected val backupConfig: BackupFile?) : ViewModel() {
    /**
     * Resolved once per view model on the first getDatabase call, then returned as is on later
     * calls.
     */
    private var database: DatabaseImpl? = null

    protected suspend fun getDatabase(): DatabaseImpl = coroutineScope {
        if (database == null) {
            val db: DatabaseImpl? = if (backupConfig != null) {
                logDebug(this, "Using backup database")
                // Reuse the shared instance only when it already points at this same backup file;
                // otherwise another backup's data would be read.
                if (DatabaseManager.getDbInstance()?.backupFile == backupConfig) {
                    DatabaseManager.getDbInstance()
                } else {
                    // Ensure we will use a new backup database instance
                    DatabaseManager.resetInstance(Application.getInstance())
                    DatabaseManager.getInstance(
                        context = Application.getInstance(),
                        backupConfig = backupConfig,
                        forceNewInstance = true,
                    )
                }
            } else {
                logDebug(this, "Using standard database")
                DefaultDatabase
            }

            database = db
        }

        database!!
    }
}
