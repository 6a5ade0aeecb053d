/*
 * Reposts notifications that were saved for undo, then dismisses the undo notification that
 * offered them. createIntent packs the notifications and their ids as two parallel extras plus the
 * undo id, and onReceive reads them back in the same order, pairing the notification at index i
 * with the id at index i.
 */
package com.teltalix.unnotification.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltalix.unnotification.notification.NotificationHelper

class UndoNotificationReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context nothing can be posted or cancelled, so the broadcast is dropped.
        if (context == null) return

        intent?.let {
            val notificationIds = intent.getIntArrayExtra(notificationIdsKey) ?: intArrayOf()

            // Repost the provided notifications
            intent.getParcelableArrayExtra(notificationsKey)?.forEachIndexed { i, parcelable ->
                (parcelable as? Notification)?.let { notif ->
                    NotificationHelper.postNotification(context, notif, notificationIds[i])
                }
            }

            // Dismiss the undo notification
            NotificationHelper.cancelNotification(context, intent.getIntExtra(undoIdKey, 0), NotificationHelper.undoTag)
        }
    }

    companion object {
        val notificationsKey = "notifications"
        val notificationIdsKey = "notificationIds"
        val undoIdKey = "undoNotificationId"

        fun createIntent(context: Context, notifications: List<Notification>, notificationIds: List<Int>, undoId: Int) =
                Intent(context, UndoNotificationReceiver::class.java).apply {
                    // The array arrives back from getParcelableArrayExtra typed as Parcelable,
                    // which is why onReceive casts each entry with as? and skips any that is not a
                    // Notification.
                    putExtra(notificationsKey, notifications.toTypedArray())
                    putExtra(notificationIdsKey, notificationIds.toIntArray())
                    putExtra(undoIdKey, undoId)
                }
    }
}
