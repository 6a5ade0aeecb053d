package com.teltalix.unnotification.notification

import android.service.notification.StatusBarNotification

/**
 * Holds a queued notification and its reason
 */
data class PendingNotification(
    val notification: StatusBarNotification,
    val reason: Int
)
