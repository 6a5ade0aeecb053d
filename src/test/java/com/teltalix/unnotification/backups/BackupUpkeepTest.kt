/*
 * Drives the Backups settings screen from MainActivity to check that the auto-backup switch and
 * interval dialog schedule, reschedule and cancel the unique work named auto-backup. The interval
 * is read back from WorkManager's own work-spec table. It also runs BackupsCleanupWorker and
 * FixDbNotificationsWorker directly, built through WorkManager's worker factory, to check that
 * cleanup removes version-1 backup folders and keeps the current backup. A third test checks that
 * the database fix fills app names from installed package labels and leaves the name of an
 * uninstalled package alone.
 */
package com.teltalix.unnotification.backups

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.gson.Gson
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.settings.AutoBackupDialogFragment
import com.teltalix.unnotification.ui.settings.SettingsParentFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.worker.BackupsCleanupWorker
import com.teltalix.unnotification.worker.FixDbNotificationsWorker
import com.teltalix.unnotification.closeActivities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Auto-backup scheduling from the Backups settings screen, and the upkeep workers' doWork. */
@RunWith(RobolectricTestRunner::class)
class BackupUpkeepTest {

    @Before
    fun setUp() = resetState()

    @After
    fun tearDown() = closeActivities()

    @Test
    fun autoBackupSwitchAndIntervalScheduleThePeriodicBackupAndOffCancelsIt() {
        val screen = launch().openBackupSettings()
        val switch = screen.findPreference<Preference>(app.getString(R.string.key_auto_backup_settings))!!

        switch.performClick()
        // The first click turns auto-backup on; the wait expects exactly one pending auto-backup
        // with a one-day interval.
        waitForAutoBackupEvery(days = 1)

        screen.findPreference<Preference>(app.getString(R.string.key_auto_backup_pref_ui_only))!!.performClick()
        idleFor(500)
        val dialog = screen.parentFragmentManager.fragments.filterIsInstance<AutoBackupDialogFragment>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.backupValueEditText)!!.setText("2")
        // Two with WEEKS, selected by its enum ordinal, must become 14 days, so the spinner's
        // order must match AppPreferences.TimeUnit's.
        dialog.findViewById<Spinner>(R.id.backupUnitSpinner)!!.setSelection(AppPreferences.TimeUnit.WEEKS.ordinal)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(500)
        waitForAutoBackupEvery(days = 14)

        // A second click turns the switch off, after which no unfinished auto-backup work may
        // remain.
        switch.performClick()
        waitUntil("for the auto-backup to be cancelled") { pendingAutoBackups().isEmpty() }
    }

    @Test
    fun cleanupDeletesVersion1BackupsAndKeepsVersion2() {
        val current = backup()
        // A folder whose metadata says version 1 stands beside the fresh backup; the worker must
        // delete it and keep the current one.
        val old = File(current.file.parentFile, "unnotification_backup_old").apply {
            mkdirs()
            File(this, "metadata.json").writeText(Gson().toJson(BackupMetadata(version = 1)))
        }

        assertEquals(ListenableWorker.Result.success(), runWorker<BackupsCleanupWorker>())
        assertEquals(listOf(current.file.name), backupDirs())
        assertEquals(false, old.exists())
    }

    @Test
    fun fixDbRewritesStoredAppNamesFromCurrentLabels() {
        // com.example.chat is installed with the label Chat, so its empty stored name must become
        // Chat; com.example.gone stays uninstalled and must keep Gone.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        })
        runBlocking {
            DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.chat", appName = "", timestamp = System.currentTimeMillis()))
            DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.gone", appName = "Gone", timestamp = System.currentTimeMillis()))
        }

        assertEquals(ListenableWorker.Result.success(), runWorker<FixDbNotificationsWorker>())
        assertEquals(listOf("Chat", "Gone"), runBlocking { DefaultDatabase.dao.getAll() }.map { it.appName }.sortedBy { it })
    }

    private fun MainActivity.openBackupSettings(): PreferenceFragmentCompat {
        startFragment(SettingsParentFragment())
        // Looked up afresh on each call, because opening the backups entry puts a different
        // preference fragment in the child container.
        fun shown() = (supportFragmentManager.findFragmentById(R.id.container) as? SettingsParentFragment)
                ?.childFragmentManager?.findFragmentById(R.id.container) as? PreferenceFragmentCompat
        waitUntil { shown()?.view != null }
        // The top-level entry is the one preference whose fragment class name ends in
        // BackupSettingsFragment; single fails if none or several match.
        shown()!!.preferenceScreen.run { (0 until preferenceCount).map { getPreference(it) } }
                .single { it.fragment?.endsWith("BackupSettingsFragment") == true }.performClick()
        waitUntil { shown()?.findPreference<Preference>(app.getString(R.string.key_auto_backup_settings)) != null }
        return shown()!!
    }

    /**
     * Unique work named auto-backup that has not finished; cancelled work counts as finished and
     * drops out.
     */
    private fun pendingAutoBackups() =
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto-backup").get().filter { !it.state.isFinished }

    private fun waitForAutoBackupEvery(days: Long) = waitUntil("for one auto-backup every $days days") {
        // The stored interval is in milliseconds, so 14 days must equal 1,209,600,000.
        pendingAutoBackups().singleOrNull()?.let { work ->
            runBlocking(Dispatchers.IO) { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString()) }
                    ?.intervalDuration == TimeUnit.DAYS.toMillis(days)
        } == true
    }

    /** Builds the worker as WorkManager does and runs its doWork to the end. */
    private inline fun <reified W : ListenableWorker> runWorker(): ListenableWorker.Result {
        val manager = WorkManagerImpl.getInstance(app)
        val factory = manager.configuration.workerFactory
        // One run attempt with no input data or tags, using the configuration's executors and
        // updaters as WorkManager would for a real run.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
                manager.configuration.executor, manager.workTaskExecutor, factory,
                WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
                WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor))
        // startWork returns a future; get blocks until doWork ends and gives its Result.
        return factory.createWorkerWithDefaultFallback(app, W::class.java.name, params)!!.startWork().get()
    }
}
