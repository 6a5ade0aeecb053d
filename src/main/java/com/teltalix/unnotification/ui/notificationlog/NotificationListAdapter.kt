/*
 * Feeds paged LocalNotification rows into list_notification views, and each row is keyed by its id
 * for paging diffs.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import com.teltalix.unnotification.R
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.ItemViewHolder
import com.teltalix.unnotification.ui.NotificationClickHandler

/**
 * Paged list of single notifications. Binding goes through NotificationClickHandler.bind, with
 * this adapter passed as the click handler.
 */
class NotificationListAdapter :
    PagedListAdapter<LocalNotification, ItemViewHolder>(NotificationDiffCallback), NotificationClickHandler {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_notification, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Null items are paging placeholders that are not loaded yet, and such rows are left
        // unbound.
        getItem(position)?.let {
            bind(this, holder, it, position)
        }
    }

    object NotificationDiffCallback : DiffUtil.ItemCallback<LocalNotification>() {
        override fun areContentsTheSame(
            oldItem: LocalNotification,
            newItem: LocalNotification
        ): Boolean = oldItem == newItem

        /**
         * Identity is the id, so a changed notification with the same id is treated as an update
         * to its row, while areContentsTheSame uses equals to decide whether the row needs
         * rebinding.
         */
        override fun areItemsTheSame(
            oldItem: LocalNotification,
            newItem: LocalNotification
        ): Boolean = oldItem.id == newItem.id
    }
}
