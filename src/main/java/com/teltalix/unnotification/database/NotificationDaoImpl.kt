/*
 * Reads and writes stored notifications through hand-built SQL that binds and reads all 36 columns
 * in the one order COLUMN_NAMES fixes. Writes go through the four adapters inside inTransaction
 * and run on the transaction executor. Reads go through query on the query executor, and execute
 * picks the executor for both. Paged queries return factories whose data sources share one bound
 * statement and reload when the table changes. values and convertRows mirror each other over that
 * column order, with the two embedded icons in the last fourteen columns.
 */
package com.teltalix.unnotification.database

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.paging.LimitOffsetDataSource
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.room.util.StringUtil
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteStatement
import com.teltalix.unnotification.database.counts.LocalIcon
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable

/**
 * NotificationDao over the FTS4 table LocalNotification, written the way Room generates a DAO.
 * The row id is the table's rowid; largeIcon_* and smallIcon_* hold the two LocalIcons.
 *
 * Search: the text is an FTS MATCH expression over the stored notification text ("" matches all); times are
 * inclusive epoch millis. queryNewer* sort newest first, queryOlder* oldest first, queryLatest*
 * by app name A-Z and *InTimeRange by app name Z-A (each app newest first).
 */
class NotificationDaoImpl(private val __db: RoomDatabase) : NotificationDao {

    /**
     * Shared by the write path (values) and the read path (convertRows, readIcon), so a value is
     * turned into bytes or text and back the same way.
     */
    private val __converters = Converters()

    /**
     * Used by both insertNotification overloads. ABORT makes a clash on an existing rowid fail the
     * statement, and so the transaction, instead of overwriting the row.
     */
    private val __insertionAdapterOfLocalNotification = object : EntityInsertionAdapter<LocalNotification>(__db) {
        override fun createQuery() = "INSERT OR ABORT INTO `LocalNotification` ($COLUMNS) VALUES ($VALUES)"
        override fun bind(stmt: SupportSQLiteStatement, value: LocalNotification) = stmt.bindAll(values(value))
    }

    /**
     * Used only by replaceAll. A row whose rowid already exists is replaced whole, while an id of
     * 0 still becomes a new row through nullif in VALUES.
     */
    private val __insertionAdapterOfLocalNotification_1 = object : EntityInsertionAdapter<LocalNotification>(__db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `LocalNotification` ($COLUMNS) VALUES ($VALUES)"
        override fun bind(stmt: SupportSQLiteStatement, value: LocalNotification) = stmt.bindAll(values(value))
    }

    /**
     * Rows are matched by rowid alone, so only the entity's id matters when deleting; an id with
     * no row deletes nothing.
     */
    private val __deletionAdapterOfLocalNotification = object : EntityDeletionOrUpdateAdapter<LocalNotification>(__db) {
        override fun createQuery() = "DELETE FROM `LocalNotification` WHERE `rowid` = ?"
        override fun bind(stmt: SupportSQLiteStatement, value: LocalNotification) = stmt.bindLong(1, value.id.toLong())
    }

