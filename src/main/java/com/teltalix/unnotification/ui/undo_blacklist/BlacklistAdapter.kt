/*
 * Shows blacklisted apps as rows of icon, label and package name, fed by submitted lists that
 * ListAdapter diffs with BlacklistItemDiff. A constructor flag picks one of two click modes for
 * the whole adapter. With the remove icon hidden, the entire row reports clicks; otherwise only
 * the icon does. Either way the holder's current position goes to the shared ItemClickListener.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.ItemClickListener
import com.teltalix.unnotification.util.getColorFromAttribute
import com.teltalix.unnotification.util.tintedDrawable

class BlacklistAdapter(
    private val showRemoveIcon: Boolean,
    private val onItemClickListener: ItemClickListener
) : ListAdapter<BlacklistItem, BlacklistAdapter.ItemViewHolder>(BlacklistItemDiff.itemDiffCallback) {

    /**
     * Holds no cached views, so each bind looks up its children again.
     */
    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)

        holder.itemView.findViewById<ImageView>(R.id.appIcon)?.let { iv ->
            iv.setImageDrawable(item.icon)
        }
        holder.itemView.findViewById<TextView>(R.id.appName)?.let { tv -> tv.text = item.label }
        holder.itemView.findViewById<TextView>(R.id.appPackageName)?.let { tv ->
            tv.text = item.packageName
        }

        /**
         * Since showRemoveIcon is fixed for the adapter's lifetime, a recycled row never needs its
         * icon visibility or click listener reset.
         */
        if (!showRemoveIcon) {
            holder.itemView.findViewById<ImageView>(R.id.removeIcon)?.let { iv ->
                iv.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                // The position is read at click time, not bind time, so it reflects any shift in
                // the list since the row was bound.
                onItemClickListener.onItemClick(it, holder.adapterPosition)
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.removeIcon)?.let { iv ->
                iv.drawable?.let { d -> d.tintedDrawable(iv.context.getColorFromAttribute(android.R.attr.textColorPrimary)) }
            }
            holder.itemView.findViewById<ImageView>(R.id.removeIcon)?.setOnClickListener {
                onItemClickListener.onItemClick(it, holder.adapterPosition)
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_blacklist, parent, false)
        return ItemViewHolder(v)
    }
}
