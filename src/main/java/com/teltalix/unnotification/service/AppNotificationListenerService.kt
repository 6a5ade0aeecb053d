/*
 * Listens to the system's notification stream: notifications posted by other apps pass a filter
 * and are saved through NotificationHelper, and on Android O and later user dismissals are queued
 * for undo. The companion instance field points to the connected listener between
 * onListenerConnected and onListenerDisconnected, giving other code a handle to it, for example
 * for the snoozed list. onStartCommand moves the service into or out of the foreground from the
 * same preference that startListenerService uses to pick a foreground or plain start. Dismissals
 * of this app's own undo notifications are counted, and from the fifth on the service offers to
 * turn undo off.
 */
package com.teltalix.unnotification.service

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.content.ContextCompat
import com.teltalix.unnotification.BuildConfig
import com.teltalix.unnotification.isGroupSummary
import com.teltalix.unnotification.isMediaStyle
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.logD

class AppNotificationListenerService() : NotificationListenerService() {
    /**
     * True only between onListenerConnected and onListenerDisconnected.
     */
    private var connected = false
    val trackedPackages: MutableList<String> = ArrayList()

    /**
     * Counts dismissals of undo notifications for this service instance only; it starts at 0 for
     * each new instance and the shown code only increases it.
     */
    private var cancelCount = 0

    val isConnected: Boolean
        get() = connected

    /**
     * Looked up through AppPreferences[this] on every access; the service stores no copy of its
     * own.
     */
    private val preferences: AppPreferences
        get() = AppPreferences[this]

    override fun onCreate() {
        super.onCreate()

        logD("Notification listener service created")
    }

    override fun onDestroy() {
        super.onDestroy()

        logD("Notification listener service destroyed")
    }

    override fun onListenerConnected() {
        super.onListenerConnected()

        logD("Notification listener connected")

        connected = true
        // Published only once the system has connected the listener, so a non-null instance is one
        // that can serve listener calls such as getSnoozedNotifications.
        instance = this
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()

        logD("Notification listener disconnected")

        connected = false
        instance = null
    }

    override fun onNotificationPosted(notification: StatusBarNotification?) {
        super.onNotificationPosted(notification)

        logD("Notification posted: $notification")

        // A null notification gives null here, which fails the == true test, so it is skipped.
        if (notification?.shouldHandle() == true) {
            NotificationHelper.saveNotificationLocally(this, notification)
        }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        super.onNotificationRemoved(notification, rankingMap, reason)

        logD("Notification removed: $notification, $rankingMap, ${reason.describe()}")

        notification?.let { statusBarNotification ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    isCancelable(statusBarNotification.packageName, reason)) {
                // If the notification was dismissed by the user and its app isn't blacklisted, save it for undo
                NotificationHelper.enqueueUndo(this, statusBarNotification, reason)
            }

            // Independent of the undo check above: matches a REASON_CANCEL dismissal of a
            // notification posted by this app under the undo tag. Example: the fifth such
            // dismissal brings cancelCount to 5, so the turn-off prompt is shown, and it is shown
            // again at the sixth and each later one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    reason == REASON_CANCEL &&
                    statusBarNotification.packageName == BuildConfig.APPLICATION_ID &&
                    statusBarNotification.tag == NotificationHelper.getUndoTag()) {
                // If the user dismissed one of our undo notifications, count it
                cancelCount++

                if (cancelCount >= 5) {
                    NotificationHelper.showTurnOffUndoNotification(this)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logD("Notification listener service started command\n$intent, flags: $flags, startId: $startId\n$this")

        // Below Android O the foreground state is left untouched here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (preferences.isUsingForegroundService) {
                // Start the service as a foreground service to prevent the system from killing this service
                startForeground(NotificationHelper.foregroundId,
                        NotificationHelper.buildForegroundNotification(this))
            } else {
                // Stop the foreground service if no longer needed
                stopForeground(true)
            }
        }

        // The start mode returned is whatever the base class returns.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Marked for API O only; callers must check the version first, since getSnoozedNotifications
     * exists only from Android O and needs a connected listener.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun getSnoozedList(): Array<StatusBarNotification> = getSnoozedNotifications()

    /**
     * Check if this notification should be handled
     */
    private fun StatusBarNotification.shouldHandle() =
            packageName != BuildConfig.APPLICATION_ID &&
                    notification?.isMediaStyle() != true &&
                    !notification.isGroupSummary() &&
                    !preferences.getBlacklistedPackageNames().contains(packageName)

    /**
     * True for a user dismissal of one notification, of all notifications, or of a group's members
     * through their summary, unless the package is on the blacklist read from preferences on each
     * call.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun isCancelable(packageName: String, reason: Int) =
            !preferences.getBlacklistedPackageNames().contains(packageName) &&
                    (reason == REASON_CANCEL || reason == REASON_CANCEL_ALL ||
                            reason == REASON_GROUP_SUMMARY_CANCELED)

    @TargetApi(Build.VERSION_CODES.O)
    private fun Int.describe(): String {
        // Used only for the removal log line; any reason code not listed here is logged as
        // UNKNOWN.
        return when (this) {
            REASON_CLICK -> "CLICK (user clicked on notification)"
            REASON_CANCEL -> "CANCEL (user dismissed it)"
            REASON_CANCEL_ALL -> "CANCEL_ALL (user dismissed all notifications)"
            REASON_ERROR -> "ERROR (notification inflation error)"
            REASON_PACKAGE_CHANGED -> "PACKAGE_CHANGED (package manager modified the app)"
            REASON_USER_STOPPED -> "USER_STOPPED (the owning user context was stopped)"
            REASON_PACKAGE_BANNED -> "PACKAGE_BANNED (the user banned this app's notifications)"
            REASON_APP_CANCEL -> "APP_CANCEL (the app cancelled it)"
            REASON_APP_CANCEL_ALL -> "APP_CANCEL_ALL (the app cancelled all of its notifications)"
            REASON_LISTENER_CANCEL -> "LISTENER_CANCEL (another listener is reporting the user dismissed it)"
            REASON_LISTENER_CANCEL_ALL -> "LISTENER_CANCEL_ALL (another listener is reporting the user dismissed all notifications)"
            REASON_GROUP_SUMMARY_CANCELED -> "GROUP_SUMMARY_CANCELED (notification was a member of a canceled group)"
            REASON_GROUP_OPTIMIZATION -> "GROUP_OPTIMIZATION (notification was previously an invisible member of a group)"
            REASON_PACKAGE_SUSPENDED -> "PACKAGE_SUSPENDED (the system suspended the app)"
            REASON_PROFILE_TURNED_OFF -> "PROFILE_TURNED_OFF (the owning managed profile was turned off)"
            REASON_UNAUTOBUNDLED -> "UNAUTOBUNDLED (autobundled summary notification was canceled b/c its group was unbundled)"
            REASON_CHANNEL_BANNED -> "CHANNEL_BANNED (user banned the channel)"
            REASON_SNOOZED -> "SNOOZED (notification was snoozed)"
            REASON_TIMEOUT -> "TIMEOUT (notification timed out)"
            else -> "UNKNOWN"
        }
    }

    companion object {
        /**
         * Null whenever no listener is connected; set and cleared only by the connect and
         * disconnect callbacks.
         */
        internal var instance: AppNotificationListenerService? = null

        fun startListenerService(context: Context, intent: Intent) {
            // A foreground start (startForegroundService on Android O and later) only while the
            // preference keeps the service in the foreground, since onStartCommand calls
            // startForeground only then; else a plain startService.
            if (AppPreferences[context].isUsingForegroundService) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
