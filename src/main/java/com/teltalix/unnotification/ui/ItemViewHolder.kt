package com.teltalix.unnotification.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A generic ViewHolder
 */
class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v)
