/*
 * Handles requests from preference screens to open a sub-screen. It builds the fragment class
 * named by the preference and passes along the preference extras and the caller as target. On wide
 * layouts it swaps the fragment into the child container; otherwise it replaces the main container
 * and adds a back-stack entry.
 */
package com.teltalix.unnotification.ui.settings

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.BaseFragment

class SettingsParentFragment : BaseFragment(R.layout.fragment_settings),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat?,
        pref: Preference?
    ): Boolean {
        // No fragment class on the preference means the click is reported as not handled.
        val clazz = pref?.fragment ?: return false

        // Instantiate the new Fragment
        val args = pref.extras
        val fragment = childFragmentManager.fragmentFactory.instantiate(
            requireActivity().classLoader,
            clazz
        )
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)
        // Replace the existing Fragment with the new Fragment
        childFragmentManager.beginTransaction().also {
            // Wide layouts keep no back stack, so Back does not step through detail panes; narrow
            // layouts add one so Back returns to the prior screen.
            if (isWideLayout()) {
                it.replace(R.id.childContainer, fragment)
            } else {
                it.addToBackStack(null)
                it.replace(R.id.container, fragment)
            }
            it.commit()
        }
        return true
    }
}
