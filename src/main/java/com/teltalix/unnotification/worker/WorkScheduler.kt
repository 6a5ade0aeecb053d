package com.teltalix.unnotification.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.teltalix.unnotification.util.AppPreferences
import java.util.concurrent.TimeUnit

object WorkScheduler {

    /**
     * These strings are the unique-work keys, so renaming one leaves already scheduled work
     * running under the old key.
     */
    private val autoDeleteWorkName = "auto-delete"
    private val autoDeleteNowWorkName = "auto-delete-now"
    private val autoBackupWorkName = "auto-backup"
    private val cleanupBackupsWorkName = "cleanup-backups"
    private val fixDbWorkName = "fix-db"

    /**
     * @param replaceExisting If true, the worker will run at the specified time interval,
     * even if a work request currently exists. Otherwise any existing work request will continue
     * to run at its specified interval, even if the time interval is then changed in the app
     */
    fun scheduleAutoBackup(context: Context, replaceExisting: Boolean) {
        val prefs = AppPreferences[context]
        val value = prefs.autoBackupTimeValue
        // Months count as 30 days and years as 365, so 2 weeks gives 14 days and 1 month gives 30.
        val daysInterval = when (prefs.autoBackupTimeUnit) {
            AppPreferences.TimeUnit.DAYS -> value
            AppPreferences.TimeUnit.WEEKS -> value * 7
            AppPreferences.TimeUnit.MONTHS -> value * 30
            AppPreferences.TimeUnit.YEARS -> value * 365
        }
        val request = PeriodicWorkRequestBuilder<AutoBackupWorker>(daysInterval.toLong(), TimeUnit.DAYS).build()
        // REPLACE cancels the existing periodic request so the new interval applies; KEEP leaves
        // the old interval in place.
        val policy = if (replaceExisting)
            ExistingPeriodicWorkPolicy.REPLACE
        else
            ExistingPeriodicWorkPolicy.KEEP
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(autoBackupWorkName, policy, request)
    }

    /**
     * @param runNow If true, will run the worker immediately. Otherwise will wait until
     * running the worker on its regular periodic interval
     */
    fun scheduleAutoDelete(context: Context, runNow: Boolean) {
        // The immediate run uses its own unique name so it never displaces the daily periodic
        // request; KEEP ignores repeat calls while one is still pending.
        if (runNow) {
            val oneTimeRequest = OneTimeWorkRequestBuilder<AutoDeleteWorker>().build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(autoDeleteNowWorkName, ExistingWorkPolicy.KEEP, oneTimeRequest)
        }

        // KEEP means repeated calls do not restart the daily schedule.
        val request = PeriodicWorkRequestBuilder<AutoDeleteWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(autoDeleteWorkName, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun scheduleFixDb(context: Context) {
        val request = OneTimeWorkRequestBuilder<FixDbNotificationsWorker>().build()
        // While one run is pending or running, further calls are ignored; once it finishes, a new
        // call enqueues it again.
        WorkManager.getInstance(context).enqueueUniqueWork(fixDbWorkName, ExistingWorkPolicy.KEEP, request)
    }

    fun scheduleBackupsCleanup(context: Context) {
        val request = OneTimeWorkRequestBuilder<BackupsCleanupWorker>().build()
        WorkManager.getInstance(context).enqueueUniqueWork(cleanupBackupsWorkName, ExistingWorkPolicy.KEEP, request)
    }

    fun cancelAutoBackup(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(autoBackupWorkName)
    }
}
