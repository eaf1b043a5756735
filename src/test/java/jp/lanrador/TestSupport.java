package jp.lanrador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import standin.ApiServer;

/** Setup the test classes share: the API server stand-in, the manager singleton, BLE, waiting, the app's listener. */
class TestSupport {

    /** Starts the API server stand-in and points lanrador.api.url at it. */
    static ApiServer startApiServer() throws Exception {
        ApiServer server = new ApiServer().start();
        System.setProperty("lanrador.api.url", server.baseUrl());
        return server;
    }

    static void stopApiServer(ApiServer server) {
        server.stop();
        System.clearProperty("lanrador.api.url");
    }

    /** As after an app restart: the next getInstance builds a new manager on this test's context. */
    static void resetLanraDorManager() throws Exception {
        Field instance = LanraDorManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the static field; the old manager is not stopped.
        instance.set(null, null);
    }

    /** Gives the device the BLE feature and enables its adapter; returns the adapter. */
    static BluetoothAdapter switchBluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, "");
    }

    /** Idles the main looper until the condition holds; after 15 s fails with what it waited for and the detail as it is then. */
    static void await(String what, Callable<Boolean> condition, Object detail) throws Exception {
        // A 15 s deadline on nanoTime with 50 ms between polls; the looper is idled before each
        // check so posted work runs.
        for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        // trim drops the trailing space when detail is "".
        fail(("timed out waiting for " + what + " " + detail).trim());
    }

    /** What the app's listener was told. */
    static class Events implements TGCScanListener {
        /**
         * Callbacks can arrive on other threads; readers iterating these lists must hold the
         * list's lock.
         */
        final List<TGCState> states = Collections.synchronizedList(new ArrayList<TGCState>());
        final List<TGCErrorCode> errors = Collections.synchronizedList(new ArrayList<TGCErrorCode>());
        final List<LanraDor> discovered = Collections.synchronizedList(new ArrayList<LanraDor>());
        final List<List<LanraDor>> scanned = Collections.synchronizedList(new ArrayList<List<LanraDor>>());
        final List<List<LanraDor>> strength = Collections.synchronizedList(new ArrayList<List<LanraDor>>());

        @Override
        public void changeState(TGCState state) {
            states.add(state);
        }

        @Override
        public void didFailWithError(TGCErrorCode errorCode) {
            errors.add(errorCode);
        }

        @Override
        public void didDiscoverdLanrador(LanraDor lanrador) {
            discovered.add(lanrador);
        }

        @Override
        public synchronized void didScannedTagcasts(List<LanraDor> tagcasts) {
            // Stores a copy, so the recorded report does not change with the list passed in.
            scanned.add(new ArrayList<>(tagcasts));
        }

        @Override
        public synchronized void didScannedStrengthOrderTagcasts(List<LanraDor> tagcasts) {
            strength.add(new ArrayList<>(tagcasts));
        }
    }
}
