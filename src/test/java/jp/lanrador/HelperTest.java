package jp.lanrador;

import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static jp.lanrador.TestSupport.switchBluetoothOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.bleservice.TGCUuidListener;
import jp.lanrador.helper.AbstractTGCv4Fragment;
import jp.lanrador.helper.AbstractTGCv4FragmentActivity;
import jp.lanrador.helper.TGCAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.ApiServer;
import standin.Beacon;

/** An app screen (activity / fragment) and TGCAdapter prepare, scan and get the callbacks on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private static final String KEY = "test-api-key";
    private static final String MASTER = "00112233445566778899aabbccddeeff";
    /**
     * Static so that the nested screen classes, which Robolectric and the fragment manager
     * instantiate, can reach it. setUp replaces it before each test, and the screens read it at
     * callback time, so they report into the current test's recorder.
     */
    private static Rec rec;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;

    /** Records the app-side callbacks and whether any ran off the main thread. */
    static class Rec implements TGCScanListener {
        /**
         * Copy-on-write list and volatile fields make a write from any thread visible to the test
         * thread polling in waitFor.
         */
        final List<TGCState> states = new CopyOnWriteArrayList<>();
        volatile LanraDor found;
        volatile List<LanraDor> scanned;
        volatile boolean offMain;

        /**
         * Sets offMain as soon as any callback runs on a thread whose looper is not the main
         * looper. It is never reset within a test, so one stray callback fails the later
         * assertFalse(rec.offMain). The UUID listener calls this too.
         */
        private void main() {
            if (Looper.myLooper() != Looper.getMainLooper()) offMain = true;
        }
        public void changeState(TGCState s) { main(); states.add(s); }
        public void didDiscoverdLanrador(LanraDor l) { main(); found = l; }
        /**
         * An empty list is ignored, so scanned stays null until a list holding at least one beacon
         * arrives, which is what scanUntilSeen waits for.
         */
        public void didScannedTagcasts(List<LanraDor> l) { main(); if (!l.isEmpty()) scanned = l; }
        public void didFailWithError(TGCErrorCode c) { main(); }
        public void didScannedStrengthOrderTagcasts(List<LanraDor> l) { main(); }
    }

    /** What the app screen does through the protected helper methods. */
    interface Screen {
        void prep();
        void scan();
        boolean scanning();
    }

    /**
     * Maps the activity helper's callback names (didDiscoverLanrador, didScannedLanrador) onto
     * Rec's listener-style names, so the screens and the adapter record into the same fields.
     */
    public static class App extends AbstractTGCv4FragmentActivity implements Screen {
        public void prep() { setScanInterval(1000); prepare(KEY); }
        public void scan() { startScan(KEY); }
        public boolean scanning() { return isScanning(); }
        public void changeState(TGCState s) { rec.changeState(s); }
        public void didDiscoverLanrador(LanraDor l) { rec.didDiscoverdLanrador(l); }
        public void didScannedLanrador(List<LanraDor> l) { rec.didScannedTagcasts(l); }
        public void didFailWithError(TGCErrorCode c) { rec.didFailWithError(c); }
        public void didScannedStrengthOrderTagcasts(List<LanraDor> l) { rec.didScannedStrengthOrderTagcasts(l); }
    }

    /**
     * Same mapping as App, but as a support fragment. It must be attached to a host activity
     * before prep() uses its helper methods.
     */
    public static class Frag extends AbstractTGCv4Fragment implements Screen {
        public void prep() { setScanInterval(1000); prepare(KEY); }
        public void scan() { startScan(KEY); }
        public boolean scanning() { return isScanning(); }
        public void changeState(TGCState s) { rec.changeState(s); }
        public void didDiscoverLanrador(LanraDor l) { rec.didDiscoverdLanrador(l); }
        public void didScannedLanrador(List<LanraDor> l) { rec.didScannedTagcasts(l); }
        public void didFailWithError(TGCErrorCode c) { rec.didFailWithError(c); }
        public void didScannedStrengthOrderTagcasts(List<LanraDor> l) { rec.didScannedStrengthOrderTagcasts(l); }
    }

    @Before
    public void setUp() throws Exception {
        rec = new Rec();
        // Server and Bluetooth are both ready before any screen prepares.
        server = startApiServer();
        switchBluetoothOn(ctx);
    }

    @After
    public void tearDown() throws Exception {
        // Stops through the manager singleton rather than a screen, because a test may already
        // have destroyed its screen; the scan is confirmed stopped before the server goes away.
        LanraDorManager.getInstance(ctx).stopScan();
        waitFor(() -> !LanraDorManager.getInstance(ctx).isScanning());
        stopApiServer(server);
    }

    @Test
    public void activityScansAndSendsLogsOnDestroy() throws Exception {
        // setup() runs create, start and resume. destroy is passed as a Runnable so scanAndDestroy
        // can end the lifecycle after its scan checks.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        scanAndDestroy(controller.get(), controller::destroy);
    }

    @Test
    public void fragmentScansAndSendsLogsOnDestroy() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Frag frag = new Frag();
        // The fragment is added headless, with a tag and no container. executePendingTransactions
        // applies the add now, so the fragment is attached before prep() runs.
        controller.get().getSupportFragmentManager().beginTransaction().add(frag, "tgc").commit();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        scanAndDestroy(frag, controller::destroy);
    }

    @Test
    public void adapterDeliversOnMainThread() throws Exception {
        // Same sequence the screens run through their helpers: key, listener and interval are set
        // first, then prepare.
        TGCAdapter adapter = TGCAdapter.getInstance(ctx);
        adapter.setApiKey(KEY);
        adapter.setTGCScanListener(rec);
        adapter.setScanInterval(1000);
        adapter.prepare();
        waitFor(() -> rec.states.contains(TGCState.TGCLanradorManagerStatePrepared));
        adapter.startScan();
        scanUntilSeen();
        adapter.stopScan();
        // Checked immediately, without waiting, so stopScan must clear the scanning flag
        // synchronously.
        assertFalse(adapter.isScanning());

        // A one-element array lets the anonymous listener store a result that the waitFor lambda
        // can read. An error is stored as text starting "error ", so the regex check fails and
        // shows the code.
        final String[] uuid = new String[1];
        adapter.requestLanradorUuid(new TGCUuidListener() {
            public void onReceivedLanradorUuid(String id) { rec.main(); uuid[0] = id; }
            public void onErrorLanradorUuid(TGCErrorCode code) { rec.main(); uuid[0] = "error " + code; }
        });
        waitFor(() -> uuid[0] != null);
        // Accepts 32 to 36 characters of lowercase hex digits or hyphens, so an id with or without
        // dashes passes.
        assertTrue(uuid[0], uuid[0].matches("[-0-9a-f]{32,36}"));
        assertFalse(rec.offMain);
    }

    @Test
    public void adapterDropsACallbackWhoseListenerIsClearedBeforeItRuns() {
        TGCAdapter adapter = TGCAdapter.getInstance(ctx);
        adapter.setTGCScanListener(rec);
        adapter.setApiKey("");
        // An empty key makes prepare post an APIKeyNotRegistered callback to the main looper. The
        // listener is cleared before the looper runs, so the test passes only if that callback is
        // dropped without throwing.
        adapter.prepare();
        adapter.setTGCScanListener(null);
        // The posted APIKeyNotRegistered runs with no listener.
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is a shared instance, so the valid key is put back for the tests that
        // follow.
        adapter.setApiKey(KEY);
    }

    /** Advertises the beacon until it is discovered and reported in a scanned list; all on the main thread. */
    private void scanUntilSeen() throws Exception {
        waitFor(() -> {
            // The advertisement is repeated on every poll, about every 100 ms, until both
            // callbacks are seen or the 20 s limit passes.
            Beacon.advertise(ctx, "00:11:22:33:44:55", Beacon.tgc(MASTER, Beacon.date(0), 7, 90), -50);
            return rec.found != null && rec.scanned != null;
        });
        // Starting must already have been reported by the time a beacon is found.
        assertTrue(rec.states.contains(TGCState.TGCLanradorManagerStateStarting));
        assertEquals("S0001", rec.found.getSpotId());
        assertEquals("S0001", rec.scanned.get(0).getSpotId());
        assertFalse(rec.offMain);
    }

    /** The screen prepares, scans, sees the beacon; destroying it stops the scan and uploads the logs. */
    private void scanAndDestroy(Screen screen, Runnable destroy) throws Exception {
        screen.prep();
        waitFor(() -> rec.states.contains(TGCState.TGCLanradorManagerStatePrepared));
        screen.scan();
        scanUntilSeen();
        assertTrue(screen.scanning());
        // Cleared just before destroy, so any access row that arrives afterwards was uploaded
        // because of the destroy.
        server.accessRows.clear();
        destroy.run();
        // Checked with no wait: destroying the screen stops the scan synchronously. The upload is
        // asynchronous, hence the waitFor that follows.
        assertFalse(LanraDorManager.getInstance(ctx).isScanning());
        waitFor(() -> !server.accessRows.isEmpty());
        // The uploaded rows must contain the advertised beacon's id.
        assertTrue(server.accessRows.toString(), server.accessRows.toString().contains(MASTER));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 20 s deadline. Each pass sleeps 100 ms of real time so background threads can progress,
        // then advances the main looper's clock by 100 ms and runs the tasks due, so delayed posts
        // such as interval callbacks fire. On timeout the assertion throws with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
