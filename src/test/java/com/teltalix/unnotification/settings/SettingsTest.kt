/*
 * Exercises the settings screens reached from the app list's toolbar: each sub-screen's summaries,
 * the value dialogs and what they store in AppPreferences, delete-all, dark mode, feedback,
 * licences, the FAQ, the biometrics switch, the WorkManager auto-backup schedule, and
 * RemoteConfigManager's default. open(i) launches MainActivity, opens settings from the menu and
 * clicks the i-th preference in SettingsParentFragment's child container. The sub-screen that
 * replaces it is returned; the assertions show indexes 0 to 3 are undo, log, backup and misc.
 * Dialogs are taken as ShadowDialog's latest after a preference click and confirmed through their
 * positive button.
 */
package com.teltalix.unnotification.settings

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.teltalix.unnotification.R
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.settings.BackupSettingsFragment
import com.teltalix.unnotification.ui.settings.BaseSettingsFragment
import com.teltalix.unnotification.ui.settings.FaqFragment
import com.teltalix.unnotification.ui.settings.MainSettingsFragment
import com.teltalix.unnotification.ui.settings.MiscSettingsFragment
import com.teltalix.unnotification.ui.settings.NotificationLogSettingsFragment
import com.teltalix.unnotification.ui.settings.SettingsParentFragment
import com.teltalix.unnotification.ui.settings.UndoSettingsFragment
import com.teltalix.unnotification.util.AppPreferences.DarkMode
import com.teltalix.unnotification.util.AppPreferences.TimeUnit
import com.teltalix.unnotification.util.RemoteConfigManager
import com.teltalix.unnotification.closeActivities
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread

