package com.teltalix.unnotification.ui.backups

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.backup.BackupFile

/**
 * With SCOPE_MAPPED, keys only need to exist for attached views. The two maps below are filled and
 * emptied by the attach and detach callbacks. Rows shift without being detached when the list
 * changes, so positions are read from the adapter's current list, for the keys of attached views.
 */
class BackupKeyProvider(
    private val recyclerView: RecyclerView
): ItemKeyProvider<BackupFile>(ItemKeyProvider.SCOPE_MAPPED) {
    /** Array used for bidirectional key/position mapping  */
    private val keysByPosition = SparseArray<BackupFile>()
    /** Maps for reverse (key -> position) layout mapping  */
    private val positionsByKey = mutableMapOf<BackupFile, Int>()

    init {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                onViewAttached(view)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                onViewDetached(view)
            }
        })
    }

    fun onViewDetached(v: View) {
        recyclerView.findContainingViewHolder(v)?.let { viewHolder ->
            val adapter = recyclerView.adapter as? BackupsAdapter
            // The adapter position is NO_POSITION while updates are pending. Such views are not
            // recorded, and neither are positions beyond currentList.
            val position = viewHolder.adapterPosition
            val backupFile = adapter?.currentList?.getOrNull(position)
            if (position != RecyclerView.NO_POSITION && backupFile != null) {
                keysByPosition.delete(position)
                positionsByKey.remove(backupFile)
            }
        }
    }

    fun onViewAttached(v: View) {
        recyclerView.findContainingViewHolder(v)?.let { viewHolder ->
            val adapter = recyclerView.adapter as? BackupsAdapter
            val position = viewHolder.adapterPosition
            val backupFile = adapter?.currentList?.getOrNull(position)
            if (position != RecyclerView.NO_POSITION && backupFile != null) {
                keysByPosition.put(position, backupFile)
                positionsByKey[backupFile] = position
            }
        }
    }

    /**
     * Returns null for any position whose view is not attached.
     */
    override fun getKey(position: Int): BackupFile? =
        (recyclerView.adapter as? BackupsAdapter)?.currentList?.getOrNull(position)?.takeIf { it in positionsByKey }

    /**
     * Keys for detached items map to NO_POSITION.
     */
    override fun getPosition(key: BackupFile): Int = positionsByKey[key]
        ?.let { (recyclerView.adapter as? BackupsAdapter)?.currentList?.indexOf(key) } ?: RecyclerView.NO_POSITION}
