/*
 * Robolectric tests for beacon scanning with LanraDorManager, run against a local API server. Each
 * test starts from a manager that is Prepared and scanning with a 1000 ms interval, then feeds
 * advertisements through the Beacon helper. The tests check what the listener (Events) collects:
 * discovered tags, periodic scan reports and strength-order reports, plus the server call log and
 * UnregisteredRegistry. Before any test runs, a master for SN0006 is added on the server, and the
 * first setup clears "lastupdate" so that master arrives through a full sync. Later setups keep
 * it, and a deleted master shows up as an incremental change. The manager is a singleton across
 * tests, so @After stops the scan and waits for the LE callbacks to go.
 */
package jp.lanrador;

import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static jp.lanrador.TestSupport.switchBluetoothOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCDistanceLevel;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.bleservice.TGCType;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.master.UnregisteredRegistry;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.MasterRealmManager;
import standin.ApiServer;
import standin.Beacon;

/** Beacons scanned after prepare, decoded, matched to masters and reported. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * 32-hex-digit beacon ids; the assertions expect S1 to S4 to resolve to serials SN0001 to
     * SN0004 through the masters the test server returns.
     */
    private static final String S1 = "00112233445566778899aabbccddeeff";
    private static final String S2 = "102132435465768798a9bacbdcedfe0f";
    private static final String S3 = "f0e1d2c3b4a5968778695a4b3c2d1e0f";
    private static final String S4 = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    /**
     * Shared by every test in the class; masters added or deleted here stay in effect for the
     * tests that follow.
     */
    private static ApiServer server;
    /**
     * True only until the first setup has run, so exactly one test begins from a cleared
     * last-update time.
     */
    private static boolean fullSync;
    private Context context;
    private BluetoothAdapter adapter;
    private LanraDorManager manager;
    /**
     * JUnit makes a new instance per test, so each test's start() call registers a fresh listener
     * with empty lists.
     */
    private final Events events = new Events();

    @BeforeClass
    public static void startServer() throws Exception {
        server = startApiServer();
        // Added before any sync, so the full sync in the first setup stores it locally; the
        // stop-scan test relies on SN0006 being known without a fetch.
        server.addMaster(master("5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a", "S0006", "SN0006"));
        fullSync = true;
    }

    @AfterClass
    public static void stopServer() {
        stopApiServer(server);
    }

    @Before
    public void startScanning() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Removing "lastupdate" makes the next prepare fetch all masters instead of only the
        // changes since the stored time.
        if (fullSync) context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).edit().remove("lastupdate").commit();
        fullSync = false;
        adapter = switchBluetoothOn(context);
        manager = LanraDorManager.getInstance(context);
        // A 1000 ms interval keeps the waits for periodic reports short.
        manager.setScanInterval(1000);
        manager.start("test-api-key", false, false, events);
        // startScan is only issued after the Prepared state, so the masters are in place before
        // any beacon is decoded.
        await("prepared", () -> events.states.contains(TGCState.TGCLanradorManagerStatePrepared));
        manager.startScan();
        // Scanning counts as running once the adapter holds at least one LE scan callback.
        await("LE scan", () -> !Beacon.scanCallbacks(adapter).isEmpty());
    }

    @After
    public void stopScanning() throws Exception {
        manager.stopScan();
        await("LE scan stopped", () -> Beacon.scanCallbacks(adapter).isEmpty());
        // A short pause after the callbacks are gone keeps late work from the scan out of the next
        // test's events.
        Thread.sleep(300);
    }

    @Test
    public void twoBeaconsAreDiscoveredAndScannedStrongestFirst() throws Exception {
        // Advertising inside the condition repeats both packets on every poll until one periodic
        // report holds both tags.
        await("both in one scan", () -> {
            Beacon.advertise(context, "00:00:00:00:00:01", Beacon.tgc(S2, Beacon.date(0), 3, 80), -70);
            Beacon.advertise(context, "00:00:00:00:00:02", Beacon.tgc(S1, Beacon.date(-1), 7, 90), -50);
            return events.scannedWith("SN0001", "SN0002") != null;
        });
        LanraDor s1 = events.discovered("SN0001");
        assertEquals("S0001", s1.getSpotId());
        assertEquals("E01", s1.getEntityNumber());
        assertEquals(TGCType.TGCTypeLEDBeacon, s1.getTgcType());
        assertEquals("Entrance", s1.getDetails().get("place_nm"));
        assertEquals("CUST-0001", s1.getDetails().get("custom_id"));
        assertEquals("CUST-0002", events.discovered("SN0002").getDetails().get("custom_id"));

        // S1 was sent at -50 and S2 at -70, so SN0001 is expected at the short level and SN0002 at
        // the middle level.
        List<LanraDor> scanned = events.scannedWith("SN0001", "SN0002");
        assertEquals(TGCDistanceLevel.TGCDistanceLevelShort, find(scanned, "SN0001").getDistanceLevel());
        assertEquals(TGCDistanceLevel.TGCDistanceLevelMiddle, find(scanned, "SN0002").getDistanceLevel());
        // The strength-order report is paired with the scan report by its position in the two
        // lists, so the wait is for the strength list to reach that index.
        int report = events.scanned.indexOf(scanned);
        await("the strength order report", () -> events.strength.size() > report);
        List<LanraDor> strongest = events.strength.get(report);
        // The stronger tag (-50) must come before the weaker one (-70).
        assertTrue(strongest.indexOf(find(strongest, "SN0001")) < strongest.indexOf(find(strongest, "SN0002")));
    }

    @Test
    public void divisionsMaskIdsAndPaperBeaconIsReportedOnlyAtProximity() throws Exception {
        // S3 is the paper beacon; at -50 it stays under its threshold and is not reported, while
        // S4 at -70 is.
        Beacon.advertise(context, "00:00:00:00:00:03", Beacon.tgc(S3, Beacon.date(0), 1, 50), -50);
        Beacon.advertise(context, "00:00:00:00:00:04", Beacon.tgc(S4, Beacon.date(1), 2, 50), -70);
        await("division 2 beacon", () -> events.discovered("SN0004") != null);
        assertNull("paper under its threshold", events.discovered("SN0003"));
        // The same paper beacon at -40 crosses the threshold and is reported at the proximity
        // level.
        Beacon.advertise(context, "00:00:00:00:00:03", Beacon.tgc(S3, Beacon.date(0), 1, 50), -40);
        await("paper beacon", () -> events.discovered("SN0003") != null);

        LanraDor paper = events.discovered("SN0003");
        // Masked fields come back as "-", both for the paper beacon and for the entity number of
        // the division-2 beacon.
        assertEquals("-", paper.getSpotId());
        assertEquals("-", paper.getEntityNumber());
        assertEquals("-", paper.getDetails().get("place_nm"));
        assertEquals(TGCDistanceLevel.TGCDistanceLevelProximity, paper.getDistanceLevel());
        assertEquals("S0004", events.discovered("SN0004").getSpotId());
        assertEquals("-", events.discovered("SN0004").getEntityNumber());
        await("scanned", () -> events.scannedWith("SN0004") != null);
        // No periodic report may contain the paper tag, even after it was discovered.
        for (List<LanraDor> list : events.scanned) {
            assertNull(find(list, "SN0003"));
        }
    }

    @Test
    public void masterUnknownLocallyIsFetchedAndIdUnknownToServerIsNotAskedAgain() throws Exception {
        String id = "1234567890abcdef1234567890abcdef";
        // The master exists only on the server, so the first sighting needs a by-id request; the
        // later put replaces the "E04" that master() derives from S0004.
        server.addMaster(master(id, "S0004", "SN0005").put("entity_number", "E05"));
        // Counting the earlier by-id calls keeps the check independent of tests that ran before.
        int asked = Collections.frequency(server.calls, "get_lanrador_by_id");
        Beacon.advertise(context, "00:00:00:00:00:05", Beacon.tgc(id, Beacon.date(0), 5, 60), -60);
        await("fetched master", () -> events.discovered("SN0005") != null);
        assertEquals(asked + 1, Collections.frequency(server.calls, "get_lanrador_by_id"));
        assertTrue(server.lastBody.get("get_lanrador_by_id").getString("lanrador_ids").contains(id));
        LanraDor fetched = events.discovered("SN0005");
        assertEquals("S0004", fetched.getSpotId());
        // The server sends E05, yet the tag reports "-".
        assertEquals("-", fetched.getEntityNumber());
        assertEquals("CUST-0005", fetched.getDetails().get("custom_id"));

        String unknown = "77777777777777777777777777777777";
        // Key 9 is written as two digits, so the registry entry is the encrypted id followed by
        // "09".
        String encrypted = Beacon.encryptId(unknown, 9, Beacon.date(0));
        Beacon.advertise(context, "00:00:00:00:00:06", Beacon.tgc(unknown, Beacon.date(0), 9, 60), -60);
        await("unregistered", () -> UnregisteredRegistry.getInstance().isRegistered(encrypted + "09", 60000));
        // The plain id also reads as registered within the 60000 window.
        assertTrue(UnregisteredRegistry.getInstance().isRegistered(unknown, 60000));
        // Sending the unknown id again, then the now-stored id, must not trigger a third by-id
        // request.
        Beacon.advertise(context, "00:00:00:00:00:06", Beacon.tgc(unknown, Beacon.date(0), 9, 60), -60);
        Beacon.advertise(context, "00:00:00:00:00:05", Beacon.tgc(id, Beacon.date(0), 5, 60), -60);
        // A second discovery of SN0005 shows the stored master was used; the pause lets any late
        // request reach the log before the count is checked.
        await("stored master", () -> events.count("SN0005") == 2);
        Thread.sleep(300);
        // One call fetched SN0005 and one asked about the unknown id, so the total rises by
        // exactly two.
        assertEquals(asked + 2, Collections.frequency(server.calls, "get_lanrador_by_id"));
    }

    @Test
    public void stopScanEndsCallbacksAndDeletedMasterIsRemoved() throws Exception {
        String id = "5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a";
        Beacon.advertise(context, "00:00:00:00:00:07", Beacon.tgc(id, Beacon.date(0), 4, 70), -60);
        await("synced master", () -> events.discovered("SN0006") != null);
        assertTrue(manager.isScanning());
        // While scanning, the expected state is Starting, not a separate scanning state.
        assertEquals(TGCState.TGCLanradorManagerStateStarting, manager.getState());

        manager.stopScan();
        assertFalse(manager.isScanning());
        assertEquals(TGCState.TGCLanradorManagerStateStopped, manager.getState());
        await("LE scan stopped", () -> Beacon.scanCallbacks(adapter).isEmpty());
        int reports = events.scanned.size();
        // 1500 ms is longer than the 1000 ms interval, so a timer still running would add at least
        // one report.
        Thread.sleep(1500);
        assertEquals(reports, events.scanned.size());

        server.deleteMaster(id);
        // Clearing the states makes the Prepared wait in startScanning wait for the new prepare,
        // not the old one.
        events.states.clear();
        // fullSync is already false, so this prepare is incremental and picks up the deletion.
        startScanning();
        Beacon.advertise(context, "00:00:00:00:00:07", Beacon.tgc(id, Beacon.date(0), 4, 70), -60);
        // Key 4 gives the suffix "04".
        String raw = Beacon.encryptId(id, 4, Beacon.date(0)) + "04";
        await("deleted master unregistered", () -> UnregisteredRegistry.getInstance().isRegistered(raw, 60000));
        Beacon.advertise(context, "00:00:00:00:00:07", Beacon.tgc(id, Beacon.date(0), 4, 70), -60);
        Thread.sleep(300);
        // The only SN0006 discovery is the one from before the deletion.
        assertEquals(1, events.count("SN0006"));
    }

    @Test
    public void scanStartedRightAfterAStopReports() throws Exception {
        // Stopping and starting again right away must still leave a timer that delivers reports.
        manager.stopScan();
        manager.startScan();
        await("reported after the restart", () -> {
            Beacon.advertise(context, "00:00:00:00:00:02", Beacon.tgc(S1, Beacon.date(0), 7, 90), -50);
            return events.scannedWith("SN0001") != null;
        });
        assertTrue(manager.isScanning());
    }

    @Test
    public void deviceWithAManufacturerIdNotInHexLeavesTheScanRunning() throws Exception {
        // @Before has already started a scan, so it is stopped before the device list changes.
        stopScanning();
        MasterRealmManager realmManager = MasterRealmManager.getInstance(context);
        Realm realm = realmManager.getRealm();
        // The current list is saved so the finally block can restore it for later tests.
        List<AvailableDevice> devices = AvailableDevice.getAll(realm);
        AvailableDevice device = new AvailableDevice();
        // A manufacturer id that is not hex text must not stop the scan from discovering tags.
        device.manufacturerId = "Apple";
        device.iBeaconUuid = "e2c56db5dffb48d2b060d0f5a71096e0";
        AvailableDevice.set(realm, Arrays.asList(device));
        try {
            manager.startScan();
            await("discovered", () -> {
                Beacon.advertise(context, "00:00:00:00:00:02", Beacon.tgc(S1, Beacon.date(0), 7, 90), -50);
                return events.discovered("SN0001") != null;
            });
        } finally {
            AvailableDevice.set(realm, devices);
            realmManager.closeRealm(realm);
        }
    }

    @Test
    public void belowApi27TheLeScanIsNotRestartedEveryTick() throws Exception {
        stopScanning();
        // The SDK level is forced to 26 and set back to 35 in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            int before = logs("Scanner createScanFilters SDK_INT");
            manager.startScan();
            await("LE scan", () -> !Beacon.scanCallbacks(adapter).isEmpty());
            // With a 1000 ms interval, 3500 ms spans about three ticks; the test expects exactly
            // two filter builds in that time.
            Thread.sleep(3500);
            assertEquals(2, logs("Scanner createScanFilters SDK_INT") - before);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void errorRecurringInTheScanLoopRestartsItOnceATick() throws Exception {
        stopScanning();
        // Setting the private compacting flag makes each pass of the scan loop fail, which is the
        // error case under test.
        Field compacting = MasterRealmManager.class.getDeclaredField("compacting");
        compacting.setAccessible(true);
        compacting.set(MasterRealmManager.getInstance(context), true);
        try {
            int before = logs("");
            manager.startScan();
            Thread.sleep(2500);
            // Over 2500 ms at a 1000 ms interval, fewer than 10 error lines means the loop
            // restarts at most once a tick.
            assertTrue(logs("") - before < 10);
        } finally {
            compacting.set(MasterRealmManager.getInstance(context), false);
        }
    }

    /** How many SDK log lines so far begin with the text; "" counts the errors. */
    private static int logs(String start) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LANRADOR-SDK")) {
            // An empty prefix counts items of ERROR type instead of matching message text.
            if (start.isEmpty() ? item.type == Log.ERROR : item.msg.startsWith(start)) n++;
        }
        return n;
    }

    @Test
    public void hiddenValuesNeedPermitKeyOrAccessFlags() throws Exception {
        Beacon.advertise(context, "00:00:00:00:00:02", Beacon.tgc(S1, Beacon.date(0), 7, 90), -50);
        await("discovered", () -> events.discovered("SN0001") != null);
        LanraDor tag = events.discovered("SN0001");
        // toJson exposes the spot id and the details under "data".
        JSONObject json = tag.toJson();
        assertEquals("S0001", json.getString("spotId"));
        assertEquals("Entrance", json.getJSONObject("data").getString("place_nm"));

        SharedPreferences pref = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        // With both access flags off, the hidden getters need the permit key hash: key 0 gives
        // -999 for the RSSI and null for the id and the frame.
        pref.edit().putBoolean("access_uuid", false).putBoolean("access_sec_frame", false).commit();
        assertEquals(-999, hidden(tag, "getRssi", 0));
        assertNull(hidden(tag, "getLanradorId", 0));
        assertNull(hidden(tag, "getSecFrame", 0));
        int permit = ApiEndpoints.getPermitKeyHash();
        assertEquals(-50, hidden(tag, "getRssi", permit));
        assertEquals(S1, hidden(tag, "getLanradorId", permit));
        assertEquals("0a0b0c", hidden(tag, "getSecFrame", permit));
        // With the flags on, key 0 is enough for the RSSI and the frame.
        pref.edit().putBoolean("access_uuid", true).putBoolean("access_sec_frame", true).commit();
        assertEquals(-50, hidden(tag, "getRssi", 0));
        assertEquals("0a0b0c", hidden(tag, "getSecFrame", 0));
    }

    /**
     * The hidden getters are private and take (Context, int), so they are reached by reflection.
     */
    private Object hidden(LanraDor tag, String name, int keyHash) throws Exception {
        Method method = LanraDor.class.getDeclaredMethod(name, Context.class, int.class);
        method.setAccessible(true);
        return method.invoke(tag, context, keyHash);
    }

    private static JSONObject master(String id, String spotId, String serial) throws Exception {
        // The entity number is derived from the spot id: "S0006".substring(3) is "06", giving
        // "E06".
        return new JSONObject().put("lanrador_id", id).put("spot_id", spotId).put("entity_number", "E" + spotId.substring(3))
                .put("lanrador_type", "N").put("rssi", "-80").put("floor_lv", "1").put("place_nm", "Room").put("state", "Tokyo")
                .put("city", "Chuo").put("address1", "5-5-5").put("serial_id", serial).put("spot_group_id", "G03")
                .put("spot_group_nm", "Group Three");
    }

    /**
     * Matches on the serial_id detail and returns the first match, or null if none matches.
     */
    private static LanraDor find(List<LanraDor> list, String serial) {
        for (LanraDor tag : list) {
            if (serial.equals(tag.getDetails().get("serial_id"))) return tag;
        }
        return null;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The shared helper also receives the server's call log along with the condition.
        TestSupport.await(what, condition, server.calls);
    }

    /** What the app's listener was told. */
    private static class Events extends TestSupport.Events {
        /**
         * Reads under the list's lock because the listener adds from SDK threads.
         */
        LanraDor discovered(String serial) {
            synchronized (discovered) {
                return find(discovered, serial);
            }
        }

        /**
         * Counts each report of the serial, so a tag discovered twice counts 2.
         */
        int count(String serial) {
            synchronized (discovered) {
                int n = 0;
                for (LanraDor tag : discovered) {
                    if (serial.equals(tag.getDetails().get("serial_id"))) n++;
                }
                return n;
            }
        }

        /** The first report that holds all these tags. */
        List<LanraDor> scannedWith(String... serials) {
            // The labelled continue moves on to the next report as soon as one serial is missing.
            synchronized (scanned) {
                next:
                for (List<LanraDor> list : scanned) {
                    for (String serial : serials) {
                        if (find(list, serial) == null) continue next;
                    }
                    return list;
                }
                return null;
            }
        }
    }
}
