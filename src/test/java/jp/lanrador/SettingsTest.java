package jp.lanrador;

import static jp.lanrador.DebugScanTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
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

/** J8: scan settings (interval, periodic master update, optimization and mitigation modes, GPS). */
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
        server = new ApiServer().start();
        System.setProperty("lanrador.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("lanrador.api.url");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = LanraDorManager.getInstance(context);
        sdkContext = (Context) field(manager, "context");
        server.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        manager.stopScan();
        await("LE scan stopped", () -> Beacon.scanCallbacks(adapter).isEmpty());
        Thread.sleep(300);
        manager.setScanInterval(3000);
        manager.setAutoMasterUpdateInterval(6);
        manager.setOptimizationMode(false);
        prefs().edit().putBoolean("access_uuid", true).commit();
        manager.setMitigationMode(false);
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
        manager.setScanInterval(999);
        manager.setScanInterval(60001);
        assertEquals(Arrays.asList(TGCErrorCode.TGCErrorCodeInvalidScanInterval, TGCErrorCode.TGCErrorCodeInvalidScanInterval), events.errors);
        manager.setScanInterval(999);
        int reports = events.scannedAt.size();
        await("two reports after the change", () -> events.scannedAt.size() >= reports + 3);
        long gap = events.scannedAt.get(reports + 2) - events.scannedAt.get(reports + 1);
        assertTrue("period " + gap, gap >= 900 && gap < 1500);
        assertEquals(3, events.errors.size());
    }

    @Test
    public void scanTickAfterTheIntervalRunsPrepareAgain() throws Exception {
        prepareAndScan();
        manager.setAutoMasterUpdateInterval(1);
        server.calls.clear();
        masterFetchedAgo(3600_000L);
        await("periodic master update", () -> server.calls.contains("get_common_data"));
    }

    @Test
    public void autoMasterUpdateIntervalIsClampedToZeroToTwentyFourHours() throws Exception {
        prepareAndScan();
        manager.setAutoMasterUpdateInterval(-1);
        server.calls.clear();
        masterFetchedAgo(48 * 3600_000L);
        Thread.sleep(2500);
        assertEquals("0 turns it off", Collections.emptyList(), server.calls);
        manager.setAutoMasterUpdateInterval(25);
        masterFetchedAgo(24 * 3600_000L);
        await("update after 24 h", () -> server.calls.contains("get_common_data"));
    }

    @Test
    public void optimizationModeNeedsTheWifiPermissions() throws Exception {
        PackageManager pm = context.getPackageManager();
        String[] all = shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions;
        List<String> some = new ArrayList<>(Arrays.asList(all));
        some.remove(android.Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = some.toArray(new String[0]);
        try {
            manager.setOptimizationMode(true);
            manager.start(null, true, false, events);
            manager.setOptimizationMode(true);
        } finally {
            shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = all;
        }
        assertEquals(Arrays.asList(TGCErrorCode.TGCErrorCodePermissionDenied, TGCErrorCode.TGCErrorCodePermissionDenied), events.errors);
        assertTrue(events.states.isEmpty());
    }

    @Test
    public void wifiOn24GHzSetsScanPauseWindowsAndCancelsTheMasterFetch() throws Exception {
        assertEquals("3000/3000", scanWithWifiWhileFetching(2412));
        await("fetch failed", () -> !events.errors.isEmpty());
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(server.calls, "get_common_data"));
    }

    @Test
    public void wifiOnOtherBandsKeepsScanningAndTheFetch() throws Exception {
        assertEquals("0/0", scanWithWifiWhileFetching(5180));
        await("fetch done", () -> field(manager, "mMasterGetTask") == null);
        assertTrue(events.errors.isEmpty());
    }

    /**
     * Connects Wi-Fi to an access point on the frequency, and scans in optimization mode while the
     * server holds the master fetch; returns the BLE scan/pause windows after the Wi-Fi scan.
     */
    private String scanWithWifiWhileFetching(int frequency) throws Exception {
        shadowOf((ConnectivityManager) sdkContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) sdkContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("other", "02:00:00:00:00:01", "", -40, 2437),
                ShadowScanResult.newInstance("home", "02:00:00:00:00:02", "", -50, frequency)));
        manager.setOptimizationMode(true);
        prefs().edit().putLong("master_read_time", 0).commit();
        synchronized (server) {
            manager.start("test-api-key", false, true, events);
            for (int i = 0; i < 300 && !server.calls.contains("get_common_data"); i++) Thread.sleep(50);
            Thread.sleep(1000);
            Object ws = field(manager, "mWifiFrequencyManager");
            System.out.println("DBG calls=" + server.calls + " state=" + manager.getState() + " ws=" + ws + " recv=" + (ws == null ? null : field(ws, "scanReceiver")) + " bssid=" + (ws == null ? null : field(ws, "connectedBssid")) + " regs=" + shadowOf(context).getRegisteredReceivers().size() + " sdkregs=" + shadowOf((Application) sdkContext).getRegisteredReceivers().size() + " same=" + (sdkContext == context));
            for (int i = 0; i < 300 && shadowOf(context).getReceiversForIntent(new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty(); i++) Thread.sleep(50);
            await("Wi-Fi result", () -> shadowOf(context).getReceiversForIntent(new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
            Thread.sleep(500);
            Object scanner = field(manager, "scanner");
            return field(scanner, "scanWindowMs") + "/" + field(scanner, "pauseWindowMs");
        }
    }

    @Test
    public void mitigationModeNeedsAccessUuidAndUsesTheLoosePaperThreshold() throws Exception {
        prepareAndScan();
        String paper = "f0e1d2c3b4a5968778695a4b3c2d1e0f";
        prefs().edit().putBoolean("access_uuid", false).commit();
        manager.setMitigationMode(true);
        System.out.println("DBG mit=" + field(manager, "mMitigationMode") + " disc=" + events.discovered.size());
        Beacon.advertise(context, "00:00:00:00:00:03", Beacon.tgc(paper, Beacon.date(0), 1, 50), -50);
        Thread.sleep(1000);
        System.out.println("DBG prefs=" + prefs().getAll() + " disc=" + events.discovered.size() + " " + (events.discovered.isEmpty() ? "" : events.discovered.get(0).getDetails()));
        assertTrue("-50 is under paperbeacon_rssi -45", events.discovered.isEmpty());
        prefs().edit().putBoolean("access_uuid", true).commit();
        manager.setMitigationMode(true);
        Beacon.advertise(context, "00:00:00:00:00:03", Beacon.tgc(paper, Beacon.date(0), 1, 50), -50);
        await("paper beacon at paperbeacon_rssi_loose -55", () -> !events.discovered.isEmpty());
        assertEquals("SN0003", events.discovered.get(0).getDetails().get("serial_id"));
    }

    @Test
    public void gpsFixIsSavedAndSentWithTheNextRequest() throws Exception {
        assertEquals("35.5/139.25", latLonSentAfterFix(0));
    }

    @Test
    public void gpsFixOlderThanAMinuteIsNotSent() throws Exception {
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
        System.out.println("DBG gps running=" + field(manager, "mIsRunningGps") + " providers=" + locations.getProviders(true) + " all=" + locations.getAllProviders() + " net=" + shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER) + " gps=" + shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER) + " any=" + shadowOf(locations).getLocationUpdateListeners());
        shadowOf(locations).simulateLocation(fix);
        await("fix saved", () -> prefs().contains("gps_info"));
        server.calls.clear();
        manager.start("test-api-key", false, false, events);
        await("request", () -> server.calls.contains("get_common_data"));
        org.json.JSONObject body = server.lastBody.get("get_common_data");
        return body.getString("latitude") + "/" + body.getString("longitude");
    }

    private SharedPreferences prefs() {
        return sdkContext.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
    }

    /** Moves the last master fetch back by this much (no clock to advance: the SDK reads the real one). */
    private void masterFetchedAgo(long millis) throws Exception {
        Field field = LanraDorManager.class.getDeclaredField("mGetMasterTime");
        field.setAccessible(true);
        field.setLong(manager, System.currentTimeMillis() - millis);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the app's listener was told, with the time of each periodic report. */
    private static class Events extends DebugScanTest.Events {
        final List<Long> scannedAt = Collections.synchronizedList(new ArrayList<Long>());

        @Override
        public synchronized void didScannedTagcasts(List<LanraDor> tagcasts) {
            scannedAt.add(System.currentTimeMillis());
        }
    }
}
