/*
 * Builds an AppListViewModel with the given BackupFile; modelClass is not checked, so this factory
 * only fits requests for AppListViewModel.
 */
package com.teltalix.unnotification.ui.notificationlog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.teltalix.unnotification.backup.BackupFile

class AppListViewModelFactory(private val backupFile: BackupFile?) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AppListViewModel(backupFile) as T
    }
}
