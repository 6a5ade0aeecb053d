/*
 * Receives a broadcast carrying a package name and an undo notification id, adds that package to
 * the blacklist in AppPreferences and cancels the undo notification posted under
 * NotificationHelper.undoTag with that id. createIntent builds the matching explicit intent, so
 * the extras it writes under packageNameKey and undoIdKey are the ones onReceive reads back.
 */
package com.teltalix.unnotification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.util.AppPreferences

class BlacklistReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // Without a package name extra nothing is blacklisted and the undo notification is left
        // showing.
        intent?.getStringExtra(packageNameKey)?.let { packageName ->
            AppPreferences[context].addToBlacklist(packageName)

            NotificationManagerCompat.from(context).cancel(NotificationHelper.undoTag, intent.getIntExtra(undoIdKey, 0))
        }
    }

    companion object {
        val packageNameKey = "packageName"
        val undoIdKey = "undoNotificationId"

        fun createIntent(context: Context, undoId: Int, packageName: String?) =
                Intent(context, BlacklistReceiver::class.java).apply {
                    putExtra(undoIdKey, undoId)
                    putExtra(packageNameKey, packageName)
                }
    }
}
