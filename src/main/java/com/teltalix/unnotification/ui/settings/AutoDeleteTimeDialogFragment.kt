/*
 * Edits how long notifications are kept before deletion, stored in AppPreferences as a positive
 * count and a TimeUnit. onCreateDialogView loads both saved values into an EditText and a Spinner
 * held in fields, and onDialogClosed writes them back only on the positive button. The settings
 * getter fetches AppPreferences from the current context each time, so while the fragment is
 * detached nothing is read or stored.
 */
package com.teltalix.unnotification.ui.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.preference.PreferenceDialogFragmentCompat
import com.teltalix.unnotification.R
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.hideKeyboard

/**
 * Preference dialog for setting time value & selecting a time unit to delete notifications
 */
class AutoDeleteTimeDialogFragment : PreferenceDialogFragmentCompat() {
    companion object {
        /**
         * Create an instance of [AutoDeleteTimeDialogFragment]
         * @param key The [AutoDeleteTimePreference]'s preference key
         */
        fun newInstance(key: String): AutoDeleteTimeDialogFragment {
            return AutoDeleteTimeDialogFragment().apply {
                arguments = Bundle().apply {
                    // The base PreferenceDialogFragmentCompat reads this key to locate its
                    // DialogPreference, so it has to be present before showing.
                    putString(ARG_KEY, key)
                }
            }
        }
    }

    private var valueEditText: EditText? = null
    private var unitSpinner: Spinner? = null

    private val settings: AppPreferences?
        get() {
            // No context means null, and every later settings?. access is skipped.
            return context?.let { AppPreferences[it] }
        }

    override fun onCreateDialogView(context: Context): View? {
        return super.onCreateDialogView(context).apply {
            valueEditText = findViewById<EditText>(R.id.valueEditText)?.apply {
                // A missing saved value leaves the field blank instead of showing a default.
                setText(settings?.autoDeleteTimeValue?.toString())
                // Consuming the editor action means the keyboard's done key just hides the
                // keyboard, and the dialog stays open.
                setOnEditorActionListener { textView, _, _ ->
                    textView.hideKeyboard()
                    true
                }
            }
            unitSpinner = findViewById<Spinner>(R.id.unitSpinner)?.apply {
                adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    AppPreferences.TimeUnit.getLowercaseNames()
                ).also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
                // Spinner positions equal TimeUnit ordinals, so labels must follow enum order;
                // with no saved unit the first is chosen.
                setSelection(settings?.autoDeleteTimeUnit?.ordinal ?: 0)
            }
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Empty or non-numeric input gives null from toIntOrNull and leaves both settings
            // unchanged; "0" or a negative number is parsed but not saved, whereas "30" with
            // "days" selected stores 30 and DAYS.
            valueEditText?.text?.toString()?.toIntOrNull()?.let { newValue ->
                if (newValue > 0) {
                    settings?.autoDeleteTimeValue = newValue
                    // The unit changes only when the number is accepted, so an invalid value also
                    // cancels a new unit choice.
                    settings?.autoDeleteTimeUnit =
                        AppPreferences.TimeUnit.values()[unitSpinner?.selectedItemPosition ?: 0]
                }
            }
        }
    }
}
