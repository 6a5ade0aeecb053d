/*
 * Reads the notifications from the dao's getAll, fills in each one's app name from the label
 * looked up by its package name, and writes back only the records that got a label. It runs as a
 * coroutine worker, so WorkManager calls doWork, and it logs how many records changed.
 */
package com.teltalix.unnotification.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.util.logD
import kotlinx.coroutines.coroutineScope

class FixDbNotificationsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result = coroutineScope {
        val notifications = DefaultDatabase.dao.getAll()

        // Replace app names that were previously blank with the proper name
        val updatedNotifications = mutableListOf<LocalNotification>()
        notifications.forEach {
            val packageName = it.packageName
            // Records with a null package name, or whose label lookup returns null, are left out
            // and stay unchanged.
            if (packageName != null) {
                val appName = NotificationHelper.getAppLabel(applicationContext, packageName)
                if (appName != null) {
                    // This overwrites the name of any record whose label resolves, whether or not
                    // its name was blank before.
                    it.appName = appName.toString()
                    updatedNotifications.add(it)
                }
            }
        }

        DefaultDatabase.dao.updateNotifications(updatedNotifications)
        logD(
            "Updated ${updatedNotifications.size} notifications that had no app name"
        )

        // Success is returned even when no record was updated.
        return@coroutineScope Result.success()
    }
}
