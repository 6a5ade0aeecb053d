/*
 * Creates, lists, shares, imports and restores backups of the app's notification database. Each
 * backup is a folder under the app's files directory that holds metadata.json and a copy of
 * app.db; createBackup writes both, and backupDatabase and the import path share it. An import
 * copies a content URI into a temp file, unzips it, checks the metadata, stores it as a new backup
 * folder and then merges its notifications into the current database through applyBackup. Results
 * reach the UI through four ClearingLiveData event streams, which are posted from background
 * threads.
 */
package com.teltalix.unnotification.backup

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.d.CopyFailure
import com.teltalix.unnotification.d.StreamFailure
import com.teltalix.unnotification.database.Converters
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.DatabaseManager
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.ClearingLiveData
import com.teltalix.unnotification.util.logD
import com.teltalix.unnotification.util.logE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object BackupHelper : CoroutineScope {
    /**
     * Every suspend method switches to this context with withContext, so its work runs on the IO
     * dispatcher; importBackup launches directly in it.
     */
    override val coroutineContext = Dispatchers.IO + SupervisorJob()

    private var backupDirectoryName = "backups"
    private var backupFilePrefix = "unnotification_backup_"
    private var backupFileExtension = ".bak"

    /**
     * Receives true after each successful backup; the type is Any because only the arrival of the
     * event matters.
     */
    val backupSuccessEvents = ClearingLiveData<Any>()
    val backupErrorEvents = ClearingLiveData<Throwable>()
    /**
     * Null is posted when the descriptor had no underlying file descriptor, so importBackupFile
     * produced no backup.
     */
    val importedBackupEvents = ClearingLiveData<BackupFile?>()
    val importErrorEvents = ClearingLiveData<Throwable>()

    suspend fun backupDatabase(context: Context): BackupFile = withContext(coroutineContext) {
        // The count is stored in the metadata, so a backup can be described without opening its
        // database.
        val notificationCount = DefaultDatabase.dao.countNotifications()
        val metadata = BackupMetadata(notificationCount = notificationCount)
        createBackup(context, metadata).also {
            logD("Backup successful")
            backupSuccessEvents.postValue(true)
        }
    }

    suspend fun getBackupFiles(context: Context): List<BackupFile> =
        withContext(coroutineContext) {
            // Only entries whose names start with the backup prefix are read, which makeBackupName
            // guarantees for folders this code creates.
            getBackupDirectory(context).listFiles { _, name -> name.startsWith(backupFilePrefix) }
                ?.mapNotNull {
                    // A folder with missing or unparsable metadata is logged and dropped, so one
                    // bad folder does not empty the whole list.
                    try {
                        val metadataFile = File(it, "metadata.json")
                        val metadata =
                            Gson().fromJson(metadataFile.readText(), BackupMetadata::class.java)
                        BackupFile(it, metadata)
                    } catch (t: Throwable) {
                        logE("Error opening file", t)
                        null
                    }
                }
                ?.sorted()
                ?: emptyList()
        }

    suspend fun getBackupDirectorySpaceUsed(context: Context): Long? =
        withContext(coroutineContext) {
            // Null when the directory can't be listed. Each backup is a folder, so the files in
            // it are summed.
            getBackupDirectory(context).listFiles()?.sumOf { backup -> backup.walk().filter { it.isFile }.sumOf { it.length() } }
        }

    suspend fun deleteBackupFile(backupFile: BackupFile): Boolean =
        withContext(coroutineContext) {
            // deleteRecursively returns false if any part could not be removed; that value is both
            // logged and returned.
            backupFile.file.deleteRecursively().also {
                logD(
                    "Backup deleted: $it"
                )
            }
        }

    suspend fun zipBackupFilesForSharing(
        context: Context,
        backups: List<BackupFile>
    ): List<File> = withContext(coroutineContext) {
        return@withContext backups.map { backupFile ->
            val metadataFile = File(backupFile.file, "metadata.json")
            val databaseFile = File(backupFile.file, "app.db")
            val tempDirectory = File(context.cacheDir, "temp")
            tempDirectory.mkdir()
            // A zip left from an earlier share with the same name is overwritten, because
            // FileOutputStream truncates it.
            File(tempDirectory, "${backupFile.file.name}$backupFileExtension").also { zipFile ->
                FileOutputStream(zipFile).use { fos ->
                    ZipOutputStream(fos).use { zos ->
                        listOf(metadataFile, databaseFile).forEach { file ->
                            FileInputStream(file).use { fis ->
                                val entry = ZipEntry(file.name)
                                zos.putNextEntry(entry)
                                fis.copyTo(zos)
                            }
                        }
                    }
                }
            }
        }
    }

    suspend fun applyBackup(backupFile: BackupFile, progress: ((Int, Int) -> Unit)? = null) =
        withContext(coroutineContext) {
            // Open the backup's database and copy its notifications into the current one
            val tempDatabaseManager = DatabaseManager.restore(
                Application.app,
                backupFile,
                makeInstance = false
            )
            // The whole list is loaded before any insert, so size stays fixed as the total that
            // the progress callback reports.
            val notifications = tempDatabaseManager.getNotifications()
            val size = notifications.size
            // First, insert into the current database
            notifications.foldIndexed(progress) { index, progressAcc, next ->
                DefaultDatabase.dao.insertNotification(
                    next.notificationId,
                    next.packageName.orEmpty(),
                    next.appName.orEmpty(),
                    next.category,
                    next.color,
                    next.contentInfo,
                    next.subText,
                    next.contentText,
                    next.contentTitle,
                    next.number,
                    next.ticker,
                    next.timestamp,
                    next.style?.ordinal ?: LocalNotification.Style.NORMAL.ordinal,
                    next.bigContentTitle,
                    next.summaryText,
                    next.bigText,
                    Converters().fromStringArray(next.inboxLines),
                    next.conversationTitle,
                    next.messages?.let { Converters().toJson(it) }
                )
                // The insert returns the stored copy, never null. Progress is reported after each
                // row, so the first argument counts the rows inserted so far: with 100 rows the
                // last call is (100, 100).
                progressAcc?.invoke(index + 1, size)
                progressAcc
            }
            tempDatabaseManager.close()
        }

    fun importBackup(context: Context, uri: Uri) {
        // The call returns at once; callers learn the outcome only through importedBackupEvents or
        // importErrorEvents.
        launch {
            try {
                // When the resolver returns null, the block is skipped and neither event is
                // posted.
                context.contentResolver.openFileDescriptor(uri, "r")?.use { uriFile ->
                    importBackupFile(context, uriFile).also { backup ->
                        if (backup != null) {
                            // The merge finishes before the event is posted, so observers see the
                            // imported notifications already in the current database.
                            applyBackup(backup)
                        }
                        importedBackupEvents.postValue(backup)
                    }
                }
            } catch (t: Throwable) {
                logE("Error importing file", t)
                // Every failure along this path ends here, including CopyFailure, StreamFailure,
                // the extractor's SecurityException and Gson parse errors.
                importErrorEvents.postValue(t)
            }
        }
    }

    private fun importBackupFile(context: Context, uriFile: ParcelFileDescriptor): BackupFile? {
        // statSize is -1 when the size cannot be determined, so such descriptors are rejected
        // along with empty ones.
        if (uriFile.statSize <= 0) {
            // File is empty
            throw CopyFailure()
        }

        // Copy the URI file into a temp file so we can read using Zip
        uriFile.fileDescriptor?.also { fileDescriptor ->
            val tempFile = File.createTempFile("import_", null)
            FileInputStream(fileDescriptor).use { input ->
                tempFile.outputStream().use { input.copyTo(it) }
            }
            // tempFile now has the zip
            val tempZipDir = extractZipToTempDir(tempFile)
            tempFile.delete()

            try {
                val metadataFile = File(tempZipDir, "metadata.json")
                val metadata = Gson().fromJson(metadataFile.readText(), BackupMetadata::class.java)
                val backupDatabaseFile = File(tempZipDir, "app.db")
                // The import is accepted only if the metadata names this app's package, the
                // archive contained app.db, and the timestamp is non-zero.
                if (metadata.packageName != "com.teltalix.unnotification"
                    || !backupDatabaseFile.exists()
                    || metadata.timestamp == 0L
                ) {
                    throw StreamFailure()
                }
                // The extracted database is passed as source, so createBackup copies it rather
                // than the live database and keeps the imported metadata unchanged.
                return createBackup(context, metadata, backupDatabaseFile)
            } finally {
                // Removed whether the import is kept or rejected.
                tempZipDir.deleteRecursively()
            }
        }
        // Reached only when the descriptor has no file descriptor.
        return null
    }

    private fun createBackup(context: Context, metadata: BackupMetadata, source: File? = null): BackupFile {
        val backupDir = getBackupDirectory(context)
        // makeBackupName picks a folder name that is not yet in use, so an existing backup is
        // never written into.
        val backupFile = File(backupDir, makeBackupName(context)).apply {
            mkdirs()
        }
        val metadataFile = File(backupFile, "metadata.json")
        val metadataJson = Gson().toJson(metadata)
        metadataFile.writeText(metadataJson)
        // Without a source, the live database is read from the databases folder under the app's
        // data directory.
        val dataDirFile: File? = ContextCompat.getDataDir(context)
        val databasesDir = File(dataDirFile, "databases")
        // With a source, the import's extracted database is copied; otherwise the app's own app.db
        // is.
        val databaseFile = source ?: File(databasesDir, "app.db")
        val backupDatabaseFile = File(backupFile, "app.db")
        databaseFile.inputStream().use { input ->
            FileOutputStream(backupDatabaseFile).use { input.copyTo(it) }
        }
        return BackupFile(backupFile, metadata)
    }

    private fun extractZipToTempDir(zipFile: File): File {
        val tempDir = createTempDir("zip_", "")
        FileInputStream(zipFile).use { fis ->
            ZipInputStream(fis).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Entries are written flat under tempDir using their stored names.
                    val newFile = File(tempDir, entry.name)
                    // Safety check for Zip Path Traversal vulnerability
                    if (!newFile.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                        throw SecurityException("Possible zip path traversal attack")
                    }
                    FileOutputStream(newFile).use { fos ->
                        zis.copyTo(fos)
                    }
                    entry = zis.nextEntry
                }
                zis.closeEntry()
            }
        }
        return tempDir
    }

    private fun getBackupDirectory(context: Context): File {
        // mkdir does nothing if the folder already exists, so callers can rely on it on every
        // call.
        return File(context.filesDir, backupDirectoryName).apply {
            mkdir()
        }
    }

    private fun makeBackupName(context: Context): String {
        // Names are the prefix, the eight-digit day and a four-digit counter; the formatter uses
        // the device's default time zone.
        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        val files = getBackupDirectory(context).list()
        var num = 0
        // If the day's counters 0000 and 0001 are already taken, the loop stops at num = 2 and the
        // name ends in 0002.
        while (files?.find { it.contains(today + String.format("%04d", num)) } != null) {
            // Keep looking for a free file
            num++
        }
        return backupFilePrefix + today + String.format("%04d", num)
    }
}
