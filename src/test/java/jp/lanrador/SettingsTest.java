/*
 * Robolectric tests for the manager's scan settings: the scan interval, the periodic master
 * update, optimization mode with its Wi-Fi checks, mitigation mode and GPS fixes. Each test gets
 * the shared manager, clears the server's call log and either prepares and scans or drives start()
 * itself. Effects are observed through the listener, the server's recorded calls and request
 * bodies, and private manager fields read or written by reflection. Stored time fields are moved
 * back instead of advancing a clock, and system services come from the context the singleton
 * holds. @After stops the scan and puts the interval, update hours and optimization mode back to
 * fixed values, so settings do not leak between tests.
 */
package jp.lanrador;

import static jp.lanrador.TestSupport.await;
import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static jp.lanrador.TestSupport.switchBluetoothOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCState;
import standin.ApiServer;
import standin.Beacon;

/** Scan settings (interval, periodic master update, optimization and mitigation modes, GPS). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static ApiServer server;
    private Application context;
    /** The context the singleton keeps: the Application of the test that made it first. */
    private Context sdkContext;
    private BluetoothAdapter adapter;
    private LanraDorManager manager;
    private final Events events = new Events();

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
        adapter = switchBluetoothOn(context);
        manager = LanraDorManager.getInstance(context);
        // System services for the SDK are taken from this context, since services fetched from a
        // later test's Application would not be the ones the SDK uses.
        sdkContext = (Context) field(manager, "context");
        // Each test starts with an empty call log on the shared server.
        server.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        manager.stopScan();
        await("LE scan stopped", () -> Beacon.scanCallbacks(adapter).isEmpty());
        Thread.sleep(300);
        // The singleton keeps settings across tests, so these are reset to fixed values after each
        // one.
        manager.setScanInterval(3000);
        manager.setAutoMasterUpdateInterval(6);
        manager.setOptimizationMode(false);
    }

    /** Prepares the masters (Prepared), then scans. */
    private void prepareAndScan() throws Exception {
        manager.start("test-api-key", false, false, events);
        await("prepared", () -> events.states.contains(TGCState.TGCLanradorManagerStatePrepared));
        manager.startScan();
        await("LE scan", () -> !Beacon.scanCallbacks(adapter).isEmpty());
    }

    @Test
    public void scanIntervalIsClampedReportedAndSetsTheNotifyPeriod() throws Exception {
        prepareAndScan();
        events.errors.clear();
        // 999 is out of range and is reported as an error, yet reports keep coming about a second
        // apart.
        manager.setScanInterval(999);
        int reports = events.scannedAt.size();
        await("three reports after the change", () -> events.scannedAt.size() >= reports + 3);
        // The gap between the second and third reports after the change is used, since the first
        // may still follow the old schedule.
        long period = events.scannedAt.get(reports + 2) - events.scannedAt.get(reports + 1);
        assertTrue("period " + period, period >= 900 && period < 1500);
        manager.stopScan();
        // 60001 is also out of range, so two invalid-interval errors are expected in total.
        manager.setScanInterval(60001);
        assertEquals(Arrays.asList(TGCErrorCode.TGCErrorCodeInvalidScanInterval, TGCErrorCode.TGCErrorCodeInvalidScanInterval), events.errors);
    }

    @Test
    public void scanTickAfterTheIntervalRunsPrepareAgain() throws Exception {
        prepareAndScan();
        // One hour, with the last fetch moved back an hour, means the next scan tick finds the
        // update due and prepares again.
        manager.setAutoMasterUpdateInterval(1);
        server.calls.clear();
        masterFetchedAgo(3600_000L);
        await("periodic master update", () -> server.calls.contains("get_common_data"));
    }

    @Test
    public void autoMasterUpdateIntervalIsClampedToZeroToTwentyFourHours() throws Exception {
        prepareAndScan();
        // -1 is clamped to 0, which turns the periodic update off even with the last fetch 48
        // hours old.
        manager.setAutoMasterUpdateInterval(-1);
        server.calls.clear();
        masterFetchedAgo(48 * 3600_000L);
        Thread.sleep(2500);
        assertEquals("0 turns it off", Collections.emptyList(), server.calls);
        // 25 is clamped to 24, so a fetch 24 hours old is due.
        manager.setAutoMasterUpdateInterval(25);
        masterFetchedAgo(24 * 3600_000L);
        await("update after 24 h", () -> server.calls.contains("get_common_data"));
    }

    @Test
    public void optimizationModeNeedsTheWifiPermissions() throws Exception {
        PackageManager pm = context.getPackageManager();
        String[] all = shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions;
        List<String> some = new ArrayList<>(Arrays.asList(all));
        // Only CHANGE_WIFI_STATE is removed from the requested permissions; the finally block puts
        // the full array back.
        some.remove(android.Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = some.toArray(new String[0]);
        try {
            manager.setOptimizationMode(true);
            manager.start(null, true, false, events);
            manager.setOptimizationMode(true);
        } finally {
            shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = all;
        }
        // Of the three calls, exactly two permission-denied errors are expected and no state
        // change is reported.
        assertEquals(Arrays.asList(TGCErrorCode.TGCErrorCodePermissionDenied, TGCErrorCode.TGCErrorCodePermissionDenied), events.errors);
        assertTrue(events.states.isEmpty());
    }

    @Test
    public void wifiOn24GHzSetsScanPauseWindowsAndCancelsTheMasterFetch() throws Exception {
        // The connected access point is on 2412, so the scan and pause windows are 3000 ms each
        // and the held master fetch fails with a network error.
        assertEquals("3000/3000", scanWithWifiWhileFetching(2412));
        await("fetch failed", () -> !events.errors.isEmpty());
        Thread.sleep(300);
        assertEquals(Collections.singletonList(TGCErrorCode.TGCErrorCodeNetwork), events.errors);
        // Only the common-data request reached the server; the master list was never fetched.
        assertEquals(Collections.singletonList("get_common_data"), server.calls);
    }

    @Test
    public void wifiOnOtherBandsKeepsScanningAndTheFetch() throws Exception {
        // On 5180 both windows stay 0 and the fetch completes with the master list request.
        assertEquals("0/0", scanWithWifiWhileFetching(5180));
        await("fetch done", () -> field(manager, "mMasterGetTask") == null);
        assertTrue(server.calls.contains("get_lanrador_list"));
        assertTrue(events.errors.isEmpty());
    }

    /**
     * Connects Wi-Fi to an access point on the frequency, and scans in optimization mode while the
     * server holds the master fetch; returns the BLE scan/pause windows after the Wi-Fi scan.
     */
    private String scanWithWifiWhileFetching(int frequency) throws Exception {
        // Reports an active Wi-Fi connection so the SDK goes on to look at the connected access
        // point.
        shadowOf((ConnectivityManager) sdkContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) sdkContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        // The connected BSSID matches only the "home" entry, so its frequency decides the outcome;
        // the other entry at 2437 does not.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("other", "02:00:00:00:00:01", "", -40, 2437),
                ShadowScanResult.newInstance("home", "02:00:00:00:00:02", "", -50, frequency)));
        manager.setOptimizationMode(true);
        prefs().edit().remove("last_sdk_ver").commit();
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // While this block holds the server's lock, the master fetch stays pending, so the Wi-Fi
        // result is handled with the fetch still in flight.
        synchronized (server) {
            manager.start("test-api-key", false, true, events);
            // sleepUntil does not run the main looper, so the scan-results receiver is registered
            // but the result is not yet delivered.
            sleepUntil(() -> server.calls.contains("get_common_data"));
            sleepUntil(() -> !shadowOf(context).getReceiversForIntent(results).isEmpty());
            // await runs the main looper, so the receiver handles the result and is gone.
            await("Wi-Fi result", () -> shadowOf(context).getReceiversForIntent(results).isEmpty());
            Thread.sleep(500);
            // The windows are private fields of the manager's scanner, read after the result has
            // been applied.
            Object scanner = field(manager, "scanner");
            return field(scanner, "scanWindowMs") + "/" + field(scanner, "pauseWindowMs");
        }
    }

    @Test
    public void mitigationModeNeedsAccessUuidAndUsesTheLoosePaperThreshold() throws Exception {
        prepareAndScan();
        byte[] paper = Beacon.tgc("f0e1d2c3b4a5968778695a4b3c2d1e0f", Beacon.date(0), 1, 50);
        boolean access = prefs().getBoolean("access_uuid", false);
        // Strict threshold -45, loose -55; a paper beacon at -50 passes only the loose one.
        prefs().edit().putString("paperbeacon_rssi", "-45").putString("paperbeacon_rssi_loose", "-55").putBoolean("access_uuid", false).commit();
        try {
            // With access_uuid off, mitigation does not take effect and the strict threshold still
            // applies.
            manager.setMitigationMode(true);
            Beacon.advertise(context, "00:00:00:00:00:03", paper, -50);
            Thread.sleep(1000);
            assertTrue("-50 is under paperbeacon_rssi -45", events.discovered.isEmpty());
            prefs().edit().putBoolean("access_uuid", true).commit();
            // Mitigation is set again after access_uuid is turned on, and this time the loose
            // threshold is used.
            manager.setMitigationMode(true);
            Beacon.advertise(context, "00:00:00:00:00:03", paper, -50);
            await("paper beacon over paperbeacon_rssi_loose -55", () -> !events.discovered.isEmpty());
            assertEquals("SN0003", events.discovered.get(0).getDetails().get("serial_id"));
        } finally {
            // access_uuid is turned on before mitigation is switched off, then the saved value is
            // restored.
            prefs().edit().putBoolean("access_uuid", true).commit();
            manager.setMitigationMode(false);
            prefs().edit().putBoolean("access_uuid", access).commit();
        }
    }

    @Test
    public void gpsFixIsSavedAndSentWithTheNextRequest() throws Exception {
        assertEquals("35.5/139.25", latLonSentAfterFix(0));
    }

    @Test
    public void gpsFixOlderThanAMinuteIsNotSent() throws Exception {
        // 61000 ms is past the one-minute limit, so both values are sent empty and join as "/".
        assertEquals("/", latLonSentAfterFix(61_000));
    }

    /** Scans, gets a fix of this age from the location provider, prepares again; returns the latitude/longitude sent. */
    private String latLonSentAfterFix(long age) throws Exception {
        prepareAndScan();
        LocationManager locations = (LocationManager) sdkContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis() - age);
        shadowOf(locations).simulateLocation(fix);
        // The fix is read from the preferences of the context the SDK holds, under "gps_info".
        await("fix saved", () -> sdkContext.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).contains("gps_info"));
        server.calls.clear();
        // A second start sends a new common-data request, which carries the saved position.
        manager.start("test-api-key", false, false, events);
        await("request", () -> server.calls.contains("get_common_data"));
        JSONObject body = server.lastBody.get("get_common_data");
        return body.getString("latitude") + "/" + body.getString("longitude");
    }

    /**
     * The manager's own preferences object. Robolectric clears the preference cache per test, so
     * the one the singleton holds is no longer the one getSharedPreferences gives.
     */
    /** Waits without running the main looper, so what is posted to it stays queued. */
    private static void sleepUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 300 polls of 50 ms (15 s) without failing; the caller's next check
        // reports the problem.
        for (int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(50);
    }

    private SharedPreferences prefs() throws Exception {
        return (SharedPreferences) field(manager, "pref");
    }

    /** Moves the last master fetch back by this much (no clock to advance: the SDK reads the real one). */
    private void masterFetchedAgo(long millis) throws Exception {
        // mGetMasterTime is compared with the real clock, so moving it back makes the update look
        // due.
        Field field = LanraDorManager.class.getDeclaredField("mGetMasterTime");
        field.setAccessible(true);
        field.setLong(manager, System.currentTimeMillis() - millis);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the app's listener was told, with the time of each periodic report. */
    private static class Events extends TestSupport.Events {
        final List<Long> scannedAt = Collections.synchronizedList(new ArrayList<Long>());

        @Override
        public synchronized void didScannedTagcasts(List<LanraDor> tagcasts) {
            scannedAt.add(System.currentTimeMillis());
        }
    }
}
