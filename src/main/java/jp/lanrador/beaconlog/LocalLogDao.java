/*
 * Writes incoming log records into the staging tables beacon_log and log, counts the staged rows,
 * and moves everything staged into send_beacon_log and send_log in one transaction. A process-wide
 * instance is made lazily from the LogDbHelper singleton's writable database, the same one
 * SendLogDao uses. Records reach the send tables only after insertLogs and then moveToSendTables;
 * SendLogDao then reads and deletes them there.
 */
package jp.lanrador.beaconlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.lanrador.master.LogRecord;
import jp.lanrador.util.Logger;

public class LocalLogDao {
    private static LocalLogDao instance;
    private SQLiteDatabase database;

    /**
     * The public constructor lets a caller bind a DAO to a database other than the helper's.
     */
    public LocalLogDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null when the helper is missing or opening the database throws; the error is only
     * logged and instance stays null, so the next call tries again.
     */
    public static LocalLogDao getInstance(Context context) {
        if (instance == null) {
            try {
                LogDbHelper helper = LogDbHelper.getInstance(context);
                if (helper == null)
                    return null;
                SQLiteDatabase db = helper
                        .getWritableDatabase();
                instance = new LocalLogDao(db);
            } catch (Exception e) {
                Logger.error("", e);
            }
        }
        return instance;
    }

    public boolean insertLogs(List<LogRecord> logs) {
        if (logs == null || logs.size() == 0) {
            return true;
        }
        // Iterates a copy, so changes to the caller's list during the insert do not affect the
        // loop.
        List<LogRecord> logList = new ArrayList<LogRecord>();
        logList.addAll(logs);
        try {
            // All inserts share one transaction: an exception on any record rolls every row back
            // and returns false. SQLiteDatabase.insert itself reports a constraint failure by
            // returning -1 rather than throwing, so such a row is just left out while the rest
            // commit.
            database.beginTransaction();
            // One ContentValues is reused; each branch sets the same ten keys, so no value leaks
            // from one record into the next, and sended is never set.
            ContentValues values = new ContentValues();
            for (LogRecord record : logList) {
                // Records of class "TGC" go to beacon_log, all others to log
                if (!TextUtils.isEmpty(record.getClName())) {
                    if (record.getClName().equals("TGC")) {
                        values.put("upd", record.getUpd());
                        values.put("lanrador_id", record.getLanradorId());
                        values.put("rssi", record.getRssi());
                        values.put("battery", record.getBatteryLevel());
                        values.put("cl_nm", record.getClName());
                        values.put("gps_latitude",
                                record.getGpsLatitude());
                        values.put("gps_longitude",
                                record.getGpsLongitude());

                        values.put("key_id", record.getConvertKey());
                        values.put("is_mst_exists", record.getStatus());
                        values.put("is_offline", record.getOfflineFlag());
                        database.insert("beacon_log", null, values);
                    } else {
                        values.put("upd", record.getUpd());
                        values.put("lanrador_id", record.getLanradorId());
                        values.put("rssi", record.getRssi());
                        values.put("battery", record.getBatteryLevel());
                        values.put("cl_nm", record.getClName());
                        values.put("gps_latitude",
                                record.getGpsLatitude());
                        values.put("gps_longitude",
                                record.getGpsLongitude());

                        values.put("key_id", record.getConvertKey());
                        values.put("is_mst_exists", record.getStatus());
                        values.put("is_offline", record.getOfflineFlag());
                        database.insert("log", null, values);
                    }
                } else {
                    values.put("upd", record.getUpd());
                    values.put("lanrador_id", record.getLanradorId());
                    values.put("rssi", record.getRssi());
                    values.put("battery", record.getBatteryLevel());
                    values.put("cl_nm", record.getClName());
                    values.put("gps_latitude",
                            record.getGpsLatitude());
                    values.put("gps_longitude",
                            record.getGpsLongitude());

                    values.put("key_id", record.getConvertKey());
                    values.put("is_mst_exists", record.getStatus());
                    values.put("is_offline", record.getOfflineFlag());
                    database.insert("log", null, values);
                }
            }

            // Marked only after every record; endTransaction in the finally block commits or rolls
            // back and also runs on the early return false.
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
     * Adds the row counts of both staging tables; on a query error the total so far is returned,
     * e.g. 0 if beacon_log fails, or only the beacon_log count if log fails.
     */
    public int countPending() {
        int count = 0;
        Cursor cur = null;
        Cursor curLog = null;
        try {
            cur = database.rawQuery("SELECT upd FROM beacon_log;", null);
            cur.moveToFirst();
            count = cur.getCount();
            curLog = database.rawQuery("SELECT upd FROM log;", null);
            curLog.moveToFirst();
            count += curLog.getCount();
        } catch (Exception e) {
            Logger.error("", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (curLog != null) {
                curLog.close();
            }
        }

        return count;
    }

    /**
     * Copies and then empties each staging table inside one transaction, so any failure leaves the
     * staging and send tables as they were and returns false.
     */
    public boolean moveToSendTables() {
        try {
            database.beginTransaction();
            // select * fills the listed eleven columns by position, so the staging table's column
            // order must match this list; the send table's _id is left out and assigned by
            // autoincrement.
            database.execSQL("insert into send_beacon_log(upd,lanrador_id,rssi,battery,cl_nm,sended,gps_latitude,gps_longitude,key_id,is_mst_exists,is_offline) select * from beacon_log");
            database.delete("beacon_log", null, null);
            // log's columns as created in LogSql run upd through is_offline in this same order; an
            // is_offline added by ALTER lands last as well.
            database.execSQL("insert into send_log(upd,lanrador_id,rssi,battery,cl_nm,sended,gps_latitude,gps_longitude,key_id,is_mst_exists,is_offline) select * from log");
            database.delete("log", null, null);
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
