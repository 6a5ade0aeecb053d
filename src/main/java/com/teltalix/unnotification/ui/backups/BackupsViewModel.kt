package com.teltalix.unnotification.ui.backups

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BackupsViewModel(app: Application) : AndroidViewModel(app) {
	val backups = MutableLiveData<List<BackupFile>>()
	val loading = MutableLiveData<Boolean>().apply { value = false }
	val error = MutableLiveData<Throwable>()

	/**
	 * A list of backups pending deletion, for if the user cancels the deletion
	 */
	var pendingBackups: List<BackupFile> = emptyList()
		private set

	// Data related to long running processes
	val progress = MutableLiveData<Int>()
	val importResult = MutableLiveData<Result<Int>>()
	val exportResult = MutableLiveData<Result<List<Uri>>>()

	//======================== Backup Management ========================//

	fun loadBackups() {
		backups.value = ArrayList()
		viewModelScope.launch {
			loading.value = true
			try {
				val files = BackupHelper.getBackupFiles(getApplication())
				backups.value = files
			} catch (e: Throwable) {
				logE("Error getting backup files", e)
				error.value = e
			} finally {
				loading.value = false
			}
		}
	}

	fun importBackupToDatabase(backup: BackupFile) {
		// Runs outside viewModelScope, in its own scope
		MainScope().launch {
			try {
				var total = 0
				// progress uses postValue so the callback can report from any thread.
				BackupHelper.applyBackup(backup) { i, _ ->
					progress.postValue(i)
					// total ends as the last index the callback reported, or 0 if it never ran.
					total = i
				}
				importResult.value = Result.success(total)
			} catch (e: Throwable) {
				logE(
					"Error applying backup to database"
				)
				importResult.value = Result.failure(e)
			}
		}
	}

	fun removeFromBackups(backupFiles: List<BackupFile>) {
		// Work on a copy so the list already held by the LiveData is never changed in place.
		val backups = this.backups.value?.toMutableList() ?: mutableListOf()
		backups.removeAll(backupFiles)
		// This replaces the earlier pending list rather than adding to it, so only the latest
		// removal can be undone.
		this.pendingBackups = backupFiles
		this.backups.value = backups
	}

	fun restorePendingBackups() {
		val backups = this.backups.value?.toMutableList() ?: mutableListOf()
		backups.addAll(this.pendingBackups)
		// The restored files are appended at the end, so sorting puts the list back in order.
		backups.sort()
		this.pendingBackups = emptyList()
		this.backups.value = backups
	}

	fun deletePendingBackupFiles(backupFiles: List<BackupFile>) {
		// Runs outside viewModelScope, in its own scope
		MainScope().launch {
			for (backup in backupFiles) {
				// Each file is tried on its own, so one failure is logged and the rest are still
				// deleted.
				try {
					BackupHelper.deleteBackupFile(backup)
				} catch (e: Throwable) {
					logE("Error deleting backup file", e)
				}
			}
		}
	}

	/**
	 * Prepare a list of backup files for exporting.
	 *
	 * A [FileProvider] URI will then be retrieved for each prepared file and sent to [exportResult].
	 */
	fun prepareBackupsForExporting(backups: List<BackupFile>) {
		// Runs outside viewModelScope, in its own scope
		MainScope().launch {
			try {
				val files = BackupHelper.zipBackupFilesForSharing(getApplication(), backups)
				val uris = files.map {
					// The authority must match the FileProvider declared in the manifest. Any
					// exception thrown here is reported through exportResult.
					FileProvider.getUriForFile(
						getApplication(),
						"com.teltalix.unnotification.fileprovider",
						it
					)
				}
				exportResult.value = Result.success(uris)
			} catch (e: Throwable) {
				logE("Error preparing backup for exporting", e)
				exportResult.value = Result.failure(e)
			}
		}
	}
}
