/*
 * Shared base for settings screens: a subclass passes an XML preference resource and a toolbar
 * title, and this class inflates the preferences, fills in computed summaries, and reacts both to
 * clicks and to stored-value changes. onCreatePreferences builds and adjusts the tree first.
 * onViewCreated then registers the SharedPreferences listener, sets the initial summaries and
 * creates the BiometricAuthenticator, and onDestroyView unregisters the listener, so change
 * handling runs only while a view exists. Clicks open dialogs, fragments, the backup service or
 * external intents, while value changes refresh summaries and reschedule or cancel background
 * work.
 */
package com.teltalix.unnotification.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.service.BackupService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.backups.BackupsFragment
import com.teltalix.unnotification.ui.undo_blacklist.BlacklistFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.AppPreferences.TimeUnit
import com.teltalix.unnotification.util.BiometricAuthenticator
import com.teltalix.unnotification.util.BiometricAuthenticator.AuthListener
import com.teltalix.unnotification.util.RemoteConfigManager
import com.teltalix.unnotification.util.showSnackbar
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.worker.WorkScheduler

/**
 * The constructor arguments are read later, in onCreatePreferences and onViewCreated. The class
 * implements AuthListener so that the biometric prompt reports back through onPrepare, onCancelled
 * and onSuccess.
 */
