/*
 * Fetches snoozed notifications from the running listener service and publishes them as
 * LocalNotification items. The raw StatusBarNotification array is kept alongside in the same
 * order, so a list position maps back to its original notification.
 */
package com.teltalix.unnotification.ui.snoozed

import android.annotation.TargetApi
import android.app.Application
import android.os.Build
import android.service.notification.StatusBarNotification

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.util.logE

@TargetApi(Build.VERSION_CODES.O)
class SnoozedViewModel(app: Application) : AndroidViewModel(app) {
    val notifications = MutableLiveData<List<LocalNotification>>()
    var statusBarNotifications = emptyArray<StatusBarNotification>()
        private set

    fun refreshNotifications() {
        // Without a connected service, nothing is fetched, and both the array and the LiveData
        // keep their previous contents.
        if (AppNotificationListenerService.instance?.isConnected != true) {
            logE("AppNotificationListenerService was not connected to fetch snoozed notifications")
            return
        }

        val snoozedNotifications =
            AppNotificationListenerService.instance?.getSnoozedList() ?: emptyArray()
        // The array is updated before the LiveData, so observers reacting to the new list index
        // into matching data.
        statusBarNotifications = snoozedNotifications
        val notificationList = snoozedNotifications
            .map { LocalNotification(getApplication(), it) }
        notifications.value = notificationList
    }
}
