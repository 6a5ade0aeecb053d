/*
 * Checks backup rules through BackupHelper directly: imports of hand-built zips lacking a
 * database, lacking a timestamp or holding a path that leaves its folder, the space-used sum, and
 * how new backup folders are numbered. Each test starts from resetState, and import results come
 * from BackupHelper's LiveData events.
 */
package com.teltalix.unnotification.backups

import android.net.Uri
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.d.StreamFailure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/** The rules that backups rest on: the import checks, the backup name numbering, the zip entry check. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {

    @Before
    fun setUp() = resetState()

    /** Imports [bytes] as a file picked from storage; returns what the import reported. */
    private fun import(bytes: ByteArray): Any? {
        // Errors and imported backups land in one list; the wait ends at the first report, and
        // single() fails if the import reported more than one.
        val reports = mutableListOf<Any>()
        val errors = androidx.lifecycle.Observer<Throwable> { it?.let(reports::add) }
        val imported = androidx.lifecycle.Observer<Any?> { it?.let(reports::add) }
        BackupHelper.importErrorEvents.observeForever(errors)
        BackupHelper.importedBackupEvents.observeForever(imported)
        try {
            val file = File(app.filesDir, "picked.bak").apply { writeBytes(bytes) }
            BackupHelper.importBackup(app, Uri.fromFile(file))
            waitUntil { reports.isNotEmpty() }
            return reports.single()
        } finally {
            BackupHelper.importErrorEvents.removeObserver(errors)
            BackupHelper.importedBackupEvents.removeObserver(imported)
        }
    }

    @Test
    fun importRejectsAZipWithoutDatabaseOrTimestamp() {
        assertTrue(import(zip(BackupMetadata(), entries = emptyMap())) is StreamFailure)
        // The second zip has the default app.db entry but a zero timestamp, and must be rejected
        // just as the zip without a database is.
        assertTrue(import(zip(BackupMetadata(timestamp = 0))) is StreamFailure)
        assertEquals(emptyList<String>(), backupDirs())
    }

    @Test
    fun importRefusesAnEntryThatLeavesItsFolder() {
        val name = "escaped_${UUID.randomUUID()}"
        // The import must throw SecurityException for a ../ entry and leave nothing under that
        // random name in the JVM temp directory.
        assertTrue(import(zip(BackupMetadata(), mapOf("../$name" to ByteArray(1)))) is SecurityException)
        assertFalse(File(System.getProperty("java.io.tmpdir"), name).exists())
    }

    @Test
    fun spaceUsedSumsTheFilesInsideEachBackup() {
        store("one")
        val made = backup()
        assertEquals(made.file.listFiles()!!.sumOf { it.length() }, runBlocking { BackupHelper.getBackupDirectorySpaceUsed(app) })
    }

    @Test
    fun backupNamesCountOnFromTodaysHighestFreeNumber() {
        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        // Two folders from today take 0000 and 0001, and one from 1999 carries 0002; only today's
        // names count, so the next number must be 0002.
        listOf("${today}0000", "${today}0001", "199901010002").forEach {
            File(app.filesDir, "backups/unnotification_backup_$it").mkdirs()
        }

        assertEquals("unnotification_backup_${today}0002", backup().file.name)
    }
}
