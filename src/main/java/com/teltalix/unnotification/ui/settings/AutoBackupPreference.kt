package com.teltalix.unnotification.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * Custom preference for auto backup time so that [AutoBackupDialogFragment] can be displayed
 */
class AutoBackupPreference(context: Context, attrs: AttributeSet? = null) : DialogPreference(context, attrs)
