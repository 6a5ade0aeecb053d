/*
 * Passes the undo preferences XML and undo settings title to BaseSettingsFragment.
 */
package com.teltalix.unnotification.ui.settings

import com.teltalix.unnotification.R

class UndoSettingsFragment : BaseSettingsFragment(
    R.xml.undo_preferences,
    R.string.title_view_undo_settings
)
