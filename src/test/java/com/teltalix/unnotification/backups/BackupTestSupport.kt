package com.teltalix.unnotification.backups

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

// Shared by this folder's tests.

val app get() = RuntimeEnvironment.getApplication()

/**
 * DefaultDatabase and AppPreferences outlive the per-test Application: clears the log and the
 * preferences, and links this test's databases/app.db (which the backups copy) to the open log.
 */
fun resetState() {
    AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AppPreferences[app].apply { isOnboarded = true; isDidShowNotifLogMessage = true }
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, AppNotificationListenerService::class.java).flattenToString())
    runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
    val db = DatabaseImpl::class.java.getDeclaredField("db").apply { isAccessible = true }.get(DefaultDatabase) as AppDatabase
    val live = File(db.openHelper.writableDatabase.path!!)
    val here = File(app.dataDir, "databases/app.db")
    if (live.canonicalFile != here.canonicalFile) {
        here.parentFile!!.mkdirs()
        Files.createSymbolicLink(here.toPath(), live.toPath())
    }
}

fun store(vararg texts: String) = runBlocking {
    texts.forEach {
        DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.chat", appName = "Chat",
                contentText = it, timestamp = System.currentTimeMillis()))
    }
}

fun storedTexts() = runBlocking { DefaultDatabase.dao.getAllNotifications() }.map { it.contentText.orEmpty() }.sorted()

fun backup(timestamp: Long? = null): BackupFile {
    val made = runBlocking { BackupHelper.backupDatabase(app) }
    if (timestamp == null) return made
    val metadata = made.metadata.copy(timestamp = timestamp)
    File(made.file, "metadata.json").writeText(com.google.gson.Gson().toJson(metadata))
    return BackupFile(made.file, metadata)
}

fun backupDirs(): List<String> = File(app.filesDir, "backups").list()?.sorted() ?: emptyList()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.openBackups(): MainActivity = apply { startFragment(BackupsFragment()); waitUntil { rowTexts().isNotEmpty() } }

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun MainActivity.list(): androidx.recyclerview.widget.RecyclerView = findViewById(com.teltalix.unnotification.R.id.recyclerView)

/** Each backup row's two lines, top to bottom. */
fun MainActivity.rowTexts(): List<String> = list().run {
    (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }.map {
        it.findViewById<TextView>(com.teltalix.unnotification.R.id.backupTime).text.toString() + " | " +
                it.findViewById<TextView>(com.teltalix.unnotification.R.id.backupSize).text
    }
}

fun MainActivity.snackbarText(): String? =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

fun MainActivity.clickSnackbarAction() {
    window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    idleFor(1000)
}

fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)
