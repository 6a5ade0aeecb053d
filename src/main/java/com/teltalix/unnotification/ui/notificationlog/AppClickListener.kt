/*
 * Forwards a tap on an app row to the adapter's onClickListener callback, passing the
 * LocalNotificationCount that row was bound with.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.view.View
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import com.teltalix.unnotification.ui.ItemViewHolder

class AppClickListener(
    private val notification: LocalNotificationCount,
    private val adapter: AppListAdapter,
    holder: ItemViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.onClickListener(notification)
    }
}
