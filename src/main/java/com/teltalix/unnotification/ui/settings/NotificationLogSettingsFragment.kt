/*
 * Passes the notification log preferences XML and title to BaseSettingsFragment.
 */
package com.teltalix.unnotification.ui.settings

import com.teltalix.unnotification.R

class NotificationLogSettingsFragment : BaseSettingsFragment(
    R.xml.notif_log_preferences,
    R.string.notification_log
)
