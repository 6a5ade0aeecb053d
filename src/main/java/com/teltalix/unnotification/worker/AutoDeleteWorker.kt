/*
 * Runs as a WorkManager job that trims the stored notification log in two passes, first by age and
 * then by database file size. The age limit is read from preferences as a unit and a count, and
 * rows older than the resulting cutoff are deleted. The size pass deletes batches of rows and
 * re-measures the file until it fits the preferred size or no rows are left. Any failure is logged
 * and the job asks to be retried.
 */
package com.teltalix.unnotification.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.logD
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.coroutineScope
import java.util.Date
import java.util.concurrent.TimeUnit

class AutoDeleteWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork() = coroutineScope {
        try {
            // Delete anything older than selected keep time
            val currentTime = Date().time
            val preferences = AppPreferences[applicationContext]
            val unit = preferences.autoDeleteTimeUnit
            val count = preferences.autoDeleteTimeValue
            // Months count as 30 days and years as 365, so 2 MONTHS is 60 days, or 5,184,000,000
            // ms.
            val timeAgo = when (unit) {
                AppPreferences.TimeUnit.DAYS -> TimeUnit.DAYS.toMillis(count.toLong())
                AppPreferences.TimeUnit.WEEKS -> TimeUnit.DAYS.toMillis(count * 7L)
                AppPreferences.TimeUnit.MONTHS -> TimeUnit.DAYS.toMillis(count * 30L)
                AppPreferences.TimeUnit.YEARS -> TimeUnit.DAYS.toMillis(count * 365L)
            }
            DefaultDatabase.dao.deleteOlderThan(currentTime - timeAgo)

            // Delete 10% of notifications at a time until we're under the preferred storage size
            val preferredSize = preferences.autoDeleteStorageValue
            // Only this one file is measured, and length() gives 0 if it does not exist.
            val dbFile = applicationContext.getDatabasePath("app.db")
            var currentSize = dbFile.length()
            // Integer division with decimal units, so 999,999 bytes logs as 999 KB and 2,500,000
            // bytes as 2 MB.
            if (currentSize < 1000000) {
                logD("Trimming db, starting size is ${currentSize / 1000} KB")
            } else {
                logD("Trimming db, starting size is ${currentSize / 1000000} MB")
            }
            val total = DefaultDatabase.dao.countNotifications()
            // Batch size is fixed from the count taken before trimming, so 2,345 rows gives
            // batches of 234, and fewer than ten rows give batches of one.
            val numToDelete = (total / 10).coerceAtLeast(1)
            while (currentSize > preferredSize) {
                DefaultDatabase.dao.getRecentNotifications(numToDelete).let {
                    // An empty log can't shrink any further.
                    if (it.isEmpty()) break
                    DefaultDatabase.dao.deleteNotifications(it)
                }
                // Re-reading the size after each batch is what ends the loop once the file has
                // shrunk enough.
                currentSize = dbFile.length()
            }

            if (currentSize < 1000000) {
                logD("Db is now ${currentSize / 1000} KB")
            } else {
                logD("Db is now ${currentSize / 1000000} MB")
            }

            Result.success()
        } catch (e: Throwable) {
            logE("Error clearing old notifications", e)
            // Rows deleted before the failure stay deleted.
            Result.retry()
        }
    }
}
