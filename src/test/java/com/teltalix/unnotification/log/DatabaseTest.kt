/*
 * Runs AutoDeleteWorker synchronously and opens hand-made version 1 databases to check the app's
 * migrations. autoDelete writes the chosen unit and value into AppPreferences, builds
 * WorkerParameters around an executor that runs tasks on the calling thread, and waits for doWork
 * with runBlocking. Stored rows carry their age in days as the title, so storedAges shows which
 * ages survived. For migrations, openV1 creates the version 1 table from v1Columns and add inserts
 * a row by column name; after each step, tables and row read back which tables exist and what the
 * row holds.
 */
package com.teltalix.unnotification.log

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.preference.PreferenceManager
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.backup.BackupMetadata
import com.teltalix.unnotification.database.DatabaseManager
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.database.migration1To2
import com.teltalix.unnotification.database.migration2To3
import com.teltalix.unnotification.database.migration3To4
import com.teltalix.unnotification.backups.resetState
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.worker.AutoDeleteWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** AutoDeleteWorker.doWork, and an old database opened through the app's migrations. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Before
    fun setUp() {
        // The app's start schedules its own auto-delete run; it must not race the one under test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        resetLog()
    }

    @After
    fun tearDown() = resetLog()

    /**
     * This is a millisecond timestamp a whole number of days before now; 0 gives the current
     * moment.
     */
    private fun daysAgo(days: Int) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())

    private fun store(vararg ages: Int) = runBlocking {
        // The age in days is stored as the title, which storedAges parses back.
        ages.forEach { DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.chat", contentTitle = "$it", timestamp = daysAgo(it))) }
    }

    private fun autoDelete(unit: AppPreferences.TimeUnit, value: Int): ListenableWorker.Result {
        AppPreferences[app].run { autoDeleteTimeUnit = unit; autoDeleteTimeValue = value }
        // Each submitted task runs at once on the calling thread, so no background thread is
        // involved.
        val direct = Executor { it.run() }
        // The two trailing lambdas are the progress and foreground updaters; each returns a new
        // future that is never completed.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct,
                WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
                { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        // runBlocking waits for the suspending doWork, so its Result is returned directly.
        return runBlocking { AutoDeleteWorker(app, params).doWork() }
    }

    /**
     * Sorting makes the check independent of the order in which the DAO returns rows.
     */
    private fun storedAges() = rows().map { it.contentTitle!!.toInt() }.sorted()

    @Test
    fun autoDeleteWithThreeDaysRemovesATenDayOldRowAndKeepsToday() {
        // With three days, the 10-day row is older than the limit and is removed, while the 0-day
        // row stays.
        store(0, 10)
        assertEquals(ListenableWorker.Result.success(), autoDelete(AppPreferences.TimeUnit.DAYS, 3))
        assertEquals(listOf(0), storedAges())
    }

    @Test
    fun autoDeleteCountsWeeksMonthsAndYearsInDays() {
        // With value 2 the limits come to 14 days for weeks, 60 for months and 730 for years, and
        // each pair sits one day either side of its limit, e.g. 13 is kept and 15 removed for
        // weeks.
        for ((unit, kept, removed) in listOf(Triple(AppPreferences.TimeUnit.WEEKS, 13, 15),
                Triple(AppPreferences.TimeUnit.MONTHS, 59, 61), Triple(AppPreferences.TimeUnit.YEARS, 729, 731))) {
            // Each unit starts from an empty log, so rows from earlier pairs do not mix in.
            resetLog()
            store(kept, removed)
            autoDelete(unit, 2)
            assertEquals("$unit", listOf(kept), storedAges())
        }
    }

    @Test
    fun storageTrimDeletesBatchesUntilTheFileFitsOrTheLogIsEmpty() {
        resetState() // links this test's databases/app.db, which the worker measures, to the open log
        runBlocking {
            // There are nine rows, each with 20,000 characters of text (a one-digit number and a
            // space, repeated 10,000 times), so deleting rows shrinks the file measurably.
            repeat(9) { DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.chat",
                    contentTitle = "$it", contentText = "$it ".repeat(10_000), timestamp = daysAgo(0))) }
        }
        val key = app.getString(R.string.key_auto_delete_storage_value)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The size limit is set to 60,000 bytes below the file's current length, so the worker has
        // to delete rows.
        prefs.edit().putInt(key, app.getDatabasePath("app.db").length().toInt() - 60_000).commit()
        try {
            // Fewer than ten rows: batches of one, until the file fits
            assertEquals(ListenableWorker.Result.success(), autoDelete(AppPreferences.TimeUnit.DAYS, 3))
            // Nine rows were stored, so 1 to 8 left means some were removed but deletion stopped
            // before emptying the log.
            assertTrue("${storedAges().size} rows left", storedAges().size in 1..8)
            // Smaller than an empty log: ends once the log is empty
            prefs.edit().putInt(key, 1).commit()
            assertEquals(ListenableWorker.Result.success(), autoDelete(AppPreferences.TimeUnit.DAYS, 3))
            assertEquals(emptyList<Int>(), storedAges())
        } finally {
            // The limit is removed in finally, so a failed assertion does not leave it set for
            // later tests.
            prefs.edit().remove(key).commit()
        }
    }

    /** The version 1 table that migration1To2 copies from. */
    private val v1Columns = listOf("notificationId", "packageName", "appName", "category", "color", "contentInfo", "subText", "contentText",
            "contentTitle", "number", "ticker", "timestamp", "style", "bigContentTitle", "summaryText", "bigPictureLargeIcon",
            "bigPicture", "bigText", "inboxLines", "conversationTitle", "messages") +
            listOf("largeIcon", "smallIcon").flatMap { icon -> listOf("type", "tint", "bitmap", "resId", "resPackage", "data", "uri").map { "${icon}_$it" } }

    /**
     * A null path gives an in-memory database; onCreate makes the table with untyped columns after
     * the id, and onUpgrade does nothing because the helper is always opened at version 1.
     */
    private fun openV1(path: String?) = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app)
            .name(path).callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) =
                        db.execSQL("CREATE TABLE LocalNotification (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ${v1Columns.joinToString()})")
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build())

    /**
     * Inserts one row using the map's keys as column names and its values as bind arguments, one
     * placeholder per key; both come from the same map, so their order matches.
     */
    private fun SupportSQLiteDatabase.add(row: Map<String, Any>) = execSQL("INSERT INTO LocalNotification (${row.keys.joinToString()})" +
            " VALUES (${row.keys.joinToString { "?" }})", row.values.toTypedArray())

    @Test
    fun aVersionOneBackupOpensMigratedToFourWithItsRows() {
        // The backup folder gets a version 1 app.db with two rows: one with notificationId 7 and
        // style 2, and one with no notificationId and style 0.
        val dir = File(app.cacheDir, "backup").apply { mkdirs() }
        openV1(File(dir, "app.db").path).run {
            writableDatabase.add(mapOf("notificationId" to 7, "packageName" to "com.example.chat", "appName" to "Chat", "color" to 0, "number" to 0,
                    "contentTitle" to "Old", "timestamp" to daysAgo(400), "style" to 2, "bigText" to "Long ago"))
            writableDatabase.add(mapOf("packageName" to "com.example.news", "appName" to "News", "color" to 0, "number" to 0,
                    "contentTitle" to "Older", "timestamp" to daysAgo(500), "style" to 0))
            close()
        }

        app.getDatabasePath("app.db").parentFile!!.mkdirs() // made by the app's own database on first use
        // The version 1 file is restored, and the rows read back through the current DAO show that
        // it was migrated.
        val manager = DatabaseManager.restore(app, BackupFile(dir, BackupMetadata()), false)
        val restored = runBlocking { manager.dao.getAllNotifications() }
        manager.close()

        // The row with no notificationId reads back as 0, style 2 becomes BIG_TEXT and 0 becomes
        // NORMAL, and the missing bigText stays null.
        assertEquals(listOf(listOf(7, "Chat", "Old", LocalNotification.Style.BIG_TEXT, "Long ago"), listOf(0, "News", "Older", LocalNotification.Style.NORMAL, null)),
                restored.map { listOf(it.notificationId, it.appName, it.contentTitle, it.style, it.bigText) })
        // The restored copy is named after the backup folder's modification time and sits in the
        // databases folder, and its schema version is 4.
        SQLiteDatabase.openDatabase(app.getDatabasePath("${dir.lastModified()}.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(4, it.version)
        }
    }

    /** The notification tables, without FTS shadow tables. */
    private fun SupportSQLiteDatabase.tables() = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE '%LocalNotification%'").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.filterNot { it.matches(Regex(".*_(content|segments|segdir|docsize|stat)")) }.toList()
    }

    /** Every column of the only row of [table], by name (listed, as a cached SELECT * keeps old columns). */
    private fun SupportSQLiteDatabase.row(table: String): Map<String, String?> {
        val columns = query("PRAGMA table_info($table)").use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }
        // The test fails unless there is exactly one row; each column name is then mapped to its
        // value read as a string.
        return query("SELECT ${columns.joinToString()} FROM $table").use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            columns.indices.associate { columns[it] to c.getString(it) }
        }
    }

    @Test
    fun eachMigrationStepKeepsEveryValueInItsColumn() {
        // The migrations are called directly on this open database one step at a time, and the
        // tables and the row are checked after each step.
        val helper = openV1(null)
        val db = helper.writableDatabase
        // Each column holds its own name, so a value landing in another column shows.
        val expected = v1Columns.associateWith { it }
        db.add(expected)

        // Step 1 to 2 leaves only LocalNotification2, with every value still under its own column
        // name.
        migration1To2.migrate(db)
        assertEquals(listOf("LocalNotification2"), db.tables())
        assertEquals(expected, db.row("LocalNotification2"))

        migration2To3.migrate(db)
        assertEquals(listOf("LocalNotification"), db.tables())
        // Step 2 to 3 leaves only LocalNotification, with a new snoozed column that is null for
        // the old row.
        assertEquals(expected + ("snoozed" to null), db.row("LocalNotification"))

        migration3To4.migrate(db)
        assertEquals(listOf("LocalNotification"), db.tables())
        // Step 3 to 4 ends with exactly the original columns, so snoozed is gone and no value has
        // moved.
        assertEquals(expected, db.row("LocalNotification"))
        helper.close()
    }
}