    private val __updateAdapterOfLocalNotification = object : EntityDeletionOrUpdateAdapter<LocalNotification>(__db) {
        // Sets every column except rowid, which gives 35 SET placeholders, and then puts the rowid
        // in the WHERE clause as the 36th.
        override fun createQuery() = "UPDATE OR ABORT `LocalNotification` SET " +
                COLUMN_NAMES.drop(1).joinToString(",") { "`$it` = ?" } + " WHERE `rowid` = ?"

        override fun bind(stmt: SupportSQLiteStatement, value: LocalNotification) {
            // values starts with the id, so dropping it lines the remaining 35 values up with SET
            // placeholders 1 to 35.
            stmt.bindAll(values(value).drop(1))
            // COLUMN_NAMES.size is 36, which is the index of the WHERE placeholder after the 35
            // SET values.
            stmt.bindLong(COLUMN_NAMES.size, value.id.toLong())
        }
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite yields them.
     */
    override suspend fun getAll(): List<LocalNotification> = execute(false) {
        query("SELECT rowid, * FROM LocalNotification", emptyList(), ::convertRows)
    }

    override suspend fun getAllNotifications(): List<LocalNotification> = execute(false) {
        query("SELECT rowid, * FROM LocalNotification ORDER BY timestamp DESC", emptyList(), ::convertRows)
    }

    override suspend fun getAllForPackage(packageName: String): List<LocalNotification> = execute(false) {
        query("SELECT rowid, * FROM LocalNotification WHERE packageName = ? ORDER BY timestamp DESC",
                listOf(packageName), ::convertRows)
    }

    /**
     * One row per app, holding its count and latest timestamp, with the app that has the newest
     * notification first. With MAX, SQLite reads the bare appName column from the row that holds
     * that maximum.
     */
    override fun getPreviews(): DataSource.Factory<Int, LocalNotificationCount> =
            paged("SELECT packageName, appName, COUNT(*) AS count, MAX(timestamp) AS timestamp"
                    + " FROM LocalNotification GROUP BY packageName ORDER BY timestamp DESC", emptyList()) { cursor ->
                val packageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName")
                val appName = CursorUtil.getColumnIndexOrThrow(cursor, "appName")
                val count = CursorUtil.getColumnIndexOrThrow(cursor, "count")
                val timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp")
                // Each call converts one page cursor, so the list is sized to that page's row
                // count.
                val result = ArrayList<LocalNotificationCount>(cursor.count)
                while (cursor.moveToNext()) {
                    result.add(LocalNotificationCount(cursor.getString(packageName), cursor.getString(appName),
                            cursor.getInt(count), cursor.getLong(timestamp)))
                }
                result
            }

    /**
     * count is bound as an integer through bindAll. In SQLite a negative LIMIT means no limit.
     */
    override suspend fun getRecentNotifications(count: Int): List<LocalNotification> = execute(false) {
        query("SELECT rowid, * FROM LocalNotification ORDER BY timestamp DESC LIMIT ?", listOf(count), ::convertRows)
    }

    override suspend fun countNotifications(): Int = execute(false) {
        // COUNT(*) returns one row; the 0 fallback covers only a cursor with none.
        query(COUNT_QUERY, emptyList()) { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    override suspend fun getOlderThan(timestamp: Long): List<LocalNotification> = execute(false) {
        // The bound is strict, so a row stamped exactly at timestamp is left out.
        query("SELECT rowid, * FROM LocalNotification WHERE timestamp < ?", listOf(timestamp), ::convertRows)
    }

    override suspend fun insertNotification(notificationId: Int,
                                            packageName: String,
                                            appName: String,
                                            category: String?,
                                            color: Int,
                                            contentInfo: String?,
                                            subText: String?,
                                            contentText: String?,
                                            contentTitle: String?,
                                            number: Int,
                                            ticker: String?,
                                            timestamp: Long,
                                            style: Int,
                                            bigContentTitle: String?,
                                            summaryText: String?,
                                            bigText: String?,
                                            inboxLines: String?,
                                            conversationTitle: String?,
                                            messages: String?): LocalNotification {
        // The raw column values go through the same converters the read path uses, so the returned
        // entity matches what a later read gives. Its id is left to the constructor's default
        // until the insert sets it.
        val notification = LocalNotification(
                notificationId = notificationId, packageName = packageName, appName = appName,
                category = category, color = color, contentInfo = contentInfo, subText = subText,
                contentText = contentText, contentTitle = contentTitle, number = number, ticker = ticker,
                timestamp = timestamp, style = __converters.intToStyle(style),
                bigContentTitle = bigContentTitle, summaryText = summaryText, bigText = bigText,
                inboxLines = __converters.toStringArray(inboxLines), conversationTitle = conversationTitle,
                messages = __converters.fromJsonList(messages))
        return execute(true) {
            // insertAndReturnId yields the rowid the row was stored under, and it is narrowed to
            // Int for the entity.
            inTransaction { notification.id = __insertionAdapterOfLocalNotification.insertAndReturnId(notification).toInt() }
            notification
        }
    }

    /**
     * Unlike the overload above, this one does not write the new rowid back into the entity.
     */
    override suspend fun insertNotification(notification: LocalNotification) = execute(true) {
        inTransaction { __insertionAdapterOfLocalNotification.insert(notification) }
    }

    override suspend fun updateNotification(notification: LocalNotification) = execute(true) {
        inTransaction { __updateAdapterOfLocalNotification.handle(notification) }
        // The affected-row count from handle is dropped so that the function yields Unit.
        Unit
    }

    override suspend fun updateNotifications(notifications: List<LocalNotification>) = execute(true) {
        // handleMultiple runs the UPDATE once per entity inside one transaction, so a failure part
        // way through rolls every update back.
        inTransaction { __updateAdapterOfLocalNotification.handleMultiple(notifications) }
        Unit
    }

    override suspend fun replaceAll(notifications: List<LocalNotification>) = execute(true) {
        // All rows go in inside one transaction, so any failure leaves the table as it was.
        inTransaction { __insertionAdapterOfLocalNotification_1.insert(notifications) }
    }

    override suspend fun deleteNotification(notification: LocalNotification) = execute(true) {
        inTransaction { __deletionAdapterOfLocalNotification.handle(notification) }
        Unit
    }

    override suspend fun deleteNotifications(notifications: List<LocalNotification>) = execute(true) {
        inTransaction { __deletionAdapterOfLocalNotification.handleMultiple(notifications) }
        Unit
    }

    /**
     * The whole log of one app, newest first, with no text or time filter.
     */
    override fun queryByPackage(packageName: String): DataSource.Factory<Int, LocalNotification> =
            paged("SELECT rowid, * FROM LocalNotification WHERE packageName = ? ORDER BY timestamp DESC",
                    listOf(packageName), ::convertRows)

    /**
     * The packageName parameter carries the FTS text. search matches it against the whole row, not
     * against the packageName column.
     */
    override fun queryNewerByPackage(packageName: String, startTime: Long, endTime: Long) =
            search(packageName, null, false, startTime, endTime, ORDER_NEWEST)

    /**
     * byCategories true adds the category IN list; the variants without categories pass false, so
     * no IN clause is written.
     */
    override fun queryNewerByPackageCategories(packageName: String, categories: List<String?>?, startTime: Long, endTime: Long) =
            search(packageName, categories, true, startTime, endTime, ORDER_NEWEST)

    override fun queryNewerByPackages(packageNames: List<String?>?, startTime: Long, endTime: Long) =
            searchPackages(packageNames, startTime, endTime, ORDER_NEWEST)

    override fun queryByPackageInTimeRange(packageName: String, startTime: Long, endTime: Long) =
            search(packageName, null, false, startTime, endTime, ORDER_APP_NAME_DESC)

    override fun queryByPackageCategoriesInTimeRange(packageName: String, categories: List<String?>?, startTime: Long, endTime: Long) =
            search(packageName, categories, true, startTime, endTime, ORDER_APP_NAME_DESC)

    override fun queryByPackagesInTimeRange(packageNames: List<String?>?, startTime: Long, endTime: Long) =
            searchPackages(packageNames, startTime, endTime, ORDER_APP_NAME_DESC)

    /**
     * beforeTime and afterTime are swapped into search's start and end order. The same swap holds
     * for every queryLatest* and queryOlder* method. For example, beforeTime 2000 and afterTime
     * 1000 become the range 1000 to 2000.
     */
    override fun queryLatestByPackage(packageName: String, beforeTime: Long, afterTime: Long) =
            search(packageName, null, false, afterTime, beforeTime, ORDER_APP_NAME_ASC)

    override fun queryLatestByPackageCategories(packageName: String, categories: List<String?>?, beforeTime: Long, afterTime: Long) =
            search(packageName, categories, true, afterTime, beforeTime, ORDER_APP_NAME_ASC)

    override fun queryLatestByPackages(packageNames: List<String?>?, beforeTime: Long, afterTime: Long) =
            searchPackages(packageNames, afterTime, beforeTime, ORDER_APP_NAME_ASC)

    override fun queryOlderByPackage(packageName: String, beforeTime: Long, afterTime: Long) =
            search(packageName, null, false, afterTime, beforeTime, ORDER_OLDEST)

    override fun queryOlderByPackageCategories(packageName: String, categories: List<String?>?, beforeTime: Long, afterTime: Long) =
            search(packageName, categories, true, afterTime, beforeTime, ORDER_OLDEST)

    override fun queryOlderByPackages(packageNames: List<String?>?, beforeTime: Long, afterTime: Long) =
            searchPackages(packageNames, afterTime, beforeTime, ORDER_OLDEST)

    override fun findByPackageAndId(packageName: String, notificationId: Int): LocalNotification? {
        // Runs on the caller's thread, unlike the suspend reads, which go through execute.
        __db.assertNotSuspendingTransaction()
        return query("SELECT rowid, * FROM LocalNotification WHERE packageName = ? AND notificationId = ?"
                + " ORDER BY timestamp DESC LIMIT 1", listOf(packageName, notificationId), ::convertRows).firstOrNull()
    }

    override fun getNotificationCount(): LiveData<Int> =
            __db.invalidationTracker.createLiveData(arrayOf("LocalNotification"), false, Callable {
                query(COUNT_QUERY, emptyList()) { if (it.moveToFirst()) it.getInt(0) else 0 }
            })

    /**
     * Text search, optionally within categories (a null list or null entries match nothing, as a
     * Room IN list would).
     */
    private fun search(text: String, categories: List<String?>?, byCategories: Boolean, startTime: Long, endTime: Long,
                       order: String): DataSource.Factory<Int, LocalNotification> {
        val sql = StringUtil.newStringBuilder()
        sql.append("SELECT rowid, * FROM LocalNotification WHERE")
        // An empty text filters nothing: FTS4 matches no row for MATCH ''.
        if (text.isNotEmpty()) sql.append(" LocalNotification MATCH ? AND")
        sql.append(" timestamp >= ? AND timestamp <= ?")
        // The two time bounds are the first arguments when no text is given.
        val args = mutableListOf<Any?>(startTime, endTime)
        // The text goes first because its MATCH placeholder comes before the two timestamp ones.
        // For example, text "ab*" with categories a and b gives the args ["ab*", start, end, a, b]
        // for MATCH ?, the two timestamp placeholders and IN (?,?).
        if (text.isNotEmpty()) args.add(0, text)
        if (byCategories) {
            sql.append(" AND category IN (")
            // A null list still writes one placeholder, bound to null below, so the SQL stays
            // valid and category IN (NULL) matches no row.
            StringUtil.appendPlaceholders(sql, categories?.size ?: 1)
            sql.append(")")
            args.addAll(categories ?: listOf(null))
        }
        // Each order constant begins with a space, so it can follow the last condition directly.
        sql.append(order)
        return paged(sql.toString(), args, ::convertRows)
    }

    private fun searchPackages(packageNames: List<String?>?, startTime: Long, endTime: Long,
                               order: String): DataSource.Factory<Int, LocalNotification> {
        val sql = StringUtil.newStringBuilder()
        sql.append("SELECT rowid, * FROM LocalNotification WHERE packageName IN (")
        StringUtil.appendPlaceholders(sql, packageNames?.size ?: 1)
        sql.append(") AND timestamp >= ? AND timestamp <= ?")
        sql.append(order)
        // Arguments follow the placeholder order: the package names first, then the two time
        // bounds. A null list binds a single null, which matches no package.
        return paged(sql.toString(), (packageNames ?: listOf(null)) + listOf(startTime, endTime), ::convertRows)
    }

    // Like Room's CoroutinesRoom.execute: runs on the database's executors, never the caller's thread
    private suspend fun <R> execute(inTransaction: Boolean, block: () -> R): R {
        // When a transaction is already open, the block runs at once on the current thread, so it
        // joins that transaction instead of switching to an executor.
        if (__db.isOpen && __db.inTransaction()) return block()
        // Writes use the transaction executor and reads the query executor.
        val executor = if (inTransaction) __db.transactionExecutor else __db.queryExecutor
        return withContext(executor.asCoroutineDispatcher()) { block() }
    }

    private fun <R> inTransaction(block: () -> R): R {
        __db.beginTransaction()
        try {
            // setTransactionSuccessful runs only after block returns. An exception skips it, so
            // endTransaction in finally rolls the work back, while a normal return commits.
            return block().also { __db.setTransactionSuccessful() }
        } finally {
            __db.endTransaction()
        }
    }

    private fun <R> query(sql: String, args: List<Any?>, read: (Cursor) -> R): R {
        // The query object comes from Room's pool. The finally block closes the cursor before
        // releasing the query back, so read must finish with the cursor before it returns.
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        statement.bindAll(args)
        // false means the cursor is not copied into memory, and null means there is no
        // cancellation signal.
        val cursor = DBUtil.query(__db, statement, false, null)
        try {
            return read(cursor)
        } finally {
            cursor.close()
            statement.release()
        }
    }

    private fun <T> paged(sql: String, args: List<Any?>, convert: (Cursor) -> List<T>): DataSource.Factory<Int, T> {
        // The statement is bound once here and shared by every data source the factory creates, so
        // each reload runs the same SQL with the same arguments.
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        statement.bindAll(args)
        return object : DataSource.Factory<Int, T>() {
            override fun create(): DataSource<Int, T> =
                    object : LimitOffsetDataSource<T>(__db, statement, false, "LocalNotification") {
                        override fun convertRows(cursor: Cursor): List<T> = convert(cursor)
                    }
        }
    }

    /**
     * SQLite arguments are 1-based, hence i + 1. Int and Long both bind as integers, ByteArray as
     * a blob, null as NULL, and any other value as its toString text.
     */
    private fun SupportSQLiteProgram.bindAll(args: List<Any?>) = args.forEachIndexed { i, arg ->
        when (arg) {
            null -> bindNull(i + 1)
            is Int -> bindLong(i + 1, arg.toLong())
            is Long -> bindLong(i + 1, arg)
            is ByteArray -> bindBlob(i + 1, arg)
            else -> bindString(i + 1, arg.toString())
        }
    }

    // Column values in COLUMN_NAMES order
    private fun values(n: LocalNotification): List<Any?> = listOf(
            n.id, n.notificationId, n.packageName, n.appName, n.category, n.color, n.contentInfo,
            n.subText, n.contentText, n.contentTitle, n.number, n.ticker, n.timestamp,
            __converters.styleToInt(n.style), n.bigContentTitle, n.summaryText,
            __converters.bitmapToBytes(n.bigPictureLargeIcon), __converters.bitmapToBytes(n.bigPicture),
            n.bigText, __converters.fromStringArray(n.inboxLines), n.conversationTitle,
            n.messages?.let { __converters.toJson(it) }
    ) + values(n.largeIcon) + values(n.smallIcon)

    /**
     * A missing icon becomes seven nulls, so the row still has 36 values and readIcon reads the
     * all-null columns back as null. The values follow ICON_COLUMNS order.
     */
    private fun values(icon: LocalIcon?): List<Any?> = if (icon == null) arrayOfNulls<Any>(7).toList() else listOf(
            icon.type, icon.tint, __converters.bitmapToBytes(icon.bitmap), icon.resId, icon.resPackage,
            icon.data, __converters.uriToString(icon.uri))

    private fun convertRows(cursor: Cursor): List<LocalNotification> {
        // Indices are looked up by name once per cursor, so the column order that rowid, * returns
        // does not matter; a missing column throws.
        val columnIndices = COLUMN_NAMES.map { CursorUtil.getColumnIndexOrThrow(cursor, it) }
        val result = ArrayList<LocalNotification>(cursor.count)
        while (cursor.moveToNext()) {
            // columnIndices follows COLUMN_NAMES: entries 0 to 21 are the plain columns, 22 to 28
            // the large icon and 29 to 35 the small icon, the same order values writes.
            result.add(LocalNotification(
                    id = cursor.getInt(columnIndices[0]),
                    notificationId = cursor.getInt(columnIndices[1]),
                    packageName = cursor.getString(columnIndices[2]),
                    appName = cursor.getString(columnIndices[3]),
                    category = cursor.getString(columnIndices[4]),
                    color = cursor.getInt(columnIndices[5]),
                    contentInfo = cursor.getString(columnIndices[6]),
                    subText = cursor.getString(columnIndices[7]),
                    contentText = cursor.getString(columnIndices[8]),
                    contentTitle = cursor.getString(columnIndices[9]),
                    number = cursor.getInt(columnIndices[10]),
                    ticker = cursor.getString(columnIndices[11]),
                    timestamp = cursor.getLong(columnIndices[12]),
                    style = __converters.intToStyle(cursor.getInt(columnIndices[13])),
                    bigContentTitle = cursor.getString(columnIndices[14]),
                    summaryText = cursor.getString(columnIndices[15]),
                    bigPictureLargeIcon = __converters.bytesToBitmap(cursor.getBlob(columnIndices[16])),
                    bigPicture = __converters.bytesToBitmap(cursor.getBlob(columnIndices[17])),
                    bigText = cursor.getString(columnIndices[18]),
                    inboxLines = __converters.toStringArray(cursor.getString(columnIndices[19])),
                    conversationTitle = cursor.getString(columnIndices[20]),
                    messages = __converters.fromJsonList(cursor.getString(columnIndices[21])),
                    largeIcon = readIcon(cursor, columnIndices.subList(22, 29)),
                    smallIcon = readIcon(cursor, columnIndices.subList(29, 36))
            ))
        }
        return result
    }

    // An embedded icon whose columns are all null is read back as null, as Room does
    private fun readIcon(cursor: Cursor, columnIndices: List<Int>): LocalIcon? {
        // The entries follow ICON_COLUMNS order, and a single non-null column is enough to build
        // an icon.
        if (columnIndices.all { cursor.isNull(it) }) return null
        return LocalIcon(
                type = cursor.getInt(columnIndices[0]),
                tint = cursor.getInt(columnIndices[1]),
                bitmap = __converters.bytesToBitmap(cursor.getBlob(columnIndices[2])),
                resId = cursor.getInt(columnIndices[3]),
                resPackage = cursor.getString(columnIndices[4]),
                data = cursor.getBlob(columnIndices[5]),
                uri = __converters.toUri(cursor.getString(columnIndices[6])))
    }

    companion object {
        /**
         * This order fixes the order of values(icon) and of readIcon's indices.
         */
        private val ICON_COLUMNS = listOf("type", "tint", "bitmap", "resId", "resPackage", "data", "uri")

        /**
         * 36 names: the 22 table columns, then the seven largeIcon_ and the seven smallIcon_
         * columns. values, convertRows and both adapters rely on this exact order.
         */
        private val COLUMN_NAMES = listOf("rowid", "notificationId", "packageName", "appName", "category",
                "color", "contentInfo", "subText", "contentText", "contentTitle", "number", "ticker",
                "timestamp", "style", "bigContentTitle", "summaryText", "bigPictureLargeIcon", "bigPicture",
                "bigText", "inboxLines", "conversationTitle", "messages") +
                ICON_COLUMNS.map { "largeIcon_$it" } + ICON_COLUMNS.map { "smallIcon_$it" }

        /**
         * Backquoted, comma-joined names for the INSERT column list.
         */
        private val COLUMNS = COLUMN_NAMES.joinToString(",") { "`$it`" }

        // A zero id inserts a new row under the next free rowid
        private val VALUES = "nullif(?, 0)" + ",?".repeat(COLUMN_NAMES.size - 1)

        private const val COUNT_QUERY = "SELECT COUNT(*) FROM LocalNotification"

        private const val ORDER_NEWEST = " ORDER BY timestamp DESC"
        private const val ORDER_OLDEST = " ORDER BY timestamp ASC"
        /**
         * COLLATE NOCASE compares app names without regard to case, and rows of the same name are
         * newest first.
         */
        private const val ORDER_APP_NAME_ASC = " ORDER BY appName COLLATE NOCASE ASC, timestamp DESC"
        private const val ORDER_APP_NAME_DESC = " ORDER BY appName COLLATE NOCASE DESC, timestamp DESC"
    }
}
