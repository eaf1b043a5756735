package jp.lanrador;

import static jp.lanrador.TestSupport.resetLanraDorManager;
import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.master.TagData;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.MasterRealmManager;
import standin.ApiServer;

/** start() prepares the master data from the API server into Realm and the prefs. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    private static final String KEY = "test-api-key";
    private ApiServer server;
    private Context context;
    private SharedPreferences prefs;
    /**
     * States and error codes share one list in arrival order. It is copy-on-write because
     * callbacks may come from other threads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final TGCScanListener listener = new TGCScanListener() {
        public void changeState(TGCState state) { events.add(state); }
        public void didFailWithError(TGCErrorCode errorCode) { events.add(errorCode); }
        public void didDiscoverdLanrador(LanraDor lanrador) { }
        public void didScannedTagcasts(List<LanraDor> tagcasts) { }
        public void didScannedStrengthOrderTagcasts(List<LanraDor> tagcasts) { }
    };

    @Before
    public void setUp() throws Exception {
        server = startApiServer();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        resetLanraDorManager();
        ErrorLogCache.getInstance().drainLogs();
    }

    @After
    public void tearDown() {
        stopApiServer(server);
    }

    private void start(String key, boolean autoMasterUpdate) {
        LanraDorManager.getInstance(context).start(key, false, autoMasterUpdate, listener);
    }

    /**
     * Polls up to 200 times every 50 ms, about 10 s, and fails with the events seen so far.
     */
    private void await(Object event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void startStoresTheServersMastersAndSettings() throws Exception {
        start(KEY, false);
        await(TGCState.TGCLanradorManagerStatePrepared);
        // Exactly Preparing then Prepared, with no error in between.
        assertEquals(Arrays.asList(TGCState.TGCLanradorManagerStatePreparing, TGCState.TGCLanradorManagerStatePrepared), events);

        MasterRealmManager realmManager = MasterRealmManager.getInstance(context);
        Realm realm = realmManager.getRealm();
        // Every id the server serves must be readable from Realm.
        for (String id : server.masterIds()) {
            assertNotNull(id, realmManager.findByIdentifier(realm, id));
        }
        TagData master = realmManager.findByIdentifier(realm, "00112233445566778899aabbccddeeff");
        assertEquals("S0001", master.getSpotId());
        assertEquals("L", master.getType());
        assertEquals("-70", master.getRssi());
        assertEquals("0a0b0c", master.getSecFrame());
        assertEquals("Entrance", master.getDetails().get("place_nm"));
        assertEquals("CUST-0002", realmManager.findCustomId(realm, "S0002", "E02"));
        // Divisions 1 and 2 for these spots as served.
        assertEquals(1, realmManager.findDivision(realm, "S0003"));
        assertEquals(2, realmManager.findDivision(realm, "S0004"));
        List<AvailableDevice> devices = AvailableDevice.getAll(realm);
        assertEquals(1, devices.size());
        // A single available device, whose toString joins the company id and UUID with "|".
        assertEquals("004C|e2c56db5dffb48d2b060d0f5a71096e0", devices.get(0).toString());
        realmManager.closeRealm(realm);

        assertEquals("1", prefs.getString("lastupdate", null));
        assertEquals(14, prefs.getString("cur_dt", "").length());
        assertEquals("-99", prefs.getString("default_rssi", null));
        assertEquals("300", prefs.getString("log_interval", null));
        assertEquals("60000", prefs.getString("time_change_criteria", null));
        assertEquals("-40", prefs.getString("lv1", null));
        assertTrue(prefs.getBoolean("access_uuid", false));
        // The first three calls, in this order.
        assertEquals(Arrays.asList("get_common_data", "get_custom_id", "get_lanrador_list"), server.calls.subList(0, 3));
    }

    @Test
    public void unknownOrEmptyKeyIsNotRegistered() throws Exception {
        // Asserted without waiting, so an empty key is reported synchronously, before any request.
        start("", false);
        assertEquals(Arrays.<Object>asList(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered), events);
        assertTrue(server.calls.isEmpty());

        events.clear();
        // An unknown key reaches the server once, for get_common_data, and is then rejected.
        start("unknown-key", false);
        await(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
        assertEquals(Arrays.asList("get_common_data"), server.calls);
    }

    @Test
    public void noNetworkGivesNetworkErrorAndSuspend() throws Exception {
        // No active network: Network error and Suspend, with no call made.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(KEY, false);
        await(TGCErrorCode.TGCErrorCodeNetwork);
        assertTrue(events.contains(TGCState.TGCLanradorManagerStateSuspend));
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void masterWithMissingFieldIsStoredAndLoggedWhenRead() throws Exception {
        String id = "abababababababababababababababab";
        server.addMaster(new JSONObject().put("lanrador_id", id).put("spot_id", "S0009").put("entity_number", "E09")
                .put("lanrador_type", "N").put("rssi", "-60"));
        start(KEY, false);
        await(TGCState.TGCLanradorManagerStatePrepared);

        Realm realm = MasterRealmManager.getInstance(context).getRealm();
        // Reading the master with loadMasterTgc still returns it. The logged entry names the
        // missing field "floor_lv" at index 24.
        TagData master = LanraDorUtils.loadMasterTgc(context, realm, id, "src");
        MasterRealmManager.getInstance(context).closeRealm(realm);
        assertEquals("S0009", master.getSpotId());
        List<TagLogEntry> logged = ErrorLogCache.getInstance().drainLogs();
        assertEquals(1, logged.size());
        assertEquals(id, logged.get(0).toJsonArray().getString(1));
        assertEquals("floor_lv", logged.get(0).toJsonArray().getString(24));
    }

    @Test
    public void autoMasterUpdateStartWithinTheIntervalSkipsTheFetch() throws Exception {
        start(KEY, false);
        await(TGCState.TGCLanradorManagerStatePrepared);
        server.calls.clear();

        // Restarts with autoMasterUpdate right after a fetch: within 1.5 s no get_common_data is
        // called.
        resetLanraDorManager();
        start(KEY, true);
        Thread.sleep(1500);
        assertFalse(server.calls.contains("get_common_data"));

        // master_read_time is moved back 86400000 ms, one day. The next start must call
        // get_common_data within 100 polls of 50 ms.
        prefs.edit().putLong("master_read_time", System.currentTimeMillis() - 86400000L).commit();
        resetLanraDorManager();
        start(KEY, true);
        for (int i = 0; i < 100 && !server.calls.contains("get_common_data"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.calls.contains("get_common_data"));
    }
}