/** Settings from the app list's menu, the FAQ, remote config, and the auto-backup interval change. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() {
        freshStart()
        // Onboarded, so each launch lands on the app list and its toolbar menu.
        prefs.isOnboarded = true
        runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
    }

    @After
    fun tearDown() = closeActivities()

    /**
     * Set by open(), so any use of activity must come after an open() call.
     */
    private lateinit var activity: MainActivity

    /** Opens settings from the app list's menu, then sub-screen [i] of the main list. */
    private fun open(i: Int): PreferenceFragmentCompat {
        activity = launch()
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.settings, 0)
        idle()
        val parent = activity.screen as SettingsParentFragment
        (parent.childFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat)
                .preferenceScreen.getPreference(i).performClick()
        idle()
        return parent.childFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.pref(key: Int) = findPreference<Preference>(getString(key))!!
    private fun PreferenceFragmentCompat.summary(key: Int) = pref(key).summary.toString()

    private fun PreferenceFragmentCompat.dialog(key: Int): AlertDialog {
        pref(key).performClick()
        idle()
        // The dialog from the click is the latest one ShadowDialog has seen.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Polls until the remote-config default reads true, which the log screen's foreground-service
     * check depends on.
     */
    private fun waitForDefaults() = waitUntil { RemoteConfigManager.isForceForegroundService }

    @Test
    fun subScreensOpenAndShowStoredValues() {
        waitForDefaults()
        prefs.notificationTimeout = 1
        prefs.autoDeleteTimeUnit = TimeUnit.WEEKS
        prefs.autoDeleteTimeValue = 3
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.key_auto_delete_storage_value), 1_500_000).commit()
        prefs.autoBackupTimeUnit = TimeUnit.MONTHS
        prefs.darkMode = DarkMode.OFF

        val undo = open(0)
        assertTrue(undo is UndoSettingsFragment)
        assertEquals("1 second", undo.summary(R.string.key_notification_timeout))
        // Back returns to the settings list, then to the app list
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val parent = activity.screen as SettingsParentFragment
        assertTrue(parent.childFragmentManager.findFragmentById(R.id.container) is MainSettingsFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.screen is AppListFragment)

        val log = open(1)
        assertTrue(log is NotificationLogSettingsFragment)
        assertEquals("Delete notifications older than 3 weeks", log.summary(R.string.key_auto_delete_pref_ui_only))
        assertEquals("Keep at most 1 MB", log.summary(R.string.key_auto_delete_storage_value))
        // With the remote flag true after waitForDefaults, the foreground-service preference is
        // disabled.
        assertFalse(log.pref(R.string.key_use_foreground_service).isEnabled)

        val backup = open(2)
        assertTrue(backup is BackupSettingsFragment)
        assertEquals("Every month", backup.summary(R.string.key_auto_backup_pref_ui_only))

        val misc = open(3)
        assertTrue(misc is MiscSettingsFragment)
        assertEquals("Off", misc.summary(R.string.key_dark_mode))
        assertTrue(misc.pref(R.string.key_biometrics).isVisible)
    }

    @Test
    fun timeoutDialogSavesTwelveAndSummaryFollows() {
        val undo = open(0)
        val dialog = undo.dialog(R.string.key_notification_timeout)
        val picker = dialog.findViewById<NumberPicker>(R.id.numberPicker)!!
        // The picker allows 1 to 60 seconds.
        assertEquals(1 to 60, picker.minValue to picker.maxValue)
        picker.value = 12
        dialog.ok()
        assertEquals(12, prefs.notificationTimeout)
        assertEquals("12 seconds", undo.summary(R.string.key_notification_timeout))
    }

    /**
     * Fills the value field, picks the unit by spinner index and confirms, so a rejected value
     * leaves the dialog without storing anything.
     */
    private fun AlertDialog.enter(value: String, unit: Int, valueId: Int, unitId: Int) {
        findViewById<EditText>(valueId)!!.setText(value)
        findViewById<Spinner>(unitId)!!.setSelection(unit)
        ok()
    }

    @Test
    fun autoDeleteDialogSavesTwoWeeks() {
        val log = open(1)
        // Spinner index 1 is weeks, so "2" with index 1 stores 2 weeks.
        log.dialog(R.string.key_auto_delete_pref_ui_only).enter("2", 1, R.id.valueEditText, R.id.unitSpinner)
        assertEquals(2 to TimeUnit.WEEKS, prefs.autoDeleteTimeValue to prefs.autoDeleteTimeUnit)
        assertEquals("Delete notifications older than 2 weeks", log.summary(R.string.key_auto_delete_pref_ui_only))
    }

    @Test
    fun timeDialogsIgnoreEmptyAndZeroValues() {
        val log = open(1)
        // Neither an empty value nor 0 is stored, so the 3 days from the reset stay.
        log.dialog(R.string.key_auto_delete_pref_ui_only).enter("", 2, R.id.valueEditText, R.id.unitSpinner)
        log.dialog(R.string.key_auto_delete_pref_ui_only).enter("0", 2, R.id.valueEditText, R.id.unitSpinner)
        assertEquals(3 to TimeUnit.DAYS, prefs.autoDeleteTimeValue to prefs.autoDeleteTimeUnit)

        // Auto-backup is switched on first, then a 0 entry still leaves the interval at 1 day.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_auto_backup_settings), true).commit()
        val backup = open(2)
        backup.dialog(R.string.key_auto_backup_pref_ui_only).enter("0", 1, R.id.backupValueEditText, R.id.backupUnitSpinner)
        assertEquals(1 to TimeUnit.DAYS, prefs.autoBackupTimeValue to prefs.autoBackupTimeUnit)
    }

    @Test
    fun deleteAllConfirmedEmptiesTheLog() {
        runBlocking {
            listOf("a", "b").forEach { DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.$it", timestamp = System.currentTimeMillis())) }
        }
        val log = open(1)
        // The dialog's message uses the view model's count, so the count has to reach 2 first or
        // the text could be wrong.
        waitUntil { (log as BaseSettingsFragment).viewModel.getNotificationCount().value == 2 }
        val dialog = log.dialog(R.string.key_delete_all_notifs)
        assertEquals("Delete all 2 notifications?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.ok()
        // The deletion runs off the test thread, so the row count is polled until it reaches 0.
        waitUntil { runBlocking { DefaultDatabase.dao.countNotifications() } == 0 }
        assertEquals(app.getString(R.string.notifications_deleted), activity.snackbar())
    }

    @Test
    fun darkModeListAppliesAtOnce() {
        val misc = open(3)
        val list = misc.dialog(R.string.key_dark_mode)
        // Item 0 is ON, and the night mode changes without the dialog being confirmed.
        list.listView.performItemClick(null, 0, 0)
        idle()
        assertEquals(DarkMode.ON, prefs.darkMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun feedbackStartsMailtoOrShowsSnackbarWhenNoneResolves() {
        val misc = open(3)
        // With no app for mail, the click shows a snackbar; once a mailto handler resolves, the
        // click starts an ACTION_SENDTO intent with a mailto URI.
        misc.pref(R.string.key_send_feedback).performClick()
        idle()
        assertEquals(app.getString(R.string.no_email_app_installed), activity.snackbar())

        resolvable(Intent.ACTION_SENDTO, "mailto")
        misc.pref(R.string.key_send_feedback).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto", sent.data!!.scheme)
    }

    @Test
    fun licencesDialogOpensWithTheNotices() {
        open(3).pref(R.string.key_third_party_libraries).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val page = shadowOf(webView(ShadowDialog.getLatestDialog().window!!.decorView)!!)
        // The licences page is loaded into a WebView through loadDataWithBaseURL and lists the
        // date range picker library.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("CalendarDateRangePicker"))
    }

    /**
     * Depth-first search that returns the first WebView, or null when there is none.
     */
    private fun webView(v: View): WebView? =
            v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun faqQuestionShowsItsAnswerAndHidesItAgain() {
        open(3).pref(R.string.key_faq).performClick()
        idle()
        assertTrue(activity.screen is FaqFragment)
        val question = activity.findViewById<TextView>(R.id.backupQuestion2)!!
        val answer = activity.findViewById<View>(R.id.backupAnswer2)!!
        question.performClick()
        assertEquals(View.VISIBLE, answer.visibility)
        // Index 2 of compoundDrawablesRelative is the end drawable; the arrow points up while the
        // answer is open and down once it is closed.
        assertEquals(R.drawable.ic_arrow_up, shadowOf(question.compoundDrawablesRelative[2]).createdFromResId)
        question.performClick()
        assertEquals(View.GONE, answer.visibility)
        assertEquals(R.drawable.ic_arrow_down, shadowOf(question.compoundDrawablesRelative[2]).createdFromResId)
    }

    @Test
    fun biometricsSwitchPromptsCancelTurnsItOffAndHiddenWhenDeviceCannot() {
        val misc = open(3)
        val switch = misc.findPreference<SwitchPreferenceCompat>(misc.getString(R.string.key_biometrics))!!
        // Turning the switch on asks for biometric confirmation first; a cancel turns the setting
        // and the switch back off.
        switch.performClick()
        idle()
        assertEquals(app.getString(R.string.confirm_biometric), ShadowBiometricPrompt.getCurrentPrompt()?.title)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        idle()
        assertFalse(prefs.isBiometricsEnabled)
        assertFalse(switch.isChecked)

        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // When the device cannot authenticate, the reopened misc screen hides the switch.
        assertFalse(open(3).pref(R.string.key_biometrics).isVisible)
    }

    @Test
    fun changedBackupIntervalReplacesThePeriodicWork() {
        val backup = open(2)
        // Enabling auto-backup schedules the periodic work at 1 day.
        backup.pref(R.string.key_auto_backup_settings).performClick()
        idle()
        assertEquals(1L, backupIntervalDays())
        backup.dialog(R.string.key_auto_backup_pref_ui_only).enter("2", 1, R.id.backupValueEditText, R.id.backupUnitSpinner)
        assertEquals("Every 2 weeks", backup.summary(R.string.key_auto_backup_pref_ui_only))
        // 2 weeks becomes a 14-day period.
        assertEquals(14L, backupIntervalDays())
    }

    /** The interval of the scheduled auto-backup work, read off the main thread as Room requires. */
    private fun backupIntervalDays(): Long {
        // single() fails if more than one unfinished work is left under the name, so the count
        // shows the old schedule was replaced rather than added to.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto-backup").get().single { !it.state.isFinished }
        var interval = 0L
        // Room rejects this query on the main thread, so it runs on a short thread, and join waits
        // for the result.
        thread { interval = WorkManagerImpl.getInstance(app)!!.workDatabase.workSpecDao().getWorkSpec(work.id.toString()).intervalDuration }.join()
        // For example, 1,209,600,000 ms converts to 14 days; any remainder below a day is
        // truncated.
        return DAYS.convert(interval, MILLISECONDS)
    }

    /** A sandbox of its own (the package is empty), so RemoteConfigManager, set up once per sandbox, starts here. */
    @Test
    @Config(instrumentedPackages = ["com.teltalix.unnotification.settings.remote"])
    fun remoteConfigDefaultStandsAndFailingFetchIsOnlyLogged() {
        // The bare read touches RemoteConfigManager so that its setup runs inside this sandbox.
        RemoteConfigManager.isForceForegroundService
        // Setup fails here and only logs this message under its tag, yet the default below still
        // reads true.
        waitUntil { ShadowLog.getLogsForTag("RemoteConfigManager").any { it.msg == "Error setting up Remote Config defaults" } }
        assertTrue(RemoteConfigManager.isForceForegroundService)
    }
}
