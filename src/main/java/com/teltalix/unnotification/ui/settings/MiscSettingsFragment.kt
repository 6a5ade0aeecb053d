/*
 * Passes the misc preferences XML and misc category title to BaseSettingsFragment.
 */
package com.teltalix.unnotification.ui.settings

import com.teltalix.unnotification.R

class MiscSettingsFragment : BaseSettingsFragment(R.xml.misc_preferences, R.string.category_title_misc)
