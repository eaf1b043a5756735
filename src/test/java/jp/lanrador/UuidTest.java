package jp.lanrador;

import static jp.lanrador.TestSupport.resetLanraDorManager;
import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCUuidListener;
import standin.ApiServer;

/** The device UUID, its file, and the advertising ID bound to it on the server. */
@RunWith(RobolectricTestRunner.class)
public class UuidTest {
    private ApiServer server;
    private Context context;
    private LanraDorManager manager;

    @Before
    public void setUp() throws Exception {
        server = startApiServer();
        context = RuntimeEnvironment.getApplication();
        // As after an app restart: a new manager on this test's context.
        resetLanraDorManager();
        manager = LanraDorManager.getInstance(context);
        // clearAppData calls setApiKey on the manager, so the manager has to be built first.
        clearAppData();
    }

    @After
    public void tearDown() {
        AdvertisingIdClient.setAdvertisingId(null);
        stopApiServer(server);
    }

    /** What "clear data" takes from the app: the UUID files and the SDK's preferences. */
    private void clearAppData() {
        new File(context.getFilesDir(), "pu/.pu").delete();
        new File(context.getFilesDir(), "pu/.ad").delete();
        context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).edit().clear().commit();
        manager.setApiKey("test-api-key");
    }

    /** The UUID or the error code requestLanradorUuid called back with. */
    private Object request() throws InterruptedException {
        // Both callbacks feed one queue, so a single poll returns whichever came first; after 30 s
        // with no callback, poll gives null and the assertions fail on that.
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        manager.requestLanradorUuid(new TGCUuidListener() {
            @Override
            public void onReceivedLanradorUuid(String uuid) {
                result.add(uuid);
            }

            @Override
            public void onErrorLanradorUuid(TGCErrorCode errorCode) {
                result.add(errorCode);
            }
        });
        return result.poll(30, TimeUnit.SECONDS);
    }

    private String uuidFile() throws Exception {
        // trim drops surrounding whitespace such as a trailing newline, so the file text compares
        // equal to the callback's string.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "pu/.pu").toPath())).trim();
    }

    @Test
    public void requestLanradorUuidGivesTheStoredUuid() throws Exception {
        Object uuid = request();
        // The expected form is lowercase hex in groups of 8-4-4-4-12, the usual text form of a
        // UUID.
        assertTrue(String.valueOf(uuid), String.valueOf(uuid).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(uuid, request());
        assertEquals(uuid, manager.getUUID());
        assertEquals(uuid, uuidFile());

        // Counts this process's open descriptors through /proc/self/fd, which exists only on
        // Linux; a growth of under 10 across 50 getUUID calls shows the reads do not leave files
        // open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            manager.getUUID();
        }
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }

    @Test
    public void advertisingIdBindsTheUuidOnTheServer() throws Exception {
        AdvertisingIdClient.setAdvertisingId("ad-1");
        Object uuid = request();
        assertEquals(uuid, server.advertisingIds.get("ad-1"));

        // With the local files and preferences gone, the same UUID must come back and be written
        // to the file again, through the server's binding for ad-1.
        clearAppData();
        assertEquals(uuid, request());
        assertEquals(uuid, uuidFile());

        // Once the calls are cleared, a repeat request with an unchanged advertising ID must not
        // send set_advertising_id again.
        server.calls.clear();
        request();
        assertFalse(server.calls.contains("set_advertising_id"));

        // A new advertising ID must be bound on the server to the same UUID.
        AdvertisingIdClient.setAdvertisingId("ad-2");
        request();
        assertEquals(uuid, server.advertisingIds.get("ad-2"));
    }

    @Test
    public void errors() throws Exception {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        String[] permissions = info.requestedPermissions;
        // Only ACCESS_NETWORK_STATE stays requested; the finally block restores the list so the
        // checks that follow run with the app's full permissions.
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
        try {
            assertEquals(TGCErrorCode.TGCErrorCodePermissionDenied, request());
        } finally {
            info.requestedPermissions = permissions;
        }

        manager.setApiKey(null);
        assertEquals(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered, request());

        manager.setApiKey("test-api-key");
        // A null active network must give the network error, not a UUID.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(TGCErrorCode.TGCErrorCodeNetwork, request());
    }

    @Test
    public void getUuidIsNullUnlessTheServerGrantsAccess() throws Exception {
        // With the server's is_get_uuid set to "0", request still reports the UUID held in the
        // file, but getUUID returns null.
        server.setCommon("is_get_uuid", "0");
        assertEquals(request(), uuidFile());
        assertNull(manager.getUUID());
    }
}
