/*
 * Binds paged per-app notification counts into list rows, each showing the app icon, name, a
 * pluralised count and the latest timestamp, with a click listener and an optional long-click
 * listener. Rows are reused, so every bind sets visibility again instead of relying on the view's
 * earlier state. AppDiffCallback keys rows by package name, so paging updates keep each app in its
 * own row.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import com.teltalix.unnotification.ui.ItemViewHolder
import com.teltalix.unnotification.util.logE
import com.teltalix.unnotification.util.getMediumDateTimeFormat
import java.text.NumberFormat
import java.util.Calendar

/**
 * longClickEnabled decides whether rows offer the ignore-app dialog; AppClickListener calls
 * onClickListener when a row is tapped.
 */
class AppListAdapter(
    private val longClickEnabled: Boolean,
    val onClickListener: (LocalNotificationCount) -> Unit
) : PagedListAdapter<LocalNotificationCount, ItemViewHolder>(AppDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_app, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // getItem returns null for placeholders that paging has not loaded yet, and such a row is
        // left as it is.
        getItem(position)?.let { notification ->
            val pkg = notification.packageName
            if (!pkg.isNullOrBlank()) {
                try {
                    // getApplicationIcon throws when the package is no longer installed, which
                    // lands in the catch below.
                    val icon = holder.itemView.context.packageManager.getApplicationIcon(pkg)
                    // The icon is made visible here because a recycled row may have had it hidden
                    // by the blank-package branch.
                    holder.itemView.findViewById<ImageView>(ResourceIds.appIcon)?.isVisible = true
                    holder.itemView.findViewById<ImageView>(ResourceIds.appIcon)?.setImageDrawable(icon)
                } catch (t: Throwable) {
                    logE(
                        "Error loading app icon for ${notification.appName}: ${notification.packageName}"
                    )
                    holder.itemView.findViewById<ImageView>(ResourceIds.appIcon)?.setImageDrawable(null)
                }
            } else {
                holder.itemView.findViewById<ImageView>(ResourceIds.appIcon)?.isVisible = false
            }

            holder.itemView.findViewById<TextView>(ResourceIds.appName)?.text = notification.appName
            // The plural form is chosen from the raw count, while the shown number uses locale
            // grouping; for example, 1234 gives the 'other' form with '1,234' in a US locale.
            holder.itemView.findViewById<TextView>(ResourceIds.notificationCount)?.text =
                holder.itemView.context.resources.getQuantityString(
                    R.plurals.number_notifications_formatted,
                    notification.count,
                    NumberFormat.getNumberInstance().format(notification.count)
                )
            try {
                holder.itemView.findViewById<TextView>(ResourceIds.lastTimestamp)?.isVisible = true

                // timestamp is in epoch milliseconds; it passes through a Calendar to get a Date
                // for the medium date-time format.
                val cal = Calendar.getInstance().apply { timeInMillis = notification.timestamp }
                val dateFormatted = getMediumDateTimeFormat().format(cal.time)
                holder.itemView
                    .findViewById<TextView>(ResourceIds.lastTimestamp)
                    ?.text = holder.itemView.context.getString(R.string.latest_at, dateFormatted)
            } catch (t: Throwable) {
                logE("Error parsing date", t)
                holder.itemView.findViewById<TextView>(ResourceIds.lastTimestamp)?.isVisible = false
            }

            holder.itemView.setOnClickListener(AppClickListener(notification, this, holder))
            if (longClickEnabled) {
                holder.itemView.setOnLongClickListener(AppLongClickListener(notification))
            }
        }
    }

    object AppDiffCallback : DiffUtil.ItemCallback<LocalNotificationCount>() {
        override fun areContentsTheSame(
            oldItem: LocalNotificationCount,
            newItem: LocalNotificationCount
        ): Boolean = oldItem == newItem

        /**
         * Rows count as the same item when the package name matches, so a changed count for one
         * app updates that row instead of replacing it.
         */
        override fun areItemsTheSame(
            oldItem: LocalNotificationCount,
            newItem: LocalNotificationCount
        ): Boolean = oldItem.packageName == newItem.packageName
    }
}
