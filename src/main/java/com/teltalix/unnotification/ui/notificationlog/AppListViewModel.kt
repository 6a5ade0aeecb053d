/*
 * Holds the per-app list state: apps() exposes the paged previews from the database, and deletion
 * and undo run as coroutines in viewModelScope, so they stop when the ViewModel is cleared. A
 * deletion posts the removed rows to notifications, so the screen can offer undo by passing them
 * back to undoNotificationDeletion. Failures are logged and posted to errors.
 */
package com.teltalix.unnotification.ui.notificationlog

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import androidx.paging.toLiveData
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import com.teltalix.unnotification.ui.ClearingLiveData
import com.teltalix.unnotification.ui.DatabaseViewModel
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.launch

class AppListViewModel(backupFile: BackupFile?) : DatabaseViewModel(backupFile) {
    val notifications = ClearingLiveData<List<LocalNotification>>()
    val errors = ClearingLiveData<Throwable>()

    /**
     * Paged per-app previews, 20 rows per page. This is a suspend function because getDatabase()
     * is only called from coroutines.
     */
    suspend fun apps(): LiveData<PagedList<LocalNotificationCount>> {
        return getDatabase()
            .dao
            .getPreviews()
            .toLiveData(pageSize = 20)
    }

    fun undoNotificationDeletion(deletedNotifications: List<LocalNotification>) {
        viewModelScope.launch {
            try {
                getDatabase().dao.replaceAll(deletedNotifications)
            } catch (t: Throwable) {
                logE("Error undo-ing notification deletion", t)
            }
        }
    }

    fun deleteAppNotifications(packageName: String?) {
        // A null package name launches nothing.
        packageName?.let {
            viewModelScope.launch {
                try {
                    val dao = getDatabase().dao
                    // Rows are read before they are deleted, so the exact list can later be
                    // restored through replaceAll.
                    val allNotifications = dao.getAllForPackage(packageName)
                    dao.deleteNotifications(allNotifications)
                    // This is only reached after the delete succeeds, so observers see exactly the
                    // rows that were removed.
                    notifications.postValue(allNotifications)
                } catch (t: Throwable) {
                    logE("Error deleting notification", t)
                    errors.postValue(t)
                }
            }
        }
    }
}
