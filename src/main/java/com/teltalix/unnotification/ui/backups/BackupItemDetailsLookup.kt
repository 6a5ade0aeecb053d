/*
 * Finds the row under a touch point and returns the selection details built by its
 * BackupsAdapter.ViewHolder, or null when no child view lies under the touch.
 */
package com.teltalix.unnotification.ui.backups

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.backup.BackupFile

class BackupItemDetailsLookup(
    private val recyclerView: RecyclerView
) : ItemDetailsLookup<BackupFile>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<BackupFile>? {
        return recyclerView.findChildViewUnder(e.x, e.y)?.let {
            (recyclerView.getChildViewHolder(it) as BackupsAdapter.ViewHolder).getItemDetails()
        }
    }
}
