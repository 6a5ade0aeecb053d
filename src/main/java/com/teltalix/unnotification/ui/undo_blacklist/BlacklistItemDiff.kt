/*
 * Tells ListAdapter how to match rows between lists. Both checks use BlacklistItem.equals, which
 * compares only package names, so a changed label or icon alone does not rebind a row.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import androidx.recyclerview.widget.DiffUtil

internal object BlacklistItemDiff {

    val itemDiffCallback = object : DiffUtil.ItemCallback<BlacklistItem>() {
        override fun areItemsTheSame(
            oldItem: BlacklistItem,
            newItem: BlacklistItem
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: BlacklistItem,
            newItem: BlacklistItem
        ): Boolean {
            return oldItem == newItem
        }
    }
}
