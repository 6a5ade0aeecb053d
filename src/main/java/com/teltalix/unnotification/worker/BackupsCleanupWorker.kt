/*
 * Deletes every backup file that BackupHelper lists with a metadata version below 2, then reports
 * success. Backups at version 2 or higher are left in place.
 */
package com.teltalix.unnotification.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teltalix.unnotification.backup.BackupHelper
import kotlinx.coroutines.coroutineScope

class BackupsCleanupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork() = coroutineScope {
        BackupHelper.getBackupFiles(applicationContext)
            .asSequence()
            .filter { it.metadata.version < 2 }
            .forEach { BackupHelper.deleteBackupFile(it) }

        Result.success()
    }
}
