/*
 * Ignores the requested modelClass and always builds a SearchOptions from the given, possibly
 * null, BackupFile, so asking for any other ViewModel type fails with a ClassCastException at the
 * caller.
 */
package com.teltalix.unnotification.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.teltalix.unnotification.backup.BackupFile

/**
 * A Factory for creating ViewModels
 */
class ViewModelFactory(
    private val backupFile: BackupFile?
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SearchOptions(backupFile) as T
    }
}
