/*
 * End-to-end tests of backups under Robolectric. They cover BackupService's backup now, which
 * writes a folder with metadata and a copy of the log and posts a completion notification, and the
 * backups screen's order and row text. They also cover the action sheet's share, merge and delete,
 * importing a .bak from storage and bad files, and long-press selection with its action mode after
 * a delete and across recreation. Each test starts from resetState and closes its activities
 * after, and most build their backups with store and backup.
 */
package com.teltalix.unnotification.backups

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.service.BackupService
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.backups.BackupsFragment
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.closeActivities
import com.teltalix.unnotification.setUpActivity
import androidx.core.view.isVisible
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Backup now, the backups screen and its actions, import from storage. */
@RunWith(RobolectricTestRunner::class)
class BackupsTest {

    @Before
    fun setUp() = resetState()

    @After
    fun tearDown() = closeActivities()

    @Test
    fun backupNowWritesTheLogAndPostsCompletion() {
        store("one", "two")
        // create then startCommand runs the service as the system would for one start, with start
        // id 1.
        val service = Robolectric.buildService(BackupService::class.java, Intent(app, BackupService::class.java)).create().startCommand(0, 1).get()

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun posted() = manager.getNotification(NotificationHelper.summaryId)?.extras
        // The service stops itself once its intent is handled: only after the backup is done
        waitUntil { shadowOf(service).isStoppedBySelf }
        assertEquals("Backup complete", posted()?.getString(Notification.EXTRA_TITLE))

        val dir = File(app.filesDir, "backups").listFiles()!!.single()
        val metadata = Gson().fromJson(File(dir, "metadata.json").readText(), BackupMetadata::class.java)
        // Two notifications were stored, so the count must be 2, and the folder must carry version
        // 2, the version the cleanup worker keeps.
        assertEquals(listOf("com.teltalix.unnotification", 2, 2), listOf(metadata.packageName, metadata.version, metadata.notificationCount))
        SQLiteDatabase.openDatabase(File(dir, "app.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT contentText FROM LocalNotification ORDER BY contentText", null).use { c ->
                assertEquals(listOf("one", "two"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
            }
        }
        val backupFile = com.teltalix.unnotification.backup.BackupFile(dir, metadata)
        // The notification text is the date and size joined by a bullet, as BackupFile formats the
        // new folder.
        assertEquals("${backupFile.formattedDate} \u2022 ${backupFile.formattedSize}", posted()?.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun backupsScreenListsNewestFirstWithCountAndSize() {
        store("one")
        val older = backup(timestamp = 1_000_000_000_000)
        store("two", "three")
        // The timestamps fix the order, so the newer row comes first; it holds 3 notifications,
        // the older holds 1 and uses the singular.
        val newer = backup(timestamp = 1_500_000_000_000)

        val rows = launch().openBackups().rowTexts()

        assertEquals(listOf(
                "${newer.formattedDate} | 3 notifications \u2022 ${newer.formattedSize}",
                "${older.formattedDate} | 1 notification \u2022 ${older.formattedSize}"), rows)
    }

    @Test
    fun actionSheetExportSharesABakZip() {
        store("one")
        val made = backup()
        val activity = launch().openBackups()

        // Row 0 is the only backup; sharing it must offer one .bak named after the folder, holding
        // metadata.json then app.db.
        activity.sheetAction(0, R.id.shareButton)

        val (send, zips) = activity.shared()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("${made.file.name}.bak", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        assertEquals(listOf(listOf("metadata.json", "app.db")), zips)
    }

    @Test
    fun actionSheetImportMergesTheBackupIntoTheLog() {
        store("one", "two")
        backup()
        // The backup holds one and two; after the log is cleared and three is stored, applying it
        // must merge, giving all three texts and a report of 2 imported.
        runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
        store("three")
        val activity = launch().openBackups()

        activity.sheetAction(0, R.id.applyToLogButton)

        waitUntil { activity.snackbarText() == "Imported 2 notifications" }
        assertEquals(listOf("one", "three", "two"), storedTexts())
    }

    @Test
    fun bakFromStorageIsKeptMergedAndViewedReadOnly() {
        store("one")
        val made = backup()
        val picked = runBlocking { BackupHelper.zipBackupFilesForSharing(app, listOf(made)) }.single()
                .copyTo(File(app.filesDir, "picked.bak"))
        // The zip is copied out and the original folder deleted, so the import itself must
        // recreate a backup folder whose metadata equals the original's.
        made.file.deleteRecursively()
        runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
        store("two")
        val activity = launch()

        BackupHelper.importBackup(activity, Uri.fromFile(picked))
        waitUntil { activity.snackbarText() == "Import complete" }
        assertEquals(listOf("one", "two"), storedTexts())
        val kept = File(app.filesDir, "backups").listFiles()!!.single()
        assertEquals(made.metadata, Gson().fromJson(File(kept, "metadata.json").readText(), BackupMetadata::class.java))

        // The snackbar action opens the kept backup in AppListFragment with settings, snoozed and
        // donate hidden.
        activity.clickSnackbarAction()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.container) as AppListFragment
        assertEquals(kept, shown.backupFile?.file)
        val menu = shown.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(listOf(false, false, false), listOf(R.id.settings, R.id.showSnoozed, R.id.donate).map { menu.findItem(it).isVisible })
        // Only the divider: no ItemTouchHelper, so no swipe to delete
        assertEquals(1, shown.requireView().findViewById<RecyclerView>(R.id.recyclerView).itemDecorationCount)
    }

    @Test
    fun badFilesGetTheirMessages() {
        val activity = launch()
        fun import(name: String, bytes: ByteArray): String? {
            val file = File(app.filesDir, name).apply { writeBytes(bytes) }
            BackupHelper.importBackup(activity, Uri.fromFile(file))
            waitUntil { activity.snackbarTexts().isNotEmpty() }
            // Each snackbar gets 5 s of looper time to close before the next import, so the next
            // wait sees that import's own message.
            return activity.snackbarText().also { idleFor(5000) }
        }

        // An empty file, a zip from another package name and bytes that are not a zip each get
        // their own message, and none leaves a backup folder.
        assertEquals("The import file was invalid", import("empty.bak", ByteArray(0)))
        assertEquals("Incorrect file format", import("other.bak", zip(BackupMetadata(packageName = "com.example.other"))))
        assertEquals("Error importing the file", import("text.bak", "not a zip".toByteArray()))
        assertEquals(emptyList<String>(), backupDirs())
    }

    @Test
    fun eachDeleteRemovesItsOwnFilesWhenItsSnackbarClosesUnlessUndone() {
        store("one")
        backup(timestamp = 1_000_000_000_000)
        backup(timestamp = 1_500_000_000_000)
        val dirs = backupDirs()
        val activity = launch().openBackups()

        activity.sheetAction(0, R.id.deleteButton)
        waitUntil { activity.rowTexts().size == 1 }
        assertEquals("1 backup deleted", activity.snackbarText())
        // The row disappears at once, but its folder stays until the snackbar closes.
        assertEquals(dirs, backupDirs())
        // A second delete while the first snackbar shows: the first one's files go, the second one's wait
        activity.sheetAction(0, R.id.deleteButton)
        waitUntil { activity.rowTexts().isEmpty() && backupDirs().size == 1 }
        activity.clickSnackbarAction()
        waitUntil { activity.rowTexts().size == 1 }
        // After undo brings back the second row and the snackbar times out, only dirs[0] remains:
        // row 0, the newer backup, was the first one deleted.
        idleFor(5000)
        assertEquals(listOf(dirs[0]), backupDirs())
    }

    @Test
    fun longPressSelectionOfTwoSharesOrDeletesBoth() {
        store("one")
        backup(timestamp = 1_000_000_000_000)
        backup(timestamp = 1_500_000_000_000)
        val activity = launch().openBackups()

        activity.selectBoth()
        assertEquals("2 selected", activity.actionMode().title)
        activity.clickActionItem(R.id.share)
        val (send, zips) = activity.shared()
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, 2), listOf(send.action, zips.size))

        activity.selectBoth()
        activity.clickActionItem(R.id.delete)
        assertEquals("2 backups deleted", activity.snackbarText())
        // The 5 s idle lets the snackbar close, after which both folders must go.
        idleFor(5000)
        waitUntil { backupDirs().isEmpty() }
    }

    @Test
    fun longPressAfterADeleteSelectsThePressedRowTitledAndKeptOnRotation() {
        store("one")
        backup(timestamp = 1_000_000_000_000)
        backup(timestamp = 1_500_000_000_000)
        val controller = setUpActivity(MainActivity::class.java)
        val activity = controller.get().openBackups()
        activity.sheetAction(0, R.id.deleteButton)
        waitUntil { activity.rowTexts().size == 1 }

        activity.touch(activity.row(0), MotionEvent.ACTION_DOWN)
        // A one-second hold between down and up is a long press, which starts selection on the row
        // that remains.
        idleFor(1000)
        activity.touch(activity.row(0), MotionEvent.ACTION_UP)
        idleFor(500)
        assertTrue(activity.row(0).findViewById<View>(R.id.checkmark).isVisible)
        assertEquals("1 selected", activity.actionMode().title)

        // Recreating the activity, as on rotation, must keep the selection and its action-mode
        // title.
        val rotated = controller.recreate().get()
        waitUntil { rotated.rowTexts().size == 1 }
        assertEquals("1 selected", rotated.actionMode().title)
    }

    /**
     * Touches land 10 px inside the row's top-left corner and are dispatched through the
     * RecyclerView, so its item touch handling sees them.
     */
    private fun MainActivity.touch(view: View, action: Int) = list()!!.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), action, view.left + 10f, view.top + 10f, 0))

    private fun MainActivity.selectBoth() {
        touch(row(0), MotionEvent.ACTION_DOWN)
        idleFor(1000)
        touch(row(0), MotionEvent.ACTION_UP)
        // Once the long press on row 0 has started selection, a plain tap on row 1 adds it.
        touch(row(1), MotionEvent.ACTION_DOWN)
        touch(row(1), MotionEvent.ACTION_UP)
        idleFor(500)
    }

    /**
     * Reads BackupsFragment's private actionMode field; the cast fails when no action mode is
     * active.
     */
    private fun MainActivity.actionMode() =
            BackupsFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(backups()) as ActionMode

    private fun MainActivity.clickActionItem(id: Int) {
        // performIdentifierAction runs the menu item as a click on it would.
        actionMode().menu.performIdentifierAction(id, 0)
        idleFor(500)
    }
}
