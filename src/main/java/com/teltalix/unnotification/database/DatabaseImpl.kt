/*
 * Wraps an AppDatabase in suspend operations that run the notification DAO calls on
 * Dispatchers.Default, catching and logging any Throwable so that callers never receive a database
 * error. Reads fall back to null or an empty list when they fail, and failed writes are skipped.
 * Most operations also log how many milliseconds they took. Subclasses pass in the opened
 * database, and close() shuts it.
 */
package com.teltalix.unnotification.database

import android.content.Context
import android.service.notification.StatusBarNotification
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.util.logD
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

abstract class DatabaseImpl(protected val db: AppDatabase) {

    val dao = db.notificationDao()
    private val dispatcher = Dispatchers.Default

    fun close() {
        db.close()
    }

    /**
     * Looks up the stored row matching the notification's package name and id; null means there is
     * no such row or the query failed.
     */
    suspend fun getLastKnownNotification(sbn: StatusBarNotification): LocalNotification? {
        return withContext(dispatcher) {
            val start = System.currentTimeMillis()
            var result: LocalNotification? = null
            try {
                result = db.notificationDao().findByPackageAndId(sbn.packageName, sbn.id)
            } catch (e: Throwable) {
                logE("Error loading last known notification for ${sbn.packageName}", e)
            }
            logD("Loading last known notification took ${System.currentTimeMillis() - start}ms")
            return@withContext result
        }
    }

    suspend fun getNotifications(): List<LocalNotification> {
        return withContext(dispatcher) {
            val start = System.currentTimeMillis()
            // The result starts empty, so a failed query returns an empty list instead of
            // throwing.
            var result =
                emptyList<LocalNotification>()
            try {
                result = db.notificationDao().getAllNotifications()
            } catch (e: Throwable) {
                logE("Error loading notifications from db", e)
            }
            logD("Loading ${result.size} notifications took ${System.currentTimeMillis() - start}ms")
            return@withContext result
        }
    }

    suspend fun saveNotification(context: Context, sbn: StatusBarNotification) {
        withContext(dispatcher) {
            val start = System.currentTimeMillis()
            try {
                // Builds a fresh LocalNotification from the status bar notification and inserts
                // it.
                db.notificationDao().insertNotification(LocalNotification(context, sbn))
            } catch (e: Throwable) {
                logE("Error saving notification to db", e)
            }
            logD("Saving notification took ${System.currentTimeMillis() - start}ms")
        }
    }

    // A notification stored within the last five minutes is replaced; older ones are saved as a new entry
    suspend fun updateNotification(context: Context, notification: LocalNotification, sbn: StatusBarNotification) {
        withContext(dispatcher) {
            val start = System.currentTimeMillis()
            try {
                val cal = Calendar.getInstance().apply {
                    timeInMillis = notification.timestamp
                }
                // Example: a row stamped two minutes ago is later than now minus five minutes, so
                // it is overwritten under its old id; a row stamped ten minutes ago goes to the
                // insert branch.
                val calToCompare = Calendar.getInstance().apply {
                    add(Calendar.MINUTE, -5)
                }
                if (cal > calToCompare) {
                    db.notificationDao().updateNotification(LocalNotification(context, sbn).also {
                        // Copying the old id makes the DAO update target the existing row rather
                        // than a new one.
                        it.id = notification.id
                    })
                } else {
                    // saveNotification catches and logs its own failures, so the outer catch only
                    // sees errors from the comparison or the update.
                    saveNotification(context, sbn)
                }
            } catch (e: Throwable) {
                logE("Error updating notification", e)
            }
            logD("Updating notification took ${System.currentTimeMillis() - start}ms")
        }
    }

    suspend fun deleteAllNotifications() {
        withContext(dispatcher) {
            try {
                // Unlike the other operations, this one logs no timing.
                dao.deleteAllNotifications()
            } catch (e: Throwable) {
                logE("Error deleting all notifications", e)
            }
        }
    }
}
