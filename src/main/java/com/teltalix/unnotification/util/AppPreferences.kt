/*
 * Keeps app settings in the default SharedPreferences and exposes them as typed properties, with
 * one instance per process built on first access through the companion's get operator. Keys mostly
 * come from string resources, and stored enum names are turned back into enum values on read.
 * Every write goes through the edit helper without committing, so it is applied in the background.
 * Some values are also passed to Crashlytics at construction and whenever they change, but only
 * once Fabric is running. The blacklist is a string set that each change reads, copies, edits and
 * writes back whole.
 */
package com.teltalix.unnotification.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.teltalix.unnotification.R
import io.fabric.sdk.android.Fabric

/**
 * Wrapper of SharedPreferences to fetch / set app preferences.
 */
class AppPreferences private constructor(context: Context) {

    /**
     * This is a fixed literal rather than a resource string. Renaming it would make reads look
     * under a new key and lose any set already saved.
     */
    private val blacklistKey = "blacklistedPackageNames"

    /**
     * Resource keys are resolved once, from the context passed at construction.
     */
    private val notificationTimeoutKey = context.getString(R.string.key_notification_timeout)
    private val quickSettingsTileOnlyKey = context.getString(R.string.key_quick_settings_tile_only)
    private val useForegroundServiceKey = context.getString(R.string.key_use_foreground_service)
    private val darkModeKey = context.getString(R.string.key_dark_mode)
    private val autoDeleteTimeUnitKey = context.getString(R.string.key_auto_delete_time_unit)
    private val autoDeleteTimeValueKey = context.getString(R.string.key_auto_delete_time_value)
    private val autoDeleteStorageValueKey = context.getString(R.string.key_auto_delete_storage_value)
    private val didShowNotifLogMessageKey = context.getString(R.string.key_did_show_notif_log_message)
    private val autoBackupSettingsKey = context.getString(R.string.key_auto_backup_settings)
    private val autoBackupTimeUnitKey = context.getString(R.string.key_auto_backup_time_unit)
    private val autoBackupTimeValueKey = context.getString(R.string.key_auto_backup_time_value)
    private val areUndosAnnoyingKey = "areUndosAnnoying"
    private val onboardedKey = "onboarded"
    private val biometricsKey = context.getString(R.string.key_biometrics)

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This must come
     * before the init block, because the getters it calls read preferences.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        reportBoolean("is_using_quick_settings_tile_only", isUsingQuickSettingsTileOnly)
        // This always reports false; no stored setting is read for it.
        reportBoolean("is_using_default_undo_intent", false)
        reportBoolean("is_using_foreground_service", isUsingForegroundService)
        reportString("dark_mode_setting", darkMode.name)
        reportBoolean("is_auto_backing_up", isAutoBackupEnabled)
        reportBoolean("keeps_app_secure", isBiometricsEnabled)