abstract class BaseSettingsFragment(
    private val preferencesXmlRes: Int,
    private val toolbarTitleRes: Int
) : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener,
    AuthListener {

    /**
     * Matched in onActivityResult to recognise the file picked for import; results with any other
     * request code are ignored there.
     */
    private val importRequestCode = 1
    /**
     * Scoped to the parent fragment, so every settings screen under the same parent shares one
     * SettingsViewModel and its notification count. Accessing it throws if this fragment has no
     * parent fragment.
     */
    val viewModel: SettingsViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Looked up again on each access through requireContext, so reading it while the fragment is
     * not attached throws.
     */
    val settings: AppPreferences
        get() = AppPreferences[requireContext()]

    /**
     * Assigned in onViewCreated just after the change listener is registered; the listener only
     * uses it for the biometrics key.
     */
    lateinit var authenticationUtil: BiometricAuthenticator

    /**
     * Builds the summary from the stored count and a unit word pluralised by that same count, e.g.
     * value 3 with WEEKS passes 3 and the weeks plural form for quantity 3 into the format string.
     */
    private fun updateAutoDeleteTimeSummary() {
        // Used as an expression without an else branch, so every TimeUnit case must be mapped
        // here.
        val timeUnitStringId = when (settings.autoDeleteTimeUnit) {
            TimeUnit.DAYS -> R.plurals.days
            TimeUnit.WEEKS -> R.plurals.weeks
            TimeUnit.MONTHS -> R.plurals.months
            TimeUnit.YEARS -> R.plurals.years
        }
        // The ?. means screens whose XML lacks this preference simply skip the update.
        findPreference<Preference>(getString(R.string.key_auto_delete_pref_ui_only))?.summary =
            getString(
                R.string.desc_auto_delete_time_value_unit,
                settings.autoDeleteTimeValue,
                resources.getQuantityString(timeUnitStringId, settings.autoDeleteTimeValue)
            )
    }

    private fun updateAutoDeleteStorageSummary() {
        // Integer division by one million rounds down to whole megabytes, e.g. a stored 2500000
        // shows as 2 MB and anything below 1000000 shows as 0 MB.
        val mb = settings.autoDeleteStorageValue / 1000000
        findPreference<Preference>(getString(R.string.key_auto_delete_storage_value))?.summary =
            getString(R.string.desc_auto_delete_storage_value_unit, "$mb MB")
    }

    private fun updateAutoBackupSummary() {
        val timeUnitStringId = when (settings.autoBackupTimeUnit) {
            TimeUnit.DAYS -> R.plurals.days
            TimeUnit.WEEKS -> R.plurals.weeks
            TimeUnit.MONTHS -> R.plurals.months
            TimeUnit.YEARS -> R.plurals.years
        }
        val resultStringUnit = resources.getQuantityString(timeUnitStringId, settings.autoBackupTimeValue)

        // A count of exactly 1 uses a separate format string that takes only the unit word; every
        // other count, including 0, goes through the numbered format.
        val resultString = if (settings.autoBackupTimeValue == 1) {
            getString(R.string.desc_auto_backup_time_value_unit_singular, resultStringUnit)
        } else {
            getString(R.string.desc_auto_backup_time_value_unit, settings.autoBackupTimeValue, resultStringUnit)
        }

        findPreference<Preference>(getString(R.string.key_auto_backup_pref_ui_only))?.summary = resultString
    }

    private fun updateNotificationTimeoutSummary() {
        // The timeout is passed twice: once to pick the plural form and once as the format
        // argument inside it.
        findPreference<Preference>(getString(R.string.key_notification_timeout))?.summary =
            resources.getQuantityString(
                R.plurals.desc_notification_timeout,
                settings.notificationTimeout,
                settings.notificationTimeout
            )
    }

    override fun onDestroyView() {
        // Unregistering pairs with the registration in onViewCreated, so a recreated view does not
        // leave an extra listener attached to the shared preferences.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    /**
     * Runs before onViewCreated, so the preference tree exists and is adjusted before any summary
     * is filled in.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(preferencesXmlRes)

        // Set listPreference summaries
        findPreference<ListPreference>(getString(R.string.key_dark_mode))?.summaryProvider =
            Preference.SummaryProvider<ListPreference> { preference -> preference.entry }

        // When remote config forces the foreground service, the toggle is greyed out so the user
        // cannot change it; its stored value is left untouched.
        if (RemoteConfigManager.isForceForegroundService) {
            findPreference<Preference>(getString(R.string.key_use_foreground_service))?.isEnabled =
                false
        }

        // Below API 26 the notification-settings shortcut is disabled and the undo category is
        // hidden, with a summary that includes the running Android release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferenceManager.findPreference<Preference>(getString(R.string.key_click_to_view_notification_settings))?.isEnabled =
                false
            preferenceManager.findPreference<Preference>(getString(R.string.key_category_undo))
                ?.also {
                    it.isVisible = false
                    it.summary = getString(R.string.desc_undoing_oreo_only, Build.VERSION.RELEASE)
                }
        }

        context?.also { context ->
            val intent =
                Intent(Intent.ACTION_VIEW, "market://details?id=com.example.unnotification".toUri())
            // resolveActivity returns null when no installed app can handle the store intent; in
            // that case the rate-app entry is disabled.
            if (intent.resolveActivity(context.packageManager) == null) {
                preferenceManager.findPreference<Preference>(getString(R.string.key_rate_app))?.apply {
                    isEnabled = false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume rather than once. Once the entry is hidden it stays hidden in
        // this view even if canUse later returns true, because nothing here makes it visible
        // again.
        context?.also { context ->
            if (!BiometricAuthenticator.canUse(context)) {
                preferenceManager.findPreference<Preference>(getString(R.string.key_biometrics))
                    ?.also {
                        it.isVisible = false
                        it.summary = getString(R.string.desc_biometrics_disabled)
                    }
            }
        }
    }

    /**
     * Each branch only starts its own action. Every click then falls through to the superclass,
     * whose result is returned, so no branch marks the click as consumed by itself.
     */
    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when (preference?.key) {
            getString(R.string.key_delete_all_notifs) -> {
                context?.also { context ->
                    AlertDialog.Builder(context).apply {
                        setTitle(R.string.title_delete_all_notifs)
                        // Reads the LiveData's latest value without waiting for it; the no-op
                        // observer registered in onViewCreated is what keeps this value current.
                        setMessage(getString(R.string.confirm_delete_all, viewModel.getNotificationCount().value))
                        // Deletion goes through the shared view model. The snackbar appears only
                        // if the view still exists when the button is pressed.
                        setPositiveButton(R.string.delete_all) { _, _ ->
                            viewModel.deleteAllNotifications()
                            view?.also { view ->
                                view.showSnackbar(R.string.notifications_deleted)
                            }
                        }
                        setNegativeButton(android.R.string.cancel, null)
                        show()
                    }
                }
            }
            getString(R.string.key_third_party_libraries) -> {
                context?.also { context ->
                    // Show third-party library licenses dialog
                    val notices = de.psdev.licensesdialog.model.Notices().apply {
                        addNotice(
                            de.psdev.licensesdialog.model.Notice(
                                "CalendarDateRangePicker",
                                "https://code.example/CalendarDateRangePicker",
                                "Copyright 2017 Alex Sample",
                                de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()
                            )
                        )
                        addNotice(
                            de.psdev.licensesdialog.model.Notice(
                                "LicensesDialog",
                                "http://code.example/LicensesDialog",
                                "Copyright 2013 Sam Example",
                                de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()
                            )
                        )
                    }
                    de.psdev.licensesdialog.LicensesDialog.Builder(context).apply {
                        setNotices(notices)
                        build().show()
                    }
                }
            }
            getString(R.string.key_view_backups) -> {
                activity?.also { activity ->
                    activity.startFragment(BackupsFragment())
                }
            }
            getString(R.string.key_backup_now) -> {
                context?.also { context ->
                    // Start the backup service now
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, BackupService::class.java)
                    )
                    view?.apply {
                        showSnackbar(R.string.backing_up_now)
                    }
                }
            }
            getString(R.string.key_import_backup) -> {
                // Accepts any MIME type as long as the file is openable. The chooser's result
                // comes back to onActivityResult tagged with importRequestCode.
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)

                    startActivityForResult(
                        Intent.createChooser(
                            this,
                            getString(R.string.import_file_from)
                        ), importRequestCode
                    )
                }
            }
            getString(R.string.key_send_feedback) -> {
                Intent(Intent.ACTION_SENDTO).apply {
                    data = "mailto://".toUri()
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Help with Unnotification")
                    // The body starts with two blank lines, followed by the device manufacturer,
                    // model and Android release.
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "\n\n${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\nUnnotification v2.2.0.52"
                    )

                    // startActivity would throw ActivityNotFoundException if no app could handle
                    // the intent, so it is guarded; without an email app a snackbar is shown
                    // instead.
                    if (resolveActivity(requireContext().packageManager) != null) {
                        startActivity(this)
                    } else {
                        view?.also { view ->
                            view.showSnackbar(R.string.no_email_app_installed)
                        }
                    }
                }
            }
            getString(R.string.key_show_undo_blacklist) -> {
                activity?.also { activity ->
                    activity.startFragment(BlacklistFragment())
                }
            }
            getString(R.string.key_faq) -> {
                activity?.also { activity ->
                    activity.startFragment(FaqFragment())
                }
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Acts only when the host is MainActivity; with any other activity the as? cast makes this a
     * no-op.
     */
    override fun onPrepare() {
        (activity as? MainActivity)?.setAuthenticated(true)
    }

    /**
     * A cancelled prompt turns biometrics off both in the stored setting and on the switch. The
     * listener's biometrics branch prompts only when the setting is true, so this write does not
     * start another prompt.
     */
    override fun onCancelled() {
        context?.apply {
            settings.isBiometricsEnabled = false
            (preferenceManager?.findPreference<SwitchPreferenceCompat>(getString(R.string.key_biometrics)))?.isChecked =
                false
        }
    }

    override fun onSuccess() {
        // The MainActivity flag set in onPrepare is cleared 5000 ms after success. If there is no
        // view at the moment of success, nothing is posted and the flag stays set.
        view?.postDelayed({
            (activity as? MainActivity)?.setAuthenticated(false)
        }, 5000L)
    }

    /**
     * Called for each stored preference change while the view exists; keys not listed below are
     * ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            getString(R.string.key_dark_mode) -> {
                // Applies the new night mode app-wide right away, which can recreate started
                // activities.
                AppCompatDelegate.setDefaultNightMode(settings.darkMode.code)
            }
            getString(R.string.key_notification_timeout) -> {
                updateNotificationTimeoutSummary()
            }
            getString(R.string.key_use_foreground_service) -> {
                context?.also { context ->
                    val i = Intent(context, AppNotificationListenerService::class.java)
                    // The listener service is passed to its start helper on every toggle of this
                    // setting, whichever way it was switched.
                    AppNotificationListenerService.startListenerService(context, i)
                }
            }
            getString(R.string.key_auto_delete_time_value),
            getString(R.string.key_auto_delete_time_unit) -> {
                updateAutoDeleteTimeSummary()
            }
            getString(R.string.key_auto_delete_storage_value) -> {
                updateAutoDeleteStorageSummary()
            }
            getString(R.string.key_auto_backup_time_value),
            getString(R.string.key_auto_backup_time_unit) -> {
                updateAutoBackupSummary()
                // A new interval replaces the scheduled backup work while auto backup is on.
                if (settings.isAutoBackupEnabled) {
                    WorkScheduler.scheduleAutoBackup(requireContext(), true)
                }
            }
            getString(R.string.key_auto_backup_settings) -> {
                // Enabling auto backup schedules the work and disabling it cancels the work;
                // nothing happens if the fragment has no activity.
                activity?.also { activity ->
                    if (settings.isAutoBackupEnabled) {
                        WorkScheduler.scheduleAutoBackup(activity, true)
                    } else {
                        WorkScheduler.cancelAutoBackup(activity)
                    }
                }
            }
            getString(R.string.key_biometrics) -> {
                // Only switching biometrics on triggers a prompt, and switching off needs none. A
                // cancelled prompt reverts the switch through onCancelled.
                if (settings.isBiometricsEnabled) {
                    authenticationUtil.authenticate(requireContext(), true)
                }
            }
        }
    }

    /**
     * Makes the parent fragment, not the activity, the first receiver of
     * PreferenceFragmentCompat's callbacks.
     */
    override fun getCallbackFragment(): Fragment? {
        return parentFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register a change listener for the preferences
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        // Set initial timeout summary text
        updateNotificationTimeoutSummary()

        // Set initial auto delete time summary text
        updateAutoDeleteTimeSummary()

        // Set initial auto delete storage summary text
        updateAutoDeleteStorageSummary()

        // Set initial auto backup summary text
        updateAutoBackupSummary()

        // This fragment is passed as both arguments; as the AuthListener it receives onPrepare,
        // onCancelled and onSuccess.
        authenticationUtil = BiometricAuthenticator(this, this)

        // Set title of preference fragment
        parentFragment?.view?.also { view ->
            view.findViewById<Toolbar?>(R.id.toolbar)?.apply {
                // The title goes on the parent's toolbar, found by id. Nothing happens if the
                // parent has no view or no view with that id.
                setTitle(toolbarTitleRes)
            }
        }

        preferenceManager.findPreference<Preference>(getString(R.string.key_delete_all_notifs))?.also {
            // Observing with a no-op observer keeps the notification count active for the view's
            // lifetime, so its value is current when the delete-all dialog reads it. It is only
            // observed on screens that contain the delete-all preference.
            viewModel.getNotificationCount().observe(viewLifecycleOwner, EmptyObserver)
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference?) {
        // Only the three custom preference types get their dialog from here; every other
        // preference falls back to the superclass dialog.
        var handled = false

        // Create dialog for custom preference
        val f = when (preference) {
            is NumberPickerPreference -> NumberPickerDialogFragment.newInstance(preference.key)
            is AutoDeleteTimePreference -> AutoDeleteTimeDialogFragment.newInstance(preference.key)
            is AutoBackupPreference -> AutoBackupDialogFragment.newInstance(preference.key)
            else -> null
        }
        f?.also { dialogFragment ->
            handled = true
            // Only the key goes into newInstance; the target fragment gives the dialog a way back
            // to this fragment.
            dialogFragment.setTargetFragment(this, 0)
            // Shown through the parent fragment manager with no tag.
            dialogFragment.show(parentFragmentManager, null)
        }

        if (!handled) {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both a successful result and the import request code are required; a cancelled picker or
        // an unrelated request does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == importRequestCode) {
            // A result without a URI is skipped silently.
            data?.data?.apply {
                context?.also { context ->
                    BackupHelper.importBackup(context, this)
                    // The snackbar is shown as soon as importBackup returns, and only if the view
                    // still exists.
                    view?.apply {
                        showSnackbar(R.string.importing_backup)
                    }
                }
            }
        }
    }

    /**
     * A single stateless object shared by every instance; it keeps the count LiveData active
     * without acting on its values.
     */
    private object EmptyObserver : Observer<Int> {
        override fun onChanged(i: Int?) {
            // don't care
        }
    }

}
