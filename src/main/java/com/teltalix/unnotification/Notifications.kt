package com.teltalix.unnotification

import android.app.Notification

/**
 * @return {@code true} if this notification is a group summary notification
 */
fun Notification.isGroupSummary(): Boolean {
    // Infix and binds tighter than !=, so this is (flags and FLAG) != 0.
    return flags and Notification.FLAG_GROUP_SUMMARY != 0
}

fun Notification.isMediaStyle(): Boolean {
    val template = extras?.getString(Notification.EXTRA_TEMPLATE)
    // Case-insensitive substring match; missing extras or template gives false.
    return template != null && template.contains("Media", true)
}

fun Notification.isOngoing(): Boolean {
    return flags and Notification.FLAG_ONGOING_EVENT != 0
}
