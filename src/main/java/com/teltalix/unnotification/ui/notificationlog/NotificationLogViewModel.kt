/*
 * Backs the notification log screen: it pages notifications from the database by package query,
 * deletes single notifications and puts them back on undo. Every operation runs in viewModelScope,
 * so it is cancelled with the view model. A successful delete posts the removed notification to
 * deletedNotifications, and that is the object an undo reinserts. A failed delete posts to errors.
 */
package com.teltalix.unnotification.ui.notificationlog

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import androidx.paging.toLiveData
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.ui.ClearingLiveData
import com.teltalix.unnotification.ui.DatabaseViewModel
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.launch

class NotificationLogViewModel(backupFile: BackupFile?) : DatabaseViewModel(backupFile) {
    val deletedNotifications = ClearingLiveData<LocalNotification>()
    val errors = ClearingLiveData<Throwable>()

    /**
     * Reinserts the notification through replaceAll. A failure here is only logged and never
     * reaches errors.
     */
    fun undoNotificationDeletion(notification: LocalNotification) {
        viewModelScope.launch {
            try {
                getDatabase().dao.replaceAll(listOf(notification))
            } catch (e: Throwable) {
                logE("Error undo-ing notification deletion", e)
            }
        }
    }

    /**
     * The query result is exposed as pages of 20 rows, loaded as the list scrolls.
     */
    suspend fun notifications(query: String): LiveData<PagedList<LocalNotification>> {
        return getDatabase().dao.queryByPackage(query).toLiveData(20)
    }

    fun deleteNotification(notification: LocalNotification) {
        viewModelScope.launch {
            try {
                getDatabase().dao.deleteNotifications(listOf(notification))
                // Posted only after the delete call returns, so observers only see notifications
                // that were actually removed.
                deletedNotifications.postValue(notification)
            } catch (e: Throwable) {
                logE("Error deleting notification", e)
                errors.postValue(e)
            }
        }
    }
}
