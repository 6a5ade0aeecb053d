/*
 * Long-pressing an app row opens a confirmation dialog. Confirming adds the app's package to the
 * blacklist in AppPreferences and, when the app has a name, shows a snackbar naming it.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.teltalix.unnotification.R
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import com.teltalix.unnotification.util.AppPreferences

class AppLongClickListener(
    private val notification: LocalNotificationCount
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        AlertDialog.Builder(view.context).apply {
            setTitle(R.string.ignore_app_question)
            setMessage(R.string.ignore_app_explanation)
            setPositiveButton(R.string.yes) { _, _ ->
                // ignore future notifications from this app
                AppPreferences[view.context].addToBlacklist(notification.packageName)

                // The snackbar is skipped for a null app name, but the blacklist entry has already
                // been added.
                notification.appName?.let {
                    Snackbar
                        .make(view, view.context.getString(R.string.added_to_blacklist, it), Snackbar.LENGTH_LONG)
                        .show()
                }
            }
            setNegativeButton(R.string.cancel, null)
            show()
        }
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true
    }
}
