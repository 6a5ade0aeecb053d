/*
 * Helpers shared by the backup tests. resetState clears statics that survive Robolectric's
 * per-test application and points databases/app.db at the live log. store and backup write
 * notifications and backup folders. The MainActivity extensions open the backups screen, read and
 * tap its rows and action-sheet buttons, capture the share chooser and read snackbars. Waiting
 * goes through waitUntil and idleFor, which drive the main looper, and the database helpers block
 * with runBlocking on the dao.
 */
package com.teltalix.unnotification.backups

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.database.AppDatabase
import com.teltalix.unnotification.database.DatabaseImpl
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.backups.BackupsFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.startFragment
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.net.Uri
import com.teltalix.unnotification.ui.backups.BackupActionBottomSheetFragment
import com.teltalix.unnotification.setUpActivity
import org.junit.Assert.assertEquals
import java.io.File
import java.util.zip.ZipInputStream
import java.nio.file.Files
import java.time.Duration

// Shared by this folder's tests.

val app get() = RuntimeEnvironment.getApplication()

/**
 * DefaultDatabase, AppPreferences, the AndroidViewModel factory and FileProvider's roots outlive
 * the per-test Application: clears them, and links this test's databases/app.db (which
 * the backups copy) to the open log.
 */
fun resetState() {
    AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // Clearing the cached factory keeps AndroidViewModels from being built with the previous
    // test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Onboarding and the notification-log message are marked as already done, so a launch goes
    // straight to the app's screens.
    AppPreferences[app].apply { isOnboarded = true; isDidShowNotifLogMessage = true }
    // Listing the app's listener service in the secure enabled_notification_listeners setting
    // makes it count as an enabled notification listener.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, AppNotificationListenerService::class.java).flattenToString())
    runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
    val db = DatabaseImpl::class.java.getDeclaredField("db").apply { isAccessible = true }.get(DefaultDatabase) as AppDatabase
    val live = File(db.openHelper.writableDatabase.path!!)
    val here = File(app.dataDir, "databases/app.db")
    // When the live log is not already this test's databases/app.db, a symbolic link at that path
    // points to the live file, so backups copy the open log.
    if (live.canonicalFile != here.canonicalFile) {
        here.parentFile!!.mkdirs()
        Files.createSymbolicLink(here.toPath(), live.toPath())
    }
}

/**
 * Inserts one notification per text, all from the same fake chat package, each stamped with the
 * current time.
 */
fun store(vararg texts: String) = runBlocking {
    texts.forEach {
        DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.chat", appName = "Chat",
                contentText = it, timestamp = System.currentTimeMillis()))
    }
}

/**
 * Every stored content text, null as empty, sorted so comparisons ignore insertion order.
 */
fun storedTexts() = runBlocking { DefaultDatabase.dao.getAllNotifications() }.map { it.contentText.orEmpty() }.sorted()

/**
 * With a timestamp, rewrites the new folder's metadata.json with it and returns a BackupFile
 * carrying the changed metadata, giving backups a fixed order and date whatever the clock says.
 */
fun backup(timestamp: Long? = null): BackupFile {
    val made = runBlocking { BackupHelper.backupDatabase(app) }
    if (timestamp == null) return made
    val metadata = made.metadata.copy(timestamp = timestamp)
    File(made.file, "metadata.json").writeText(com.google.gson.Gson().toJson(metadata))
    return BackupFile(made.file, metadata)
}

/**
 * Names of the folders under files/backups, sorted; empty when that folder does not exist.
 */
fun backupDirs(): List<String> = File(app.filesDir, "backups").list()?.sorted() ?: emptyList()

fun launch(): MainActivity = setUpActivity(MainActivity::class.java).get()

/**
 * Returns once the list shows a row, so the caller needs at least one backup or this times out.
 */
fun MainActivity.openBackups(): MainActivity = apply { startFragment(BackupsFragment()); waitUntil { rowTexts().isNotEmpty() } }

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(what: String = "", done: () -> Boolean) {
    // The 30-second limit is wall-clock time; each pass advances the looper 20 ms and sleeps 10 ms
    // so work on other threads can progress.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun MainActivity.backups() = supportFragmentManager.findFragmentById(com.teltalix.unnotification.R.id.container) as? BackupsFragment

fun MainActivity.list(): androidx.recyclerview.widget.RecyclerView? = backups()?.view?.findViewById(com.teltalix.unnotification.R.id.recyclerView)

/** Each backup row's two lines, top to bottom. */
fun MainActivity.rowTexts(): List<String> = list()?.run {
    (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }.map {
        // Only rows attached as child views are read, ordered by their top edge.
        it.findViewById<TextView>(com.teltalix.unnotification.R.id.backupTime).text.toString() + " | " +
                it.findViewById<TextView>(com.teltalix.unnotification.R.id.backupSize).text
    }
} ?: emptyList()

/**
 * Index 0 is the topmost attached row; the list must be showing or the !! throws.
 */
fun MainActivity.row(index: Int): View = list()!!.run { (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }[index] }

/** A tap on a row, then on one of the action sheet's buttons. */
fun MainActivity.sheetAction(row: Int, button: Int) {
    row(row).performClick()
    // The half-second idles let the bottom sheet appear and the button's action run.
    idleFor(500)
    supportFragmentManager.fragments.filterIsInstance<BackupActionBottomSheetFragment>().single()
            .requireView().findViewById<View>(button).performClick()
    idleFor(500)
}

/** The share sheet's intent and the entries of each zip it offers. */
fun MainActivity.shared(): Pair<Intent, List<List<String>>> {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    val chooser = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    // Waits for the chooser to start; ACTION_SEND carries one stream Uri and ACTION_SEND_MULTIPLE
    // a list, and each Uri is opened through the content resolver to list its zip entry names in
    // order.
    val uris = if (send.action == Intent.ACTION_SEND_MULTIPLE) send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
    else listOf(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
    return send to uris.map { uri ->
        ZipInputStream(contentResolver.openInputStream(uri)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
    }
}

/**
 * Walks the whole decor view tree for Material snackbar text views; snackbarText takes the last
 * one in this traversal.
 */
fun MainActivity.snackbarTexts(): List<String> = window.decorView.views()
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

fun MainActivity.snackbarText(): String? = snackbarTexts().lastOrNull()

fun MainActivity.clickSnackbarAction() {
    // Clicks the first snackbar action found, then idles a second for its effects.
    window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    idleFor(1000)
}

fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

/** A .bak as another app or a tampered export would make it: [metadata], plus the other [entries]. */
fun zip(metadata: BackupMetadata, entries: Map<String, ByteArray> = mapOf("app.db" to ByteArray(8))): ByteArray =
        java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                (mapOf("metadata.json" to com.google.gson.Gson().toJson(metadata).toByteArray()) + entries).forEach { (name, data) ->
                    zip.putNextEntry(java.util.zip.ZipEntry(name))
                    // metadata.json is always the first entry, followed by the other entries in
                    // the map's order.
                    zip.write(data)
                }
            }
        }.toByteArray()
