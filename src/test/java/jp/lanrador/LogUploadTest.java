/*
 * Tests the path from BLE detection to upload. A scan with a saved GPS fix stores TGC detections
 * in beacon_log and other beacons in log, and sendWholeLogs posts the pending rows to send_access
 * and broadcasts the server clock drift. Other tests cover AccessPostTask failure and batch
 * limits, error logs sent from ErrorLogCache to send_error_infos, and LogDbHelper upgrades of old
 * schemas. One server serves the whole class. Each test resets the manager singleton and empties
 * the four log tables before and after it. The private sendWholeLogs is invoked through
 * reflection.
 */
package jp.lanrador;

import static jp.lanrador.TestSupport.await;
import static jp.lanrador.TestSupport.resetLanraDorManager;
import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static jp.lanrador.TestSupport.switchBluetoothOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.beaconlog.LocalLogDao;
import jp.lanrador.beaconlog.LogDbHelper;
import jp.lanrador.beaconlog.SendLogDao;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.gps.GpsPrefs;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.task.AccessPostTask;
import jp.lanrador.task.ResultCallback;
import standin.ApiServer;
import standin.Beacon;

/** Detection logs stored, posted to send_access with the server time; error logs to send_error_infos. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private static final String S1 = "00112233445566778899aabbccddeeff";
    private static final String S2 = "102132435465768798a9bacbdcedfe0f";
    /**
     * The ten columns that rows() reads. Each posted access row is compared field by field in this
     * same order, so the list fixes the order of the upload array.
     */
    private static final String COLUMNS = "upd,lanrador_id,rssi,battery,cl_nm,gps_latitude,gps_longitude,key_id,is_mst_exists,is_offline";
    /** log's columns before version 10 (no is_offline). */
    private static final String OLD_COLUMNS = "(upd text not null,lanrador_id text not null,rssi integer,battery integer,cl_nm text not null,sended integer,"
            + "gps_latitude text not null,gps_longitude text not null,key_id text not null,is_mst_exists text not null)";
    private static ApiServer server;
    private Context context;
    private BluetoothAdapter adapter;
    private SQLiteDatabase db;
    private LanraDorManager manager;
    /**
     * Collects the manager's callbacks; the tests read its states and discovered lists.
     */
    private final TestSupport.Events events = new TestSupport.Events();

    @BeforeClass
    public static void startServer() throws Exception {
        server = startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        stopApiServer(server);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As after an app restart: a new manager on this test's context (its preferences).
        resetLanraDorManager();
        adapter = switchBluetoothOn(context);
        manager = LanraDorManager.getInstance(context);
        // The helper's writable database, the same one the manager writes to, so its rows are
        // visible to count and rows.
        db = LogDbHelper.getInstance(context).getWritableDatabase();
        clearLogs();
    }

    @After
    public void tearDown() throws Exception {
        // The offset is reset so the next test sees no drift.
        server.setTimeOffset(0);
        manager.stopScan();
        // Waits until no LE scan callback is registered, so the next test's "LE scan" await sees
        // only its own scan.
        await("LE scan stopped", () -> Beacon.scanCallbacks(adapter).isEmpty());
        clearLogs();
    }

    /** No rows are left for another test's send. */
    private void clearLogs() {
        for (String table : new String[]{"beacon_log", "log", "send_beacon_log", "send_log"}) {
            db.delete(table, null, null);
        }
    }

    @Test
    public void scannedLogsArePostedInColumnOrderAndServerTimeDriftIsBroadcast() throws Exception {
        // log_limitation "0" keeps non-TGC detections too (compare the "1" test). The iBeacon at
        // -60 should go to log, and the two TGC beacons to beacon_log.
        scan("0");
        Beacon.advertise(context, "00:00:00:00:01:03", Beacon.iBeacon(null, Beacon.APPLE, "e2c56db5dffb48d2b060d0f5a71096e0", 1, 2), -60);
        Beacon.advertise(context, "00:00:00:00:01:01", Beacon.tgc(S1, Beacon.date(0), 7, 90), -50);
        Beacon.advertise(context, "00:00:00:00:01:02", Beacon.tgc(S2, Beacon.date(0), 3, 80), -70);
        // Only the two TGC beacons are reported as discovered; the iBeacon is logged but not
        // discovered.
        await("discovered", () -> events.discovered.size() == 2);
        Thread.sleep(300);
        manager.stopScan();
        // Rows are awaited only after stopScan: two TGC rows and one non-TGC row.
        await("stored", () -> count("beacon_log") == 2 && count("log") == 1);

        // Ordered by rssi descending, so S1 (-50) comes before S2 (-70), and the log row is
        // appended third. Indices 0, 1 and 2 therefore match rssi -50, -70 and -60.
        List<List<String>> stored = rows("beacon_log order by rssi desc");
        stored.addAll(rows("log"));
        // subList(1, 7) covers lanrador_id through gps_longitude. The coordinates are those saved
        // by GpsPrefs in scan().
        assertEquals(Arrays.asList(S1, "-50", "90", "TGC", "35.5", "139.25"), stored.get(0).subList(1, 7));
        assertEquals(Arrays.asList(S2, "-70", "80", "TGC"), stored.get(1).subList(1, 5));
        // For the iBeacon, rssi is -60, battery is "0" and cl_nm is empty.
        assertEquals(Arrays.asList("-60", "0", ""), stored.get(2).subList(2, 5));
        assertTrue(stored.get(0).get(7).length() > 0);
        assertEquals("1", stored.get(0).get(8));

        // Puts the server clock one hour ahead. The broadcast drift must match within 2000 ms.
        server.setTimeOffset(3600_000);
        // sendWholeLogs is private and takes an int; it is called with the permit key hash.
        Method sendWholeLogs = LanraDorManager.class.getDeclaredMethod("sendWholeLogs", int.class);
        sendWholeLogs.setAccessible(true);
        sendWholeLogs.invoke(manager, ApiEndpoints.getPermitKeyHash());
        // Finished when the server holds three rows and both send tables are empty, so
        // successfully posted rows leave the send tables.
        await("sent", () -> server.accessRows.size() == 3 && count("send_beacon_log") + count("send_log") == 0);
        for (JSONArray row : server.accessRows) {
            // Post order is not fixed, so each row is matched to its stored row by the rssi at
            // index 2: "-50" maps to 0, "-70" to 1 and "-60" to 2.
            List<String> expected = stored.get(Arrays.asList("-50", "-70", "-60").indexOf(row.getString(2)));
            for (int c = 0; c < 10; c++) {
                // The column name is the assertion message, so a mismatch names the field.
                assertEquals(COLUMNS.split(",")[c], expected.get(c), row.getString(c));
            }
        }
        await("drift broadcast", () -> drift() != null);
        assertEquals(3600_000, drift(), 2000);
    }

    @Test
    public void sendOnlyTgcOneKeepsOnlyTgcRows() throws Exception {
        // log_limitation "1": only S1 is discovered, and the iBeacon leaves no row in log.
        scan("1");
        Beacon.advertise(context, "00:00:00:00:01:03", Beacon.iBeacon(null, Beacon.APPLE, "e2c56db5dffb48d2b060d0f5a71096e0", 1, 2), -60);
        Beacon.advertise(context, "00:00:00:00:01:01", Beacon.tgc(S1, Beacon.date(0), 7, 90), -50);
        await("discovered", () -> events.discovered.size() == 1);
        Thread.sleep(300);
        manager.stopScan();
        await("stored", () -> count("beacon_log") == 1);
        assertEquals(0, count("log"));
    }

    @Test
    public void failedPostKeepsRowsAndBatchesFollowTheLimit() throws Exception {
        // Two records are inserted directly, one for S1 and one with an empty id. moveToSendTables
        // puts both into the send tables, so two are pending.
        LocalLogDao.getInstance(context).insertLogs(Arrays.asList(
                LogRecord.create(S1, -50, 90, "TGC", "", "", "20250101120000", "k1", "1", false),
                LogRecord.create("", -60, 0, "", "", "", "20250101120001", "", "0", true)));
        LocalLogDao.getInstance(context).moveToSendTables();
        final List<String> reasons = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String errorReason, int code) {
                reasons.add(errorReason);
            }
        };
        SendLogDao sendLogDao = SendLogDao.getInstance(context);

        // Server down, then an unknown key: both runs return false, and both rows stay pending.
        // The rejection reports a null reason at index 1.
        server.setDown(true);
        assertFalse(new AccessPostTask(context, 10, callback).run());
        server.setDown(false);
        manager.setApiKey("unknown-key");
        assertFalse(new AccessPostTask(context, 10, callback).run());
        assertNull(reasons.get(1));
        assertEquals(2, sendLogDao.countPending());

        manager.setApiKey("test-api-key");
        int before = server.accessRows.size();
        // With a limit of 1, each run posts one row. The first run posts S1's row and leaves one
        // pending. The success reason is 14 characters long, the length of the yyyyMMddHHmmss
        // values used here.
        assertTrue(new AccessPostTask(context, 1, callback).run());
        assertEquals(1, sendLogDao.countPending());
        assertEquals(S1, server.accessRows.get(before).getString(1));
        assertEquals(14, reasons.get(2).length());
        assertTrue(new AccessPostTask(context, 1, callback).run());
        assertEquals(0, sendLogDao.countPending());
        // The second batch posts the empty-id record. Its field at index 9, is_offline in COLUMNS
        // order, is 1.
        assertEquals(1, server.accessRows.get(before + 1).getInt(9));
    }

    @Test
    public void invalidMasterIsSentToSendErrorInfosAndLeavesTheCache() throws Exception {
        // Served as a master without a floor_lv field. Reading it on detection adds an entry to
        // ErrorLogCache.
        String id = "abababababababababababababababab";
        server.addMaster(new JSONObject().put("lanrador_id", id).put("spot_id", "S0009").put("entity_number", "E09")
                .put("lanrador_type", "N").put("rssi", "-80"));
        // Drained first, so entries from earlier tests do not count.
        ErrorLogCache.getInstance().drainLogs();
        scan("1");
        Beacon.advertise(context, "00:00:00:00:01:09", Beacon.tgc(id, Beacon.date(0), 2, 60), -60);
        await("error logged", () -> ErrorLogCache.getInstance().size() > 0);
        // Drained and added back, so the test keeps a copy while the cache still holds the entries
        // for sendWholeLogs to send.
        List<TagLogEntry> cached = ErrorLogCache.getInstance().drainLogs();
        ErrorLogCache.getInstance().addLogs(cached);

        Method sendWholeLogs = LanraDorManager.class.getDeclaredMethod("sendWholeLogs", int.class);
        sendWholeLogs.setAccessible(true);
        sendWholeLogs.invoke(manager, ApiEndpoints.getPermitKeyHash());
        // Finished when the server has at least as many error rows as were cached and the cache is
        // empty, so a successful send empties the cache.
        await("sent", () -> server.errorRows.size() >= cached.size() && ErrorLogCache.getInstance().size() == 0);
        List<String> received = new ArrayList<>();
        for (JSONArray row : server.errorRows) {
            received.add(row.toString());
        }
        for (TagLogEntry entry : cached) {
            // Each cached entry's JSON array must appear verbatim among the posted rows.
            assertTrue(received.contains(entry.toJsonArray().toString()));
        }
        assertEquals(id, cached.get(0).toJsonArray().getString(1));
    }

    @Test
    public void version9DatabaseUpgradesWithItsRowsCarried() throws Exception {
        File file = context.getDatabasePath("v9_test_db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table log" + OLD_COLUMNS);
        // substring(1) drops the opening parenthesis so that _id can be the first column.
        old.execSQL("create table send_log(_id integer primary key autoincrement," + OLD_COLUMNS.substring(1));
        old.execSQL("create table temporary_master(id text)");
        old.execSQL("create table unregistered(id text)");
        String insert = "(upd,lanrador_id,rssi,battery,cl_nm,gps_latitude,gps_longitude,key_id,is_mst_exists) values (?,?,?,?,?,?,?,?,?)";
        old.execSQL("insert into log" + insert, new Object[]{"20250101000000", S1, -50, 90, "TGC", "35.5", "139.25", "k", "1"});
        old.execSQL("insert into log" + insert, new Object[]{"20250101000001", "", -60, 0, "", "", "", "", "0"});
        old.execSQL("insert into send_log" + insert, new Object[]{"20250101000002", S2, -70, 80, "TGC", "", "", "k2", "1"});

        // Upgrades this hand-built version 9 file directly from 9 to 10.
        LogDbHelper.getInstance(context).onUpgrade(old, 9, 10);

        // The TGC row moves from log to beacon_log, and the non-TGC row stays in log; both gain
        // is_offline "-1".
        assertEquals(Arrays.asList("20250101000000", S1, "-50", "90", "TGC", "35.5", "139.25", "k", "1", "-1"),
                rows(old, "beacon_log").get(0));
        assertEquals(1, rows(old, "log").size());
        assertEquals("-1", rows(old, "log").get(0).get(9));
        // Pending send_log rows are read through SendLogDao on the upgraded file. Each JSON array
        // has 9 fields, one fewer than COLUMNS.
        List<LogRecord> pending = new SendLogDao(old).queryLogs("select * from send_log");
        assertEquals(9, pending.get(0).toJsonArray().length());
        assertEquals(S2, pending.get(0).toJsonArray().getString(1));
        // The query over these three names returns only send_beacon_log, so the upgrade drops
        // temporary_master and unregistered and creates send_beacon_log.
        Cursor tables = old.rawQuery("select name from sqlite_master where name in ('temporary_master','unregistered','send_beacon_log')", null);
        assertTrue(tables.moveToFirst());
        assertEquals("send_beacon_log", tables.getString(0));
        assertEquals(1, tables.getCount());
        tables.close();
        old.close();
    }

    @Test
    public void versions4And5DatabasesUpgradeToTablesWithIsOffline() throws Exception {
        // Versions 4 and 5 start with just an empty log table. rows() selects every COLUMNS field,
        // so each query passing shows that the table exists with is_offline included, and that it
        // is empty.
        for (int version = 4; version <= 5; version++) {
            File file = context.getDatabasePath("v" + version + "_test_db");
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("create table log" + OLD_COLUMNS);

            LogDbHelper.getInstance(context).onUpgrade(old, version, 10);

            for (String table : new String[]{"log", "send_log", "beacon_log", "send_beacon_log"}) {
                assertEquals(table, 0, rows(old, table).size());
            }
            old.close();
        }
    }

    /** Prepares against the server with its log_limitation (send_only_tgc), a GPS fix, and starts scanning. */
    private void scan(String logLimitation) throws Exception {
        // Set before start, so prepare reads the value from the common data.
        server.setCommon("log_limitation", logLimitation);
        manager.start("test-api-key", false, false, events);
        await("prepared", () -> events.states.contains(TGCState.TGCLanradorManagerStatePrepared));
        // Saved after prepare and before startScan with the current time, so rows stored during
        // this scan carry 35.5 and 139.25.
        GpsPrefs.saveGps(context, System.currentTimeMillis(), 35.5, 139.25);
        manager.startScan();
        // Advertisements are sent only once an LE scan callback is registered on the adapter.
        await("LE scan", () -> !Beacon.scanCallbacks(adapter).isEmpty());
    }

    /**
     * Robolectric keeps every broadcast intent the application sent. This returns the "value"
     * extra of the first time-change broadcast, or null if none has been sent yet.
     */
    private Long drift() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("jp.lanrador.bleservice.intent.action.DETECT_TIME_CHANGE".equals(intent.getAction())) {
                return intent.getLongExtra("value", 0);
            }
        }
        return null;
    }

    private int count(String table) {
        return rows(db, table).size();
    }

    private List<List<String>> rows(String tableAndOrder) {
        return rows(db, tableAndOrder);
    }

    /**
     * Any order-by clause rides along in tableAndOrder. Every column is read as a string, so
     * integers come back as text such as "-50".
     */
    private static List<List<String>> rows(SQLiteDatabase database, String tableAndOrder) {
        List<List<String>> rows = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + COLUMNS + " from " + tableAndOrder, null);
        while (cursor.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
