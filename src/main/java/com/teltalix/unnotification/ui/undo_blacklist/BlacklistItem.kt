/*
 * Row data for one blacklisted app. Sorting goes by label text, while equality and hashing use
 * only the package name, so two items for the same package are equal even if their labels or icons
 * differ.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import android.graphics.drawable.Drawable

data class BlacklistItem(
    val icon: Drawable?,
    val label: CharSequence,
    val packageName: CharSequence
) : Comparable<BlacklistItem> {
    override fun compareTo(other: BlacklistItem): Int {
        return label.toString().compareTo(other.label.toString())
    }

    override fun equals(other: Any?): Boolean {
        return packageName == (other as? BlacklistItem)?.packageName
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
