/*
 * Implements the notification database on one full-text-search table of stored notifications. The
 * open helper callback creates, validates and migrates that table. On each open it also records
 * the connection and starts invalidation tracking. The tracker maps the virtual table to its
 * content shadow table so observers learn of changes. Access to the table goes through one lazily
 * created DAO shared by all callers, and clearAllTables empties the table and then compacts the
 * file.
 */
package com.teltalix.unnotification.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the double-checked creation below publishes a fully built DAO to other threads.
     */
    private volatile NotificationDao dao;

    @Override
    public NotificationDao notificationDao() {
        // Fast path without locking; only the first callers take the lock, and the second null
        // check inside stops two threads from each creating a DAO.
        if (this.dao != null) {
            return this.dao;
        } else {
            synchronized (this) {
                if (this.dao == null) {
                    this.dao = new NotificationDaoImpl(this);
                }
                return this.dao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since the delete, checkpoint and VACUUM below can
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `LocalNotification`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even if the delete fails, so the transaction opened above is always closed.
            super.endTransaction();
            // A full WAL checkpoint writes pending log pages into the main file, so the VACUUM
            // that follows can reclaim the freed space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap(1);
        // Writes to an FTS4 table land in its content shadow table, so changes there are reported
        // as changes to LocalNotification.
        shadowTablesMap.put("LocalNotification", "LocalNotification_content");
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "LocalNotification");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 4; the two hashes passed after this delegate are compared with the stored
        // identity to decide whether migration or validation is needed.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The column list here must stay identical to the SQL in onValidateSchema, or
                // validation reports a mismatch on open.
                db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `LocalNotification` USING FTS4(`notificationId` INTEGER NOT NULL, `packageName` TEXT, `appName` TEXT, `category` TEXT, `color` INTEGER NOT NULL, `contentInfo` TEXT, `subText` TEXT, `contentText` TEXT, `contentTitle` TEXT, `number` INTEGER NOT NULL, `ticker` TEXT, `timestamp` INTEGER NOT NULL, `style` INTEGER, `bigContentTitle` TEXT, `summaryText` TEXT, `bigPictureLargeIcon` BLOB, `bigPicture` BLOB, `bigText` TEXT, `inboxLines` TEXT, `conversationTitle` TEXT, `messages` TEXT, `largeIcon_type` INTEGER, `largeIcon_tint` INTEGER, `largeIcon_bitmap` BLOB, `largeIcon_resId` INTEGER, `largeIcon_resPackage` TEXT, `largeIcon_data` BLOB, `largeIcon_uri` TEXT, `smallIcon_type` INTEGER, `smallIcon_tint` INTEGER, `smallIcon_bitmap` BLOB, `smallIcon_resId` INTEGER, `smallIcon_resPackage` TEXT, `smallIcon_data` BLOB, `smallIcon_uri` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash in row 42; it must equal the first hash passed
                // to RoomOpenHelper.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4adf92fdff952ebc462aba2cf194cb0a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops the table, then lets each registered callback react to the destructive
                // migration.
                db.execSQL("DROP TABLE IF EXISTS `LocalNotification`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();

                    for (int i = 0; i < size; ++i) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection and invalidation tracker are set up before user callbacks run, so
                // those callbacks already see a working database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();

                    for (int i = 0; i < size; ++i) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes the FTS sync triggers before migration steps run on the table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column names expected in the FTS table; they must match the columns in the
                // create SQL.
                HashSet columns = new HashSet(36);
                columns.add("notificationId");
                columns.add("packageName");
                columns.add("appName");
                columns.add("category");
                columns.add("color");
                columns.add("contentInfo");
                columns.add("subText");
                columns.add("contentText");
                columns.add("contentTitle");
                columns.add("number");
                columns.add("ticker");
                columns.add("timestamp");
                columns.add("style");
                columns.add("bigContentTitle");
                columns.add("summaryText");
                columns.add("bigPictureLargeIcon");
                columns.add("bigPicture");
                columns.add("bigText");
                columns.add("inboxLines");
                columns.add("conversationTitle");
                columns.add("messages");
                columns.add("largeIcon_type");
                columns.add("largeIcon_tint");
                columns.add("largeIcon_bitmap");
                columns.add("largeIcon_resId");
                columns.add("largeIcon_resPackage");
                columns.add("largeIcon_data");
                columns.add("largeIcon_uri");
                columns.add("smallIcon_type");
                columns.add("smallIcon_tint");
                columns.add("smallIcon_bitmap");
                columns.add("smallIcon_resId");
                columns.add("smallIcon_resPackage");
                columns.add("smallIcon_data");
                columns.add("smallIcon_uri");
                // The expected info combines the table name, the column set and the create SQL,
                // and is compared with what the open database reports.
                FtsTableInfo expected = new FtsTableInfo("LocalNotification", columns, "CREATE VIRTUAL TABLE IF NOT EXISTS `LocalNotification` USING FTS4(`notificationId` INTEGER NOT NULL, `packageName` TEXT, `appName` TEXT, `category` TEXT, `color` INTEGER NOT NULL, `contentInfo` TEXT, `subText` TEXT, `contentText` TEXT, `contentTitle` TEXT, `number` INTEGER NOT NULL, `ticker` TEXT, `timestamp` INTEGER NOT NULL, `style` INTEGER, `bigContentTitle` TEXT, `summaryText` TEXT, `bigPictureLargeIcon` BLOB, `bigPicture` BLOB, `bigText` TEXT, `inboxLines` TEXT, `conversationTitle` TEXT, `messages` TEXT, `largeIcon_type` INTEGER, `largeIcon_tint` INTEGER, `largeIcon_bitmap` BLOB, `largeIcon_resId` INTEGER, `largeIcon_resPackage` TEXT, `largeIcon_data` BLOB, `largeIcon_uri` TEXT, `smallIcon_type` INTEGER, `smallIcon_tint` INTEGER, `smallIcon_bitmap` BLOB, `smallIcon_resId` INTEGER, `smallIcon_resPackage` TEXT, `smallIcon_data` BLOB, `smallIcon_uri` TEXT)");
                FtsTableInfo existing = FtsTableInfo.read(db, "LocalNotification");
                // On a mismatch, returns an invalid result whose message shows both versions,
                // which makes opening the database fail; otherwise returns valid with no message.
                return !expected.equals(existing) ? new RoomOpenHelper.ValidationResult(false, "LocalNotification(com.teltalix.unnotification.database.model.LocalNotification).\n Expected:\n" + expected + "\n Found:\n" + existing) : new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4adf92fdff952ebc462aba2cf194cb0a", "271d9b63dfe7d12dd766ea95bd232923");
        // Passes the database name and this callback to the configured factory, which builds the
        // actual SQLite helper.
        SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelperCallback).build();
        return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
    }
}
