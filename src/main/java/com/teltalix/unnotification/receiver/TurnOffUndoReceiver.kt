/*
 * Sets isUsingQuickSettingsTileOnly in AppPreferences when its broadcast arrives, after logging; a
 * null context leaves the preference unchanged.
 */
package com.teltalix.unnotification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.logD

class TurnOffUndoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        logD("User wants to turn off the undo feature")

        context?.let { AppPreferences[it].isUsingQuickSettingsTileOnly = true }
    }
}
