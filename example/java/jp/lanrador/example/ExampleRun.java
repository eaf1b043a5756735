package jp.lanrador.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import standin.Beacon;

/**
 * Hosts the example app under Robolectric (the Android host) with the stand-ins from stubs/: the API
 * server stand-in serves the masters, and the beacon stand-in plays two registered TGC beacons and one
 * the server does not know. Run from the project root: mvn -q -Pexample test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // Robolectric's and the SDK's threads linger, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Real time up to which Robolectric's clock has been moved. */
    private long clock;

    @Test
    public void run() throws Exception {
        // Baseline for pass: Robolectric's clock is moved on by the real time that has passed
        // since this value.
        clock = System.currentTimeMillis();
        ApiServer server = new ApiServer().start();
        // Set before the activity is built, because its onCreate calls prepare.
        System.setProperty("lanrador.api.url", server.baseUrl());
        System.out.println("API server stand-in: " + server.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadows report BLE as present and the adapter as on, before the screen is
        // created.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The beacons advertise every second; once the SDK hears them, two scan intervals (3 s each) pass.
        boolean scanning = false;
        // Gives up after 30 s if no beacon is ever heard.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            pass(1000);
            // A positive sum from any of the three calls starts the countdown below. The third id
            // is the one the server does not know.
            int heard = Beacon.advertise(context, "00:00:00:00:00:01", Beacon.tgc("00112233445566778899aabbccddeeff", Beacon.date(0), 7, 90), -50)
                    + Beacon.advertise(context, "00:00:00:00:00:02", Beacon.tgc("102132435465768798a9bacbdcedfe0f", Beacon.date(0), 3, 80), -70)
                    + Beacon.advertise(context, "00:00:00:00:00:03", Beacon.tgc("77777777777777777777777777777777", Beacon.date(0), 9, 60), -60);
            if (heard > 0 && !scanning) {
                scanning = true;
                // end is moved only once, at the first beacon heard. The 7000 ms cover two 3 s
                // scan intervals plus 1 s.
                end = System.currentTimeMillis() + 7000;
            }
        }
        // Closing the screen stops scanning and sends the detection logs.
        screen.destroy();
        // Waits at most 300 × 100 ms = 30 s, and stops as soon as one access row has arrived.
        for (int i = 0; i < 300 && server.accessRows.isEmpty(); i++) {
            pass(100);
        }
        System.out.println("server received: " + server.calls + ", " + server.accessRows.size() + " access rows:");
        for (JSONArray row : server.accessRows) {
            System.out.println("  " + row);
        }
        server.stop();
    }

    /**
     * Lets real time pass; Robolectric's clock (SystemClock, which the SDK stamps detections with) follows
     * it, running what was posted to the main thread meanwhile.
     */
    private void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        long now = System.currentTimeMillis();
        // Advances by the real time since the last call rather than by millis, so time spent
        // advertising between calls is counted too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
    }
}
