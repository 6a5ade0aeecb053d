/*
 * Declares the callback for a click on a list item, given the view and position.
 */
package com.teltalix.unnotification.ui

import android.view.View

interface ItemClickListener {
    fun onItemClick(view: View, position: Int)
}
