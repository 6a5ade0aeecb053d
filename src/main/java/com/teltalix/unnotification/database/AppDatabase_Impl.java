package com.teltalix.unnotification.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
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
     * volatile lets the double-checked read below see a fully constructed NotificationDaoImpl
     * without taking the lock.
     */
    private volatile NotificationDao dao;

    @Override
    public NotificationDao notificationDao() {
        if (this.dao != null) {
            return this.dao;
        } else {
            synchronized (this) {
                // Checked again under the lock so concurrent callers never create a second dao.
                if (this.dao == null) {
                    this.dao = new NotificationDaoImpl(this);
                }
                return this.dao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `LocalNotification`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> hashMap = new HashMap(1);
        // The FTS virtual table is tracked through its _content shadow table, which holds the
        // actual rows, so writes there invalidate observers of LocalNotification.
        hashMap.put("LocalNotification", "LocalNotification_content");
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, hashMap, viewTables, "LocalNotification");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 4. The first hash passed below must equal the identity_hash that
        // createAllTables writes, or Room treats the schema as changed.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // onValidateSchema compares against this exact statement, so any column or type
                // change here must be copied there and into its column set.
                supportSQLiteDatabase.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `LocalNotification` USING FTS4(`notificationId` INTEGER NOT NULL, `packageName` TEXT, `appName` TEXT, `category` TEXT, `color` INTEGER NOT NULL, `contentInfo` TEXT, `subText` TEXT, `contentText` TEXT, `contentTitle` TEXT, `number` INTEGER NOT NULL, `ticker` TEXT, `timestamp` INTEGER NOT NULL, `style` INTEGER, `bigContentTitle` TEXT, `summaryText` TEXT, `bigPictureLargeIcon` BLOB, `bigPicture` BLOB, `bigText` TEXT, `inboxLines` TEXT, `conversationTitle` TEXT, `messages` TEXT, `largeIcon_type` INTEGER, `largeIcon_tint` INTEGER, `largeIcon_bitmap` BLOB, `largeIcon_resId` INTEGER, `largeIcon_resPackage` TEXT, `largeIcon_data` BLOB, `largeIcon_uri` TEXT, `smallIcon_type` INTEGER, `smallIcon_tint` INTEGER, `smallIcon_bitmap` BLOB, `smallIcon_resId` INTEGER, `smallIcon_resPackage` TEXT, `smallIcon_data` BLOB, `smallIcon_uri` TEXT)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // A fixed key plus INSERT OR REPLACE keeps exactly one row in room_master_table.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4adf92fdff952ebc462aba2cf194cb0a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Destructive migration drops the only table, then notifies every registered
                // callback in order.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `LocalNotification`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();

                    for (int i = 0; i < size; ++i) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stored before the invalidation tracker is initialised and before callbacks run,
                // so both already see the open database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();

                    for (int i = 0; i < size; ++i) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // FTS sync triggers are dropped before migration statements run so the statements
                // do not fire them.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Must list exactly the 35 columns of the CREATE statement. 36 is only the initial
                // capacity.
                HashSet hashSet = new HashSet(36);
                hashSet.add("notificationId");
                hashSet.add("packageName");
                hashSet.add("appName");
                hashSet.add("category");
                hashSet.add("color");
                hashSet.add("contentInfo");
                hashSet.add("subText");
                hashSet.add("contentText");
                hashSet.add("contentTitle");
                hashSet.add("number");
                hashSet.add("ticker");
                hashSet.add("timestamp");
                hashSet.add("style");
                hashSet.add("bigContentTitle");
                hashSet.add("summaryText");
                hashSet.add("bigPictureLargeIcon");
                hashSet.add("bigPicture");
                hashSet.add("bigText");
                hashSet.add("inboxLines");
                hashSet.add("conversationTitle");
                hashSet.add("messages");
                hashSet.add("largeIcon_type");
                hashSet.add("largeIcon_tint");
                hashSet.add("largeIcon_bitmap");
                hashSet.add("largeIcon_resId");
                hashSet.add("largeIcon_resPackage");
                hashSet.add("largeIcon_data");
                hashSet.add("largeIcon_uri");
                hashSet.add("smallIcon_type");
                hashSet.add("smallIcon_tint");
                hashSet.add("smallIcon_bitmap");
                hashSet.add("smallIcon_resId");
                hashSet.add("smallIcon_resPackage");
                hashSet.add("smallIcon_data");
                hashSet.add("smallIcon_uri");
                FtsTableInfo expected = new FtsTableInfo("LocalNotification", hashSet, "CREATE VIRTUAL TABLE IF NOT EXISTS `LocalNotification` USING FTS4(`notificationId` INTEGER NOT NULL, `packageName` TEXT, `appName` TEXT, `category` TEXT, `color` INTEGER NOT NULL, `contentInfo` TEXT, `subText` TEXT, `contentText` TEXT, `contentTitle` TEXT, `number` INTEGER NOT NULL, `ticker` TEXT, `timestamp` INTEGER NOT NULL, `style` INTEGER, `bigContentTitle` TEXT, `summaryText` TEXT, `bigPictureLargeIcon` BLOB, `bigPicture` BLOB, `bigText` TEXT, `inboxLines` TEXT, `conversationTitle` TEXT, `messages` TEXT, `largeIcon_type` INTEGER, `largeIcon_tint` INTEGER, `largeIcon_bitmap` BLOB, `largeIcon_resId` INTEGER, `largeIcon_resPackage` TEXT, `largeIcon_data` BLOB, `largeIcon_uri` TEXT, `smallIcon_type` INTEGER, `smallIcon_tint` INTEGER, `smallIcon_bitmap` BLOB, `smallIcon_resId` INTEGER, `smallIcon_resPackage` TEXT, `smallIcon_data` BLOB, `smallIcon_uri` TEXT)");
                FtsTableInfo existing = FtsTableInfo.read(db, "LocalNotification");
                // On mismatch the open fails validation, and the message shows the entity class
                // with both the expected and the found definitions.
                return !expected.equals(existing) ? new RoomOpenHelper.ValidationResult(false, "LocalNotification(com.teltalix.unnotification.database.model.LocalNotification).\n Expected:\n" + expected + "\n Found:\n" + existing) : new RoomOpenHelper.ValidationResult(true, (String)null);
            }
        }, "4adf92fdff952ebc462aba2cf194cb0a", "271d9b63dfe7d12dd766ea95bd232923");
        // A null name from the configuration makes SQLiteOpenHelper open an in-memory database.
        SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelperCallback).build();
        return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
    }
}