        // Remove promo code preferences
        preferences.edit {
            // These keys are removed on every construction. Removing a key that is absent does
            // nothing.
            remove("promoCode")
            remove("didShowFreeSubMessage")
        }
    }

    var notificationTimeout: Int
        get() = preferences.getInt(notificationTimeoutKey, 5)
        set(value) {
            // With commit = false the write is applied in the background. The in-memory value
            // changes at once, so the getter returns the new value right away.
            preferences.edit(commit = false) {
                putInt(notificationTimeoutKey, value)
            }
        }

    var isUsingQuickSettingsTileOnly: Boolean
        get() = preferences.getBoolean(quickSettingsTileOnlyKey, false)
        set(onlyUseTile) {
            preferences.edit(commit = false) {
                putBoolean(quickSettingsTileOnlyKey, onlyUseTile)
            }
            reportBoolean("is_using_quick_settings_tile_only", onlyUseTile)
        }

    /**
     * This has no setter here and defaults to true when never stored.
     */
    val isUsingForegroundService: Boolean
        get() = preferences.getBoolean(useForegroundServiceKey, true)

    /**
     * The elvis fallback covers only a null result. A stored string that is not a TimeUnit name
     * makes valueOf throw IllegalArgumentException.
     */
    var autoDeleteTimeUnit: TimeUnit
        get() = TimeUnit.valueOf(preferences.getString(autoDeleteTimeUnitKey, TimeUnit.default.name)
                ?: TimeUnit.default.name)
        set(value) {
            preferences.edit(commit = false) {
                putString(autoDeleteTimeUnitKey, value.name)
            }
        }

    var autoDeleteTimeValue: Int
        get() = preferences.getInt(autoDeleteTimeValueKey, 3)
        set(value) {
            preferences.edit(commit = false) {
                putInt(autoDeleteTimeValueKey, value)
            }
        }

    /**
     * The default is 100 * 1024000 = 102,400,000.
     */
    val autoDeleteStorageValue: Int
        get() = preferences.getInt(autoDeleteStorageValueKey, 100 * 1024000)

    val isAutoBackupEnabled: Boolean
        get() = preferences.getBoolean(autoBackupSettingsKey, false)

    var autoBackupTimeUnit: TimeUnit
        get() = TimeUnit.valueOf(preferences.getString(autoBackupTimeUnitKey, TimeUnit.default.name)
                ?: TimeUnit.default.name)
        set(value) {
            preferences.edit(commit = false) {
                putString(autoBackupTimeUnitKey, value.name)
            }
        }

    var autoBackupTimeValue: Int
        get() = preferences.getInt(autoBackupTimeValueKey, 1)
        set(value) {
            preferences.edit(commit = false) {
                putInt(autoBackupTimeValueKey, value)
            }
        }

    var darkMode: DarkMode
        get() = DarkMode.valueOf(preferences.getString(darkModeKey, DarkMode.default.name)
                ?: DarkMode.default.name)
        set(value) {
            preferences.edit(commit = false) {
                putString(darkModeKey, value.name)
            }
            reportString("dark_mode_setting", value.name)
        }

    fun clearBlacklist() {
        preferences.edit(commit = false) {
            remove(blacklistKey)
        }
    }

    /**
     * A null name is ignored. Adding a name already present leaves the set unchanged, but it is
     * still written back.
     */
    fun addToBlacklist(packageName: CharSequence?) {
        if (packageName != null) {
            // The set is built from getBlacklistedPackageNames, so the app's own package name is
            // saved with it.
            val blacklist = getBlacklistedPackageNames().toMutableSet()
            blacklist.add(packageName.toString())
            preferences.edit(commit = false) {
                putStringSet(blacklistKey, blacklist)
            }
        }
    }

    /**
     * An empty list still writes the set back, which now includes the app's own package.
     */
    fun addAllToBlacklist(packageNames: List<CharSequence>) {
        val blacklist = getBlacklistedPackageNames().toMutableSet()
        blacklist.addAll(packageNames.map { it.toString() })
        preferences.edit(commit = false) {
            putStringSet(blacklistKey, blacklist)
        }
    }

    /**
     * The stored set is copied, because SharedPreferences does not allow changes to the set it
     * returns. The app's own package is then added, so the result is never empty.
     */
    fun getBlacklistedPackageNames(): Set<String> {
        val blacklist = preferences.getStringSet(blacklistKey, emptySet())?.toMutableSet()
                ?: mutableSetOf()
        blacklist.add("com.teltalix.unnotification")
        return blacklist
    }

    fun removeFromBlacklist(packageName: CharSequence?) {
        if (packageName != null) {
            val blacklist = getBlacklistedPackageNames().toMutableSet()
            // Removing the app's own package saves a set without it, but the next read adds it
            // back.
            blacklist.remove(packageName.toString())
            preferences.edit(commit = false) {
                putStringSet(blacklistKey, blacklist)
            }
        }
    }

    var isDidShowNotifLogMessage: Boolean
        get() = preferences.getBoolean(didShowNotifLogMessageKey, false)
        set(value) {
            preferences.edit(commit = false) {
                putBoolean(didShowNotifLogMessageKey, value)
            }
        }

    var isUndosAnnoying: Boolean
        get() = preferences.getBoolean(areUndosAnnoyingKey, false)
        set(value) {
            preferences.edit(commit = false) {
                putBoolean(areUndosAnnoyingKey, value)
            }
        }

    var isOnboarded: Boolean
        get() = preferences.getBoolean(onboardedKey, false)
        set(value) {
            preferences.edit(commit = false) {
                putBoolean(onboardedKey, value)
            }
        }

    var isBiometricsEnabled: Boolean
        get() = preferences.getBoolean(biometricsKey, false)
        set(value) {
            preferences.edit(commit = false) {
                putBoolean(biometricsKey, value)
            }
            reportBoolean("keeps_app_secure", value)
        }

    /**
     * When Fabric is not initialized, the value is dropped without any report.
     */
    private fun reportBoolean(key: String, value: Boolean) {
        if (Fabric.isInitialized()) {
            Crashlytics.setBool(key, value)
        }
    }

    private fun reportString(key: String, value: String) {
        if (Fabric.isInitialized()) {
            Crashlytics.setString(key, value)
        }
    }

    enum class TimeUnit {
        DAYS, WEEKS, MONTHS, YEARS;

        companion object {
            /**
             * This yields ["days", "weeks", "months", "years"] in declaration order.
             */
            fun getLowercaseNames() = TimeUnit.values().map { it.name.lowercase() }
            val default: TimeUnit
                get() = DAYS
        }
    }

    enum class DarkMode {
        ON, OFF, BATTERY, SYSTEM;

        /**
         * This maps each mode to the AppCompatDelegate night-mode constant of the same meaning.
         */
        val code: Int
            get() = when (this) {
                ON -> AppCompatDelegate.MODE_NIGHT_YES
                OFF -> AppCompatDelegate.MODE_NIGHT_NO
                BATTERY -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }

        companion object {
            val default: DarkMode
                get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) SYSTEM else BATTERY
        }
    }

    companion object {

        private var instance: AppPreferences? = null

        /**
         * This is called as AppPreferences[context]. The first call builds the instance from the
         * application context, so no activity is held, and later calls ignore the argument.
         */
        operator fun get(context: Context): AppPreferences {
            if (instance == null) {
                instance = AppPreferences(context.applicationContext)
            }
            return instance!!
        }

    }
}
