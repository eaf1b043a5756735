/*
 * Reads queued rows from send_beacon_log and send_log, counts them, deletes rows by _id once they
 * have been handled, and resets both autoincrement counters. It shares the LogDbHelper singleton's
 * database with LocalLogDao, which fills these tables. queryLogs runs caller-supplied SQL and maps
 * each row into a LogRecord by column position.
 */
package jp.lanrador.beaconlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.lanrador.master.LogRecord;
import jp.lanrador.util.Logger;

public class SendLogDao {
    private static SendLogDao instance;
    private SQLiteDatabase database;

    public SendLogDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null when the helper is missing or opening the database throws; instance stays null,
     * so a later call tries again.
     */
    public static SendLogDao getInstance(Context context) {
        if (instance == null) {
            try {
                LogDbHelper helper = LogDbHelper.getInstance(context);
                if (helper == null)
                    return null;
                SQLiteDatabase db = helper.getWritableDatabase();
                instance = new SendLogDao(db);
            } catch (Exception e) {
                Logger.error("", e);
            }
        }
        return instance;
    }

    /**
     * The query must return columns in send-table order, _id first and then upd through
     * is_offline, as "select * from send_log" does; index 6, sended, is not read. On a query error
     * the rows mapped so far are returned.
     */
    public List<LogRecord> queryLogs(String sql) {
        List<LogRecord> logs = new ArrayList<LogRecord>();
        Cursor cur = null;
        try {
            cur = database.rawQuery(sql, null);

            while (cur.moveToNext()) {
                // A row that fails to read or map is logged and skipped, so the remaining rows are
                // still returned.
                try {
                    long _id = cur.getLong(0);
                    String upd = cur.getString(1);
                    String lanrador_id = cur.getString(2);
                    int rssi = cur.getInt(3);
                    int battery = cur.getInt(4);
                    String cl_nm = cur.getString(5);
                    String gpslat = cur.getString(7);
                    String gpslng = cur.getString(8);
                    String key_id = cur.getString(9);
                    String is_mst_exists = cur.getString(10);
                    int is_offline = cur.getInt(11);

                    LogRecord log = LogRecord.createWithOfflineCode(lanrador_id, rssi,
                            battery, cl_nm, gpslat, gpslng, upd, key_id,
                            is_mst_exists, _id,
                            null, null, is_offline);
                    logs.add(log);
                } catch (Exception e) {
                    Logger.error("", e);
                }
            }
            cur.close();
        } catch (Exception e) {
            Logger.error("", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return logs;
    }

    public int countPending() {
        int count = 0;
        Cursor cur = null;
        Cursor curLog = null;
        try {
            cur = database.rawQuery("SELECT _id FROM send_beacon_log;", null);
            cur.moveToFirst();
            count = cur.getCount();
            curLog = database.rawQuery("SELECT _id FROM send_log;", null);
            curLog.moveToFirst();
            count += curLog.getCount();
        } catch (Exception e) {
            Logger.error("", e);
        } finally {
            if (cur != null)
                cur.close();
            if (curLog != null)
                curLog.close();
        }

        return count;
    }

    /**
     * Builds one statement such as DELETE FROM send_beacon_log WHERE _id in ('5','6') from each
     * record's timestamp field, each value quoted, and runs it in a transaction; null or empty
     * input returns true without touching the table.
     */
    public boolean deleteBeaconLogs(List<LogRecord> logs) {
        if (logs == null || logs.size() == 0)
            return true;
        List<LogRecord> logList = new ArrayList<LogRecord>();
        logList.addAll(logs);
        try {
            database.beginTransaction();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append("send_beacon_log")
                    .append(" WHERE ").append("_id").append(" in (");
            for (LogRecord record : logList) {
                sql.append("'" + record.timestamp + "'");
                sql.append(",");
            }
            // The empty check above guarantees at least one value, so this removes the trailing
            // comma, never the opening parenthesis.
            sql.delete(sql.length() - 1, sql.length());
            sql.append(")");

            database.execSQL(sql.toString());
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Same as deleteBeaconLogs but against send_log, and null or empty input returns false instead
     * of true.
     */
    public boolean deleteLogs(List<LogRecord> logs) {
        if (logs == null || logs.size() == 0)
            return false;
        List<LogRecord> logList = new ArrayList<LogRecord>();
        logList.addAll(logs);

        try {
            database.beginTransaction();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append("send_log").append(" WHERE ")
                    .append("_id").append(" in (");
            for (LogRecord record : logList) {
                sql.append("'" + record.timestamp + "'");
                sql.append(",");
            }
            sql.delete(sql.length() - 1, sql.length());
            sql.append(")");

            database.execSQL(sql.toString());
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Clears both counters' sqlite_sequence entries in one transaction, so either both are removed
     * or, on failure, neither is and false is returned.
     */
    public boolean resetSequences() {
        try {
            database.beginTransaction();
            database.execSQL(SendBeaconLogSql.resetSequence());
            database.execSQL(SendLogSql.resetSequence());
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }
}
