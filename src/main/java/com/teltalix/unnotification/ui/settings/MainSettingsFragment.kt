/*
 * Passes the main preferences XML and settings title to BaseSettingsFragment.
 */
package com.teltalix.unnotification.ui.settings

import com.teltalix.unnotification.R

class MainSettingsFragment : BaseSettingsFragment(R.xml.main_preferences, R.string.settings)
