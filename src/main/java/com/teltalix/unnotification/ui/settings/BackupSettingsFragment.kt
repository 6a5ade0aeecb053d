package com.teltalix.unnotification.ui.settings

import com.teltalix.unnotification.R

/**
 * Fragment for the settings menu for Backup preferences
 */
class BackupSettingsFragment : BaseSettingsFragment(R.xml.backup_preferences, R.string.category_title_backups)
