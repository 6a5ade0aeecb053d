/*
 * Shows backup files in a list with each row's date, notification count and size, and marks the
 * rows the selection tracker reports as selected. ListAdapter diffs the list, and a row counts as
 * the same item only when the whole BackupFile is equal. ViewHolder gives the selection lookup the
 * details for each row.
 */
package com.teltalix.unnotification.ui.backups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupFile
import kotlinx.android.synthetic.main.list_backup.view.*

class BackupsAdapter(
    val onClickListener: (BackupFile) -> Unit
) : ListAdapter<BackupFile, BackupsAdapter.ViewHolder>(BackupDiffCallback) {

    // Null until setSelectionTracker is called, and while it is null, binding leaves the checkmark
    // and activated state as they were.
    private var selectionTracker: SelectionTracker<BackupFile>? = null

    fun setSelectionTracker(selectionTracker: SelectionTracker<BackupFile>?) {
        this.selectionTracker = selectionTracker
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun getItemDetails() = object : ItemDetailsLookup.ItemDetails<BackupFile>() {
            override fun getPosition(): Int = adapterPosition
            // The BackupFile itself serves as the selection key, so selection follows its equals
            // and hashCode. No key while an update leaves the row without a position.
            override fun getSelectionKey(): BackupFile? = currentList.getOrNull(adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_backup, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val backup = getItem(position)
        holder.itemView.backupTime?.text = backup.formattedDate
        // The plural resource is chosen by notificationCount and also takes it as its format
        // argument, and then a bullet separator and the formatted size are appended.
        holder.itemView.backupSize?.text = holder.itemView.resources.getQuantityString(
            R.plurals.number_notifications_formatted,
            backup.metadata.notificationCount,
            backup.metadata.notificationCount
        ) + " \u2022 " + backup.formattedSize

        selectionTracker?.let { tracker ->
            val isActivated = tracker.isSelected(backup)
            holder.itemView.apply {
                checkmark?.isVisible = isActivated
                // Both the checkmark and the activated state follow the same flag, so a recycled
                // row that was selected is cleared again when it is bound to an unselected file.
                this.isActivated = isActivated
            }
        }
        // The listener captures this bind's backup, so a click reports the file the row showed
        // when it was last bound.
        holder.itemView.setOnClickListener {
            onClickListener(backup)
        }
    }

    private object BackupDiffCallback : DiffUtil.ItemCallback<BackupFile>() {
        /**
         * With whole-object equality, any changed field makes DiffUtil treat the row as removed
         * and inserted rather than updated.
         */
        override fun areItemsTheSame(oldItem: BackupFile, newItem: BackupFile): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: BackupFile, newItem: BackupFile): Boolean {
            return oldItem == newItem
        }
    }
}
