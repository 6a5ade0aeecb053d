package com.teltalix.unnotification.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * Custom preference for auto delete time so that [AutoDeleteTimeDialogFragment] can be displayed
 */
class AutoDeleteTimePreference(context: Context, attrs: AttributeSet? = null) : DialogPreference(context, attrs)
