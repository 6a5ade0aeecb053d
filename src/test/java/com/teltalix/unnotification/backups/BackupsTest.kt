package com.teltalix.unnotification.backups

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.service.BackupService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J12: backup now, the backups screen and its actions, import from storage. */
@RunWith(RobolectricTestRunner::class)
class BackupsTest {

    @Before
    fun setUp() = resetState()

    @Test
    fun backupNowWritesTheLogAndPostsCompletion() {
        store("one", "two")
        Robolectric.buildService(BackupService::class.java, Intent(app, BackupService::class.java)).create().startCommand(0, 1)

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun posted() = manager.getNotification(NotificationHelper.summaryId)?.extras
        waitUntil { posted()?.getString(Notification.EXTRA_TITLE) == "Backup complete" }

        val dir = File(app.filesDir, "backups").listFiles()!!.single()
        val metadata = Gson().fromJson(File(dir, "metadata.json").readText(), BackupMetadata::class.java)
        assertEquals(listOf("com.teltalix.unnotification", 2, 2), listOf(metadata.packageName, metadata.version, metadata.notificationCount))
        SQLiteDatabase.openDatabase(File(dir, "app.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT contentText FROM LocalNotification ORDER BY contentText", null).use { c ->
                assertEquals(listOf("one", "two"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
            }
        }
        val backupFile = com.teltalix.unnotification.backup.BackupFile(dir, metadata)
        assertEquals("${backupFile.formattedDate} \u2022 ${backupFile.formattedSize}", posted()?.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun backupsScreenListsNewestFirstWithCountAndSize() {
        store("one")
        val older = backup(timestamp = 1_000_000_000_000)
        store("two", "three")
        val newer = backup(timestamp = 1_500_000_000_000)

        val rows = launch().openBackups().rowTexts()

        assertEquals(listOf(
                "${newer.formattedDate} | 3 notifications \u2022 ${newer.formattedSize}",
                "${older.formattedDate} | 1 notification \u2022 ${older.formattedSize}"), rows)
    }
}
