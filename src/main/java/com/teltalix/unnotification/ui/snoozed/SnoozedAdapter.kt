/*
 * Shows a list of LocalNotification items as rows inflated from list_notification, one row per
 * item. Each row is filled by bind, with the adapter itself passed as the click handler, and a tap
 * on a row is passed on to the owner's callback as that row's position.
 */
package com.teltalix.unnotification.ui.snoozed

import android.annotation.TargetApi
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltalix.unnotification.R
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.ItemViewHolder
import com.teltalix.unnotification.ui.NotificationClickHandler

@TargetApi(Build.VERSION_CODES.O)
class SnoozedAdapter(
    private val notifications: List<LocalNotification>,
    val onClickListener: (position: Int) -> Unit
) : RecyclerView.Adapter<ItemViewHolder>(), NotificationClickHandler {

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bind(this, holder, notifications[position], position)
        holder.itemView.setOnClickListener {
            // Passes the position captured at bind time, which indexes the list given to the
            // constructor in its own order.
            onClickListener(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_notification, parent, false)
        )
    }

    override fun getItemCount(): Int = notifications.size
}
