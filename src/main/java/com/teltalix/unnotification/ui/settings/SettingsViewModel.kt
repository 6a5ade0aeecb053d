/*
 * Holds settings data that outlives configuration changes: a notification count from the database
 * and the backup directory size. Deletion and size recalculation run in viewModelScope, so they
 * are cancelled when the ViewModel is cleared. The backup size is computed once at creation, and
 * later refreshes come from explicit updateBackupDirSize calls.
 */
package com.teltalix.unnotification.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.database.DefaultDatabase
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Queried once per ViewModel, so every observer shares the same LiveData.
     */
    private val notificationCount: LiveData<Int> = DefaultDatabase.dao.getNotificationCount()
    val backupSizeData = MutableLiveData<Long>()

    init {
        if (backupSizeData.value == null) {
            updateBackupDirSize()
        }
    }

    fun deleteAllNotifications() {
        viewModelScope.launch {
            DefaultDatabase.deleteAllNotifications()
        }
    }

    fun getNotificationCount(): LiveData<Int> = notificationCount

    fun updateBackupDirSize() {
        viewModelScope.launch {
            // viewModelScope dispatches on the main thread, so assigning value directly is allowed
            // here.
            backupSizeData.value = BackupHelper.getBackupDirectorySpaceUsed(getApplication())
        }
    }

}
