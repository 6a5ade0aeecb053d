package com.teltalix.unnotification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.util.logD

class BootCompleteReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        logD("Running BootCompleteReceiver due to action ${intent?.action}")

        // The listener service is started only when notification listener access is enabled. With
        // a null context nothing is started.
        if (NotificationHelper.isListenerEnabled(context)) {
            context?.let {
                val serviceIntent = Intent(it, AppNotificationListenerService::class.java)
                // A foreground start while the foreground-service preference is on, which on
                // Android O and later requires the service to call startForeground soon after.
                AppNotificationListenerService.startListenerService(it, serviceIntent)
            }
        }
    }
}
