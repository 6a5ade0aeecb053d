/*
 * Declares the storage operations for captured notifications. Suspend reads and writes handle
 * whole LocalNotification lists, while the query methods return paging factories for browsing by
 * package, category and time window. Counts come two ways: countNotifications answers once and
 * getNotificationCount can be observed. The two default methods, deleteAllNotifications and
 * deleteOlderThan, are built only from other members: each reads a list first and then hands it to
 * deleteNotifications. Methods returning DataSource.Factory load pages on demand, while the
 * suspend methods return complete lists at once.
 */
package com.teltalix.unnotification.database

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.database.counts.LocalNotificationCount

interface NotificationDao {

    suspend fun getAll(): List<LocalNotification>

    suspend fun getAllNotifications(): List<LocalNotification>

    suspend fun getAllForPackage(packageName: String): List<LocalNotification>

    /**
     * Returns a paging factory of LocalNotificationCount items keyed by Int position, so a preview
     * list loads page by page rather than as one list.
     */
    fun getPreviews(): DataSource.Factory<Int, LocalNotificationCount>

    suspend fun getRecentNotifications(count: Int): List<LocalNotification>

    suspend fun countNotifications(): Int

    suspend fun getOlderThan(timestamp: Long): List<LocalNotification>

    /**
     * Field-by-field insert that returns the stored LocalNotification; it takes no icon or picture
     * values, so the icon and picture columns defined in the migrations get nothing from this
     * call.
     */
    suspend fun insertNotification(notificationId: Int,
                                   packageName: String,
                                   appName: String,
                                   category: String?,
                                   color: Int,
                                   contentInfo: String?,
                                   subText: String?,
                                   contentText: String?,
                                   contentTitle: String?,
                                   number: Int,
                                   ticker: String?,
                                   timestamp: Long,
                                   style: Int,
                                   bigContentTitle: String?,
                                   summaryText: String?,
                                   bigText: String?,
                                   inboxLines: String?,
                                   conversationTitle: String?,
                                   messages: String?): LocalNotification

    suspend fun insertNotification(notification: LocalNotification)

    suspend fun updateNotification(notification: LocalNotification)

    suspend fun updateNotifications(notifications: List<LocalNotification>)

    suspend fun replaceAll(notifications: List<LocalNotification>)

    suspend fun deleteNotification(notification: LocalNotification)

    suspend fun deleteNotifications(notifications: List<LocalNotification>)

    /**
     * Deletes by first reading every row through getAllNotifications and then passing that list to
     * deleteNotifications; a row written between the two calls is not in the list and is kept.
     */
    suspend fun deleteAllNotifications() {
        deleteNotifications(getAllNotifications())
    }

    fun queryByPackage(packageName: String): DataSource.Factory<Int, LocalNotification>

    /**
     * The Newer and InTimeRange queries take startTime then endTime, while the Latest and Older
     * queries take beforeTime then afterTime; swapping the two Long arguments still compiles, so
     * match the parameter names at each call.
     */
    fun queryNewerByPackage(packageName: String, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    /**
     * Here and in the other Categories and Packages variants, the signature admits a null list as
     * well as null entries inside it.
     */
    fun queryNewerByPackageCategories(packageName: String, categories: List<String?>?, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryNewerByPackages(packageNames: List<String?>?, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryByPackageInTimeRange(packageName: String, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryByPackageCategoriesInTimeRange(packageName: String, categories: List<String?>?, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryByPackagesInTimeRange(packageNames: List<String?>?, startTime: Long, endTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryLatestByPackage(packageName: String, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryLatestByPackageCategories(packageName: String, categories: List<String?>?, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryLatestByPackages(packageNames: List<String?>?, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryOlderByPackage(packageName: String, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryOlderByPackageCategories(packageName: String, categories: List<String?>?, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    fun queryOlderByPackages(packageNames: List<String?>?, beforeTime: Long, afterTime: Long): DataSource.Factory<Int, LocalNotification>

    /**
     * This is not suspend. Callers get the latest stored copy back directly, or null when none is
     * stored.
     */
    fun findByPackageAndId(packageName: String, notificationId: Int): LocalNotification?

    suspend fun deleteOlderThan(timestamp: Long) {
        // Whether the cutoff is inclusive is decided by getOlderThan; this method deletes exactly
        // the list that getOlderThan returns.
        deleteNotifications(getOlderThan(timestamp))
    }

    /**
     * Unlike the suspend countNotifications, which yields a single value, this returns LiveData
     * that observers can keep watching.
     */
    fun getNotificationCount(): LiveData<Int>
}
