/*
 * Opens the app's SQLite log database, creating the four queue tables on first use and migrating
 * older schemas step by step up to version 10 based on the old version. getInstance keeps one
 * helper per process, so both DAOs obtain the same database object from it.
 */
package jp.lanrador.beaconlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {
    private static LogDbHelper instance = null;

    private LogDbHelper(Context context) {
        // The application context keeps the helper from holding on to an Activity; version 10 is
        // the target onUpgrade migrates to.
        super(context.getApplicationContext(), "lanrador_db", null, 10);
    }

    public static LogDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LogDbHelper.class) {
                if (instance == null) {
                    instance = new LogDbHelper(context);
                }
            }
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL(BeaconLogSql.createTable());
        database.execSQL(LogSql.createTable());
        database.execSQL(SendBeaconLogSql.createTable());
        database.execSQL(SendLogSql.createTable());
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        if (newVersion > oldVersion) {
            // Example: from version 3, log is rebuilt and send_log created, both already with
            // is_offline, so the block below only creates the beacon tables and runs the
            // migration; from 7, both ALTER statements run first.
            if (oldVersion <= 4) {
                database.execSQL(LogSql.dropTable());
                database.execSQL(LogSql.createTable());
            }

            if (oldVersion <= 5) {
                database.execSQL(SendLogSql.createTable());
            }

            if (oldVersion == 9) {
                database.execSQL(TemporaryMasterSql.dropTable());
            }

            // Versions 5 to 9 gain is_offline by ALTER, which gives existing rows -1; tables built
            // by this upgrade get it from their create statement instead.
            if (oldVersion <= 9) {
                // Tables made above by this upgrade already have is_offline.
                if (oldVersion > 4) database.execSQL(LogSql.addOfflineColumn());
                if (oldVersion > 5) database.execSQL(SendLogSql.addOfflineColumn());
                database.execSQL(BeaconLogSql.createTable());
                database.execSQL(SendBeaconLogSql.createTable());
                database.execSQL(MigrationSql.upgradeStatement());
                // Runs after the migration statement and removes TGC rows from log, matching
                // insertLogs, which stores TGC records in beacon_log.
                database.delete("log", "cl_nm = ?", new String[]{"TGC"});
                // unregistered is dropped only when upgrading from 8 or 9.
                if (oldVersion >= 8) {
                    database.execSQL(UnregisteredSql.dropTable());
                }
            }
        }
    }
}
