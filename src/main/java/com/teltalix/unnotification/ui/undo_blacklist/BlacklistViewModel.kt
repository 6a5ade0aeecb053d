/*
 * Backs a screen that lists installed apps and the subset whose package names are stored in the
 * AppPreferences blacklist. updateBlacklist loads installed apps off the main thread, publishes
 * every app to entries and the blacklisted ones to blacklist, and state is derived from blacklist.
 * Import and export carry package names through a JSON file tagged with type "ignore", and a
 * successful import triggers a refresh. Removal takes two steps: removeApp hides the item locally,
 * then commitRemoval writes the change to the repository or undoRemoval restores the saved list.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import android.app.Application
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.logE
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BlacklistViewModel(app: Application) : AndroidViewModel(app) {
    val blacklist = MutableLiveData<List<BlacklistItem>>()
    /**
     * Starts as LOADING, then recomputes on every emission of blacklist: a list with one item
     * gives NORMAL, and an empty list gives EMPTY.
     */
    val state = MediatorLiveData<LoadState>().apply {
        value = LoadState.LOADING
        addSource(blacklist) {
            value = if (it.isNotEmpty()) LoadState.NORMAL else LoadState.EMPTY
        }
    }
    val exportResult = MutableLiveData<Result<Uri>>()
    val error = MutableLiveData<Throwable>()

    private val repository = AppPreferences.get(getApplication())
    private var installedApps = listOf<ApplicationInfo>()
    /**
     * Holds the list as it was before the last removeApp, and is cleared once an undo uses it.
     */
    private var removalBackup: List<BlacklistItem>? = null
    /**
     * Used as the default argument of commitRemoval.
     */
    private var removedPackageName: CharSequence? = null

    val entries = MutableLiveData<List<BlacklistItem>>()

    fun exportBlacklist() {
        viewModelScope.launch {
            try {
                val uri = withContext(Dispatchers.Default) {
                    val context = getApplication<Application>()
                    val blacklist = repository.getBlacklistedPackageNames().toList()
                    val json = JSONObject().apply {
                        put("type", "ignore")
                        put("packageNames", JSONArray(blacklist))
                    }.toString()

                    // mkdir leaves an existing directory in place, and each export overwrites the
                    // same file.
                    val cache = File(context.cacheDir, "temp")
                    cache.mkdir()

                    val file = File(cache, "unnotification_ignore.unn")
                    FileOutputStream(file).use { it.write(json.toByteArray()) }
                    // getUriForFile only succeeds if a FileProvider is registered under this
                    // authority and its paths cover the cache subdirectory.
                    FileProvider.getUriForFile(context, "com.teltalix.unnotification.fileprovider", file)
                }

                // Runs back on the main thread of viewModelScope, so setting value directly is
                // allowed here.
                exportResult.value = Result.success(uri)
            } catch (t: Throwable) {
                logE("Error exporting blacklist package names", t)
                exportResult.value = Result.failure(t)
            }
        }
    }

    fun importBlacklist(uri: Uri, replace: Boolean) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.Default) {
                    val context = getApplication<Application>()
                    // If the resolver returns null, nothing is imported, but updateBlacklist still
                    // runs.
                    context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                        FileInputStream(descriptor.fileDescriptor).use { stream ->
                            val json = String(stream.readBytes())
                            val data = JSONObject(json)
                            val type = data.optString("type")
                            // Any other type, including a missing one that optString reads as
                            // empty, throws before the repository is touched; the catch below
                            // reports it through error.
                            if (type == "ignore") {
                                val array = data.optJSONArray("packageNames") ?: JSONArray()
                                val packageNames = mutableListOf<String>()
                                for (i in 0 until array.length()) {
                                    array.optString(i)?.let { packageNames.add(it) }
                                }
                                // Replacing clears first, so importing ["a"] over ["b"] leaves
                                // ["a"]; merging leaves both.
                                if (replace) {
                                    repository.clearBlacklist()
                                }
                                repository.addAllToBlacklist(packageNames)
                            } else throw JSONException("Wrong file type: $type")
                        }
                    }
                }
                updateBlacklist()
            } catch (t: Throwable) {
                logE("Error importing blacklist package names", t)
                error.value = t
            }
        }
    }

    fun updateBlacklist() {
        viewModelScope.launch {
            try {
                // LOADING is shown only before the first result, so later refreshes keep the
                // current list on screen.
                if (blacklist.value == null) {
                    state.value = LoadState.LOADING
                }

                val list = withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    // Positions passed to blacklistApp index this filtered, label-sorted list,
                    // which has the same order as entries.
                    installedApps = context.packageManager.getInstalledApplications(0)
                        .filter { it.packageName != "com.teltalix.unnotification" }
                        .sortedWith(AppLabelComparator(context))
                    val items = installedApps.map {
                        BlacklistItem(
                            it.loadIcon(context.packageManager),
                            it.loadLabel(context.packageManager),
                            it.packageName
                        )
                    }
                    // postValue is needed because this runs on an IO thread.
                    entries.postValue(items)
                    val blacklisted = repository.getBlacklistedPackageNames()
                    // Blacklisted names of apps that are no longer installed are left out of the
                    // shown list but stay in the repository.
                    items.filter {
                        blacklisted.contains(it.packageName)
                    }.toMutableList()
                }

                blacklist.value = list
            } catch (e: Exception) {
                logE("Error getting list of installed apps", e)
                // Reassigning the same value makes blacklist emit again, so state moves out of
                // LOADING even when the refresh fails; an empty list when none was loaded yet.
                blacklist.value = blacklist.value ?: emptyList()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.coroutineContext.cancel()
    }

    fun blacklistApp(position: Int) {
        // An out-of-range position is ignored instead of throwing.
        installedApps.getOrNull(position)?.let {
            repository.addToBlacklist(it.packageName)
            updateBlacklist()
        }
    }

    // Keeps the previous list so the removal can be undone before it is committed
    fun removeApp(position: Int) {
        // The backup and the edited list are separate copies, so removing from the list leaves the
        // backup intact for undoRemoval.
        removalBackup = blacklist.value?.toMutableList()
        val list = removalBackup?.toMutableList()
        // removeAt throws if position is outside the current blacklist.
        removedPackageName = list?.removeAt(position)?.packageName
        blacklist.value = list
    }

    /**
     * By default this commits the name from the most recent removeApp, and it changes only the
     * repository, not the LiveData.
     */
    fun commitRemoval(packageName: CharSequence? = removedPackageName) {
        packageName?.let {
            repository.removeFromBlacklist(it)
        }
    }

    fun undoRemoval() {
        // A second undo does nothing, because the backup is dropped after the first one.
        if (removalBackup != null) {
            blacklist.value = removalBackup
            removalBackup = null
        }
    }

    private class AppLabelComparator(val app: Application) : Comparator<ApplicationInfo> {
        /**
         * Labels are loaded again on every comparison, and ordering is plain String order, so it
         * is case-sensitive.
         */
        override fun compare(o1: ApplicationInfo, o2: ApplicationInfo): Int {
            return compareValues(
                o1.loadLabel(app.packageManager).toString(),
                o2.loadLabel(app.packageManager).toString()
            )
        }
    }

    enum class LoadState {
        LOADING, NORMAL, EMPTY
    }
}
