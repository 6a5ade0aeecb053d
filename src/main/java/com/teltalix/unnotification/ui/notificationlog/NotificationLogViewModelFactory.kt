/*
 * Hands out view models that share the backup file given to the factory.
 */
package com.teltalix.unnotification.ui.notificationlog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.teltalix.unnotification.backup.BackupFile

class NotificationLogViewModelFactory(private val backupFile: BackupFile?) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass and always builds a NotificationLogViewModel with the stored backup
        // file.
        return NotificationLogViewModel(backupFile) as T
    }
}
