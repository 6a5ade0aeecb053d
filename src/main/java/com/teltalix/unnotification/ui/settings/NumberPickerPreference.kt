/*
 * Plain DialogPreference subclass usable from preference XML; attrs defaults to null.
 */
package com.teltalix.unnotification.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

class NumberPickerPreference constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DialogPreference(context, attrs)
