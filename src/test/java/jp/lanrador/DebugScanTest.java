/*
 * Robolectric tests of LanraDorManager's debug scan, with Events recording every listener
 * callback. The first test uses the shared manager from getInstance with a 1 s interval. It waits
 * until one report holds both mock tags, then checks the states, the discovery order and the
 * details. The second builds a separate manager through reflection for a context reporting another
 * package, one without the string-array. It expects Prepared, then Suspend, and the single error
 * DebugDataInvalid.
 */
package jp.lanrador;

import static jp.lanrador.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.PermissionChecker;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCState;

/** The debug scan reports the mock tags of the app's "lanrador" string-array (src/test/res). */
@RunWith(RobolectricTestRunner.class)
public class DebugScanTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    /**
     * Stops the manager and restores a 3000 ms interval, so later tests using getInstance start
     * from that state.
     */
    @After
    public void stop() {
        LanraDorManager.getInstance(context).stopScan();
        LanraDorManager.getInstance(context).setScanInterval(3000);
    }

    @Test
    public void debugScanReportsTheMockTags() throws Exception {
        LanraDorManager manager = LanraDorManager.getInstance(context);
        // Stopping first makes the new interval apply to a freshly started scan.
        manager.stopScan();
        manager.setScanInterval(1000);
        manager.start(null, true, false, events);
        // Polls until one report lists both tags. Because scannedSpots sorts each report, the
        // order inside a report doesn't matter.
        await("both mock tags in one report", () -> events.scannedSpots().contains("D0001E01,D0002E02"));
        assertTrue(manager.isScanning());
        assertTrue(events.states.containsAll(Arrays.asList(TGCState.TGCLanradorManagerStatePrepared, TGCState.TGCLanradorManagerStateStarting)));
        // Discovery order is asserted as D0001 first, then D0002.
        LanraDor first = events.discovered.get(0);
        assertEquals("D0001", first.getSpotId());
        assertEquals("E01", first.getEntityNumber());
        assertEquals("TGC-001", first.getDetails().get("serial_id"));
        assertEquals("D0002", events.discovered.get(1).getSpotId());
    }

    @Test
    public void appWithoutTheArrayGetsSuspendAndDebugDataInvalid() throws Exception {
        // A package installed without any resources, so the debug data can't be found for it.
        String pkg = "jp.lanrador.noarray";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The requested permissions are copied from the app, so the missing array is the only
        // difference.
        info.requestedPermissions = PermissionChecker.getRequestedPermissions(context);
        shadowOf(context.getPackageManager()).installPackage(info);
        // Both overrides are needed: without the getApplicationContext override, the manager could
        // reach the real app context and its array.
        Context otherApp = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return pkg;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // The constructor is made accessible to build a manager separate from the one getInstance
        // returns.
        Constructor<LanraDorManager> constructor = LanraDorManager.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        LanraDorManager manager = constructor.newInstance(otherApp);

        manager.start(null, true, false, events);
        // An exact list: the run must not reach Starting after Prepared.
        assertEquals(Arrays.asList(TGCState.TGCLanradorManagerStatePrepared, TGCState.TGCLanradorManagerStateSuspend), events.states);
        assertEquals(Collections.singletonList(TGCErrorCode.TGCErrorCodeDebugDataInvalid), events.errors);
    }

    /** What the app's listener was told. */
    private static class Events extends TestSupport.Events {
        /** Each report as "spotEntity,spotEntity", sorted. */
        synchronized List<String> scannedSpots() {
            // Synchronized like the other Events members, so the reports read from scanned stay
            // consistent while callbacks keep arriving.
            List<String> reports = new ArrayList<>();
            for (List<LanraDor> list : scanned) {
                List<String> spots = new ArrayList<>();
                for (LanraDor tag : list) spots.add(tag.getSpotId() + tag.getEntityNumber());
                Collections.sort(spots);
                reports.add(String.join(",", spots));
            }
            return reports;
        }
    }
}
