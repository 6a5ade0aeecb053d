package com.teltalix.unnotification.ui.search

import android.app.Notification
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.paging.toLiveData
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.DatabaseViewModel
import java.util.Calendar

/**
 * The search screen's filters and its latest results. A null backupFile searches the app's own
 * log, any other that backup.
 */
class SearchOptions(backupFile: BackupFile?) : DatabaseViewModel(backupFile) {

    enum class DateFilter {
        NONE, TODAY, PAST_WEEK, CUSTOM;

        /**
         * Only CUSTOM keeps what is written here (the date range dialog's result), today until
         * then, so the dialog it preselects stays in the calendar's range. TODAY starts at
         * midnight, PAST_WEEK seven days back from now, and all but CUSTOM run on without end.
         */
        var startMillis: Long = startOfToday()
            get() = when (this) {
                NONE -> 0
                TODAY -> startOfToday()
                PAST_WEEK -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }.timeInMillis
                CUSTOM -> field
            }
        var endMillis: Long = System.currentTimeMillis()
            get() = if (this == CUSTOM) field else Long.MAX_VALUE
    }

    enum class SortOrder {
        NEWEST, OLDEST, APP_NAME_ABC, APP_NAME_XYZ
    }

    var dateFilter = DateFilter.NONE
    var sortOrder = SortOrder.NEWEST

    /**
     * What the last search returned, so the screen can stop observing it before the next one.
     */
    var results: LiveData<PagedList<LocalNotification>>? = null
        private set

    /**
     * In the order of the category chips on the search screen.
     */
    private val categories = listOf(
        Notification.CATEGORY_ALARM,
        Notification.CATEGORY_CALL,
        Notification.CATEGORY_EMAIL,
        Notification.CATEGORY_ERROR,
        Notification.CATEGORY_EVENT,
        Notification.CATEGORY_MESSAGE,
        Notification.CATEGORY_NAVIGATION,
        Notification.CATEGORY_PROGRESS,
        Notification.CATEGORY_PROMO,
        Notification.CATEGORY_RECOMMENDATION,
        Notification.CATEGORY_REMINDER,
        Notification.CATEGORY_SERVICE,
        Notification.CATEGORY_SOCIAL,
        Notification.CATEGORY_STATUS,
        Notification.CATEGORY_SYSTEM
    ).map { CategoryItem(it, false) }

    fun setCategoryChecked(index: Int, checked: Boolean) {
        categories[index].checked = checked
    }

    /**
     * The text becomes an FTS4 match of every word it holds, each as a prefix, so each keystroke
     * narrows the list; a text without words gives "", which the queries take as no text filter.
     * No checked category means every category. The DAO's sort: queryNewer* newest first,
     * queryOlder* oldest first, queryLatest* app name A-Z, *InTimeRange app name Z-A. Rows are
     * paged 20 at a time.
     */
    suspend fun search(text: String?): LiveData<PagedList<LocalNotification>> {
        val match = text.orEmpty().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { "\"$it*\"" }
        val checked = categories.filter { it.checked }.map { it.category }
        val start = dateFilter.startMillis
        val end = dateFilter.endMillis
        val dao = getDatabase().dao
        val factory = if (checked.isEmpty()) {
            when (sortOrder) {
                SortOrder.NEWEST -> dao.queryNewerByPackage(match, start, end)
                SortOrder.OLDEST -> dao.queryOlderByPackage(match, beforeTime = end, afterTime = start)
                SortOrder.APP_NAME_ABC -> dao.queryLatestByPackage(match, beforeTime = end, afterTime = start)
                SortOrder.APP_NAME_XYZ -> dao.queryByPackageInTimeRange(match, start, end)
            }
        } else {
            when (sortOrder) {
                SortOrder.NEWEST -> dao.queryNewerByPackageCategories(match, checked, start, end)
                SortOrder.OLDEST -> dao.queryOlderByPackageCategories(match, checked, beforeTime = end, afterTime = start)
                SortOrder.APP_NAME_ABC -> dao.queryLatestByPackageCategories(match, checked, beforeTime = end, afterTime = start)
                SortOrder.APP_NAME_XYZ -> dao.queryByPackageCategoriesInTimeRange(match, checked, start, end)
            }
        }
        return factory.toLiveData(20).also { results = it }
    }
}

private fun startOfToday() = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis
