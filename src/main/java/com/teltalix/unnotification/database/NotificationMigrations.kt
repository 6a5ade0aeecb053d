/*
 * Defines three Room schema migrations that take the notification store from version 1 to version
 * 4 by copying rows between tables rather than altering columns in place. An upgrade from 1 to 4
 * runs them in order. Rows move from LocalNotification into the FTS4 table LocalNotification2,
 * then back into an FTS4 LocalNotification that gains a snoozed column. Finally, through
 * temp_LocalNotification, they land in a rebuilt LocalNotification without snoozed. Each step
 * creates the target, copies the 35 shared columns and only then drops the source, so at the end
 * of each step the data sits in a single table.
 */
package com.teltalix.unnotification.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 1 to 2 moves every row into a new FTS4 virtual table named LocalNotification2; a second
 * name is needed because the version 1 LocalNotification table still holds the data while the copy
 * runs.
 */
val migration1To2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Declares 35 columns: the text fields, the two picture blobs, and seven columns each for
        // the large and small icon, flattened with largeIcon_ and smallIcon_ prefixes; because of
        // IF NOT EXISTS, an existing LocalNotification2 is reused instead of raising an error.
        database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS"
                + " LocalNotification2 USING FTS4("
                + "notificationId INTEGER NOT NULL, "
                + "packageName TEXT, "
                + "appName TEXT, "
                + "category TEXT, "
                + "color INTEGER NOT NULL, "
                + "contentInfo TEXT, "
                + "subText TEXT, "
                + "contentText TEXT, "
                + "contentTitle TEXT, "
                + "number INTEGER NOT NULL, "
                + "ticker TEXT, "
                + "timestamp INTEGER NOT NULL, "
                + "style INTEGER, bigContentTitle TEXT, "
                + "summaryText TEXT, "
                + "bigPictureLargeIcon BLOB, "
                + "bigPicture BLOB, "
                + "bigText TEXT, "
                + "inboxLines TEXT, "
                + "conversationTitle TEXT, "
                + "messages TEXT, "
                + "largeIcon_type INTEGER, "
                + "largeIcon_tint INTEGER, "
                + "largeIcon_bitmap BLOB, "
                + "largeIcon_resId INTEGER, "
                + "largeIcon_resPackage TEXT, "
                + "largeIcon_data BLOB, "
                + "largeIcon_uri TEXT, "
                + "smallIcon_type INTEGER, "
                + "smallIcon_tint INTEGER, "
                + "smallIcon_bitmap BLOB, "
                + "smallIcon_resId INTEGER, "
                + "smallIcon_resPackage TEXT, "
                + "smallIcon_data BLOB, "
                + "smallIcon_uri TEXT"
                + ")")
        // The INSERT and SELECT column lists name the same 35 columns in the same order, so values
        // pair by position; adding a column to one list and not the other makes the statement fail
        // on the count or shift values into the wrong columns.
        database.execSQL("INSERT INTO LocalNotification2"
                + " (notificationId, packageName, appName, category, color, contentInfo, subText,"
                + " contentText, contentTitle, number, ticker, timestamp, style,"
                + " bigContentTitle, summaryText, bigPictureLargeIcon,"
                + " bigPicture, bigText, inboxLines, conversationTitle,"
                + " messages, largeIcon_type, largeIcon_tint, largeIcon_bitmap,"
                + " largeIcon_resId, largeIcon_resPackage, largeIcon_data,"
                + " largeIcon_uri, smallIcon_type, smallIcon_tint, smallIcon_bitmap,"
                + " smallIcon_resId, smallIcon_resPackage, smallIcon_data,"
                + " smallIcon_uri)"
                + " SELECT notificationId, packageName, appName, category, color,"
                + " contentInfo, subText, contentText, contentTitle, "
                + "number, ticker, timestamp, style, bigContentTitle, "
                + "summaryText, bigPictureLargeIcon, bigPicture, "
                + "bigText, inboxLines, conversationTitle, "
                + "messages, largeIcon_type, largeIcon_tint, "
                + "largeIcon_bitmap, largeIcon_resId, largeIcon_resPackage, "
                + "largeIcon_data, largeIcon_uri, smallIcon_type, "
                + "smallIcon_tint, smallIcon_bitmap, smallIcon_resId, "
                + "smallIcon_resPackage, smallIcon_data, smallIcon_uri FROM LocalNotification")
        // Dropping only after the copy keeps the old data when the INSERT throws, since the
        // migration stops before reaching this statement.
        database.execSQL("DROP TABLE IF EXISTS LocalNotification")
    }
}

/**
 * Version 2 to 3 moves the rows back under the name LocalNotification and adds a snoozed column.
 */
val migration2To3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Same columns as LocalNotification2 plus a 36th column, snoozed, declared last.
        database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS"
                + " LocalNotification USING FTS4("
                + "notificationId INTEGER NOT NULL, "
                + "packageName TEXT, "
                + "appName TEXT, "
                + "category TEXT, "
                + "color INTEGER NOT NULL, "
                + "contentInfo TEXT, "
                + "subText TEXT, "
                + "contentText TEXT, "
                + "contentTitle TEXT, "
                + "number INTEGER NOT NULL, "
                + "ticker TEXT, "
                + "timestamp INTEGER NOT NULL, "
                + "style INTEGER, bigContentTitle TEXT, "
                + "summaryText TEXT, "
                + "bigPictureLargeIcon BLOB, "
                + "bigPicture BLOB, "
                + "bigText TEXT, "
                + "inboxLines TEXT, "
                + "conversationTitle TEXT, "
                + "messages TEXT, "
                + "largeIcon_type INTEGER, "
                + "largeIcon_tint INTEGER, "
                + "largeIcon_bitmap BLOB, "
                + "largeIcon_resId INTEGER, "
                + "largeIcon_resPackage TEXT, "
                + "largeIcon_data BLOB, "
                + "largeIcon_uri TEXT, "
                + "smallIcon_type INTEGER, "
                + "smallIcon_tint INTEGER, "
                + "smallIcon_bitmap BLOB, "
                + "smallIcon_resId INTEGER, "
                + "smallIcon_resPackage TEXT, "
                + "smallIcon_data BLOB, "
                + "smallIcon_uri TEXT, "
                + "snoozed INTEGER NOT NULL"
                + ")")
        // The copy lists only the 35 columns that LocalNotification2 has; snoozed is not named
        // because the source table has no such column to read from.
        database.execSQL("INSERT INTO LocalNotification"
                + " (notificationId, packageName, appName, category, color, contentInfo, subText,"
                + " contentText, contentTitle, number, ticker, timestamp, style,"
                + " bigContentTitle, summaryText, bigPictureLargeIcon,"
                + " bigPicture, bigText, inboxLines, conversationTitle,"
                + " messages, largeIcon_type, largeIcon_tint, largeIcon_bitmap,"
                + " largeIcon_resId, largeIcon_resPackage, largeIcon_data,"
                + " largeIcon_uri, smallIcon_type, smallIcon_tint, smallIcon_bitmap,"
                + " smallIcon_resId, smallIcon_resPackage, smallIcon_data,"
                + " smallIcon_uri)"
                + " SELECT notificationId, packageName, appName, category, color,"
                + " contentInfo, subText, contentText, contentTitle, "
                + "number, ticker, timestamp, style, bigContentTitle, "
                + "summaryText, bigPictureLargeIcon, bigPicture, "
                + "bigText, inboxLines, conversationTitle, "
                + "messages, largeIcon_type, largeIcon_tint, "
                + "largeIcon_bitmap, largeIcon_resId, largeIcon_resPackage, "
                + "largeIcon_data, largeIcon_uri, smallIcon_type, "
                + "smallIcon_tint, smallIcon_bitmap, smallIcon_resId, "
                + "smallIcon_resPackage, smallIcon_data, smallIcon_uri FROM LocalNotification2")
        // After this drop, a version 3 database holds only LocalNotification, with no
        // LocalNotification2 remaining.
        database.execSQL("DROP TABLE IF EXISTS LocalNotification2")
    }
}

/**
 * Version 3 to 4 removes snoozed by rebuilding the table: rename the old one aside, create the
 * 35-column table under the original name, copy the rows, then drop the renamed table.
 */
val migration3To4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Recreates the table without the snoozed column
        database.execSQL("ALTER TABLE LocalNotification RENAME TO temp_LocalNotification")
        // No IF NOT EXISTS here: the rename just freed the name, and if a LocalNotification still
        // existed this statement would throw rather than reuse a table with different columns.
        database.execSQL("CREATE VIRTUAL TABLE LocalNotification USING FTS4("
                + "notificationId INTEGER NOT NULL, "
                + "packageName TEXT, "
                + "appName TEXT, "
                + "category TEXT, "
                + "color INTEGER NOT NULL, "
                + "contentInfo TEXT, "
                + "subText TEXT, "
                + "contentText TEXT, "
                + "contentTitle TEXT, "
                + "number INTEGER NOT NULL, "
                + "ticker TEXT, "
                + "timestamp INTEGER NOT NULL, "
                + "style INTEGER, bigContentTitle TEXT, "
                + "summaryText TEXT, "
                + "bigPictureLargeIcon BLOB, "
                + "bigPicture BLOB, "
                + "bigText TEXT, "
                + "inboxLines TEXT, "
                + "conversationTitle TEXT, "
                + "messages TEXT, "
                + "largeIcon_type INTEGER, "
                + "largeIcon_tint INTEGER, "
                + "largeIcon_bitmap BLOB, "
                + "largeIcon_resId INTEGER, "
                + "largeIcon_resPackage TEXT, "
                + "largeIcon_data BLOB, "
                + "largeIcon_uri TEXT, "
                + "smallIcon_type INTEGER, "
                + "smallIcon_tint INTEGER, "
                + "smallIcon_bitmap BLOB, "
                + "smallIcon_resId INTEGER, "
                + "smallIcon_resPackage TEXT, "
                + "smallIcon_data BLOB, "
                + "smallIcon_uri TEXT"
                + ")")
        // This INSERT has no column list, so the 35 selected values fill the new table's columns
        // in declared order; the SELECT must name the same columns in that same order and leave
        // out snoozed, or values land in the wrong columns or the count mismatch raises an error.
        database.execSQL("INSERT INTO LocalNotification"
                + " SELECT notificationId, packageName, appName, category, color,"
                + " contentInfo, subText, contentText, contentTitle, "
                + "number, ticker, timestamp, style, bigContentTitle, "
                + "summaryText, bigPictureLargeIcon, bigPicture, "
                + "bigText, inboxLines, conversationTitle, "
                + "messages, largeIcon_type, largeIcon_tint, "
                + "largeIcon_bitmap, largeIcon_resId, largeIcon_resPackage, "
                + "largeIcon_data, largeIcon_uri, smallIcon_type, "
                + "smallIcon_tint, smallIcon_bitmap, smallIcon_resId, "
                + "smallIcon_resPackage, smallIcon_data, smallIcon_uri"
                + " FROM temp_LocalNotification")
        // The temp table was created by the rename at the start of this same migration, so the
        // plain DROP without IF EXISTS expects it to be there.
        database.execSQL("DROP TABLE temp_LocalNotification")
    }
}
