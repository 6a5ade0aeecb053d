/*
 * Runs as a WorkManager job that writes a database backup through BackupHelper and reports success
 * once backupDatabase returns.
 */
package com.teltalix.unnotification.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teltalix.unnotification.backup.BackupHelper
import kotlinx.coroutines.coroutineScope

class AutoBackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork() = coroutineScope {
        BackupHelper.backupDatabase(applicationContext)
        Result.success()
    }
}
