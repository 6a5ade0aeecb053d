/*
 * Runs a database backup as a foreground job: the IntentService worker thread shows a progress
 * notification, launches the backup on the main dispatcher and blocks until it ends. Success or
 * failure replaces the progress notification under the same id, failures are also published to
 * BackupHelper.backupErrorEvents, and the foreground state is dropped while the final notification
 * stays.
 */
package com.teltalix.unnotification.service

import android.app.IntentService
import android.content.Intent
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.util.logD
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class BackupService() : IntentService("BackupService"), CoroutineScope {
    /**
     * A Job of its own, so the cancel in onDestroy stops every coroutine launched from this
     * service and nothing else.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + Job()

    override fun onDestroy() {
        super.onDestroy()

        coroutineContext.cancel()
    }

    override fun onHandleIntent(intent: Intent?) {
        logD("Starting backup service")

        val notification = NotificationHelper.buildBackupNotification(this, R.string.backing_up, null, true)
        // Using summaryId here and in both result posts lets each result notification replace this
        // progress one.
        startForeground(NotificationHelper.summaryId, notification)

        // The coroutine runs on Dispatchers.Main while onHandleIntent itself runs on the worker
        // thread, so the notification and error-event updates below happen on the main thread.
        val backup = launch {
            try {
                BackupHelper.backupDatabase(this@BackupService).let { backupFile ->
                    val notif = NotificationHelper.buildBackupNotification(this@BackupService,
                            R.string.backup_complete, "${backupFile.formattedDate} \u2022 ${backupFile.formattedSize}",
                            false)
                    NotificationHelper.postNotificationWithTag(this@BackupService, notif, NotificationHelper.summaryId)
                }
            } catch (t: Throwable) {
                // Any Throwable, including a coroutine cancellation, ends up here and is reported
                // as a failed backup.
                logE("Error backing up database", t)

                // Show a notification alerting the user the backup failed
                val notif = NotificationHelper.buildBackupNotification(this@BackupService,
                        R.string.failed_to_backup, getString(R.string.try_again_later), false)
                NotificationHelper.postNotificationWithTag(this@BackupService, notif, NotificationHelper.summaryId)

                // Post the throwable to subscribed observers
                BackupHelper.backupErrorEvents.value = t
            } finally {
                // Passing false leaves the result notification visible after the service leaves
                // the foreground, on both success and failure.
                stopForeground(false)
            }
        }
        // IntentService stops itself once this returns, so its worker thread waits for the backup.
        runBlocking { backup.join() }
    }
}
