/*
 * Shows a preference dialog with a number picker for the notification timeout. The dialog reads
 * and writes AppPreferences directly instead of using the preference's stored value. The picker
 * spans 1 to 60 and opens at the saved timeout, or 5 when no context is attached. Only a positive
 * close writes the picked value back. newInstance stores the preference key as the argument the
 * base dialog class uses to find its DialogPreference.
 */
package com.teltalix.unnotification.ui.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.preference.PreferenceDialogFragmentCompat
import com.teltalix.unnotification.R
import com.teltalix.unnotification.util.AppPreferences

class NumberPickerDialogFragment : PreferenceDialogFragmentCompat() {

    private var picker: NumberPicker? = null
    /**
     * Evaluated on each access; yields null while the fragment has no context.
     */
    private val settings get() = context?.run { AppPreferences.get(this) }

    override fun onCreateDialogView(context: Context): View {
        val dialogView = super.onCreateDialogView(context)
        picker = dialogView.findViewById(R.id.numberPicker)
        picker?.let {
            // Bounds are set before value so the starting value is placed inside the 1 to 60
            // range.
            it.minValue = 1
            it.maxValue = 60
            it.value = settings?.notificationTimeout ?: 5
        }
        return dialogView
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // A missing picker saves 5; with no context nothing is written.
            settings?.notificationTimeout = picker?.value ?: 5
        }
    }

    companion object {
        fun newInstance(key: String): NumberPickerDialogFragment {
            val fragment = NumberPickerDialogFragment()
            val b = Bundle().apply {
                putString("key", key)
            }
            fragment.arguments = b
            return fragment
        }
    }
}
