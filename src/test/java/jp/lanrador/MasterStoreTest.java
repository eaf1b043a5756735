/*
 * Tests master storage in Realm through MasterRealmManager. TagData.parse builds a master from one
 * comma-separated line and its column header, writeMasters stores a list, and a line with is_del 1
 * removes its id. Another test reads the manager's private scan observer and checks its isUpToDate
 * window. A third checks the Realm file-size baseline kept in lanrador_pref, using reflection to
 * clear the singleton and imitate a restart.
 */
package jp.lanrador;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import io.realm.Realm;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.http.DateFormatter;
import jp.lanrador.master.TagData;
import jp.lanrador.realm.MasterRealmManager;
import jp.lanrador.task.TagScanListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Masters parsed from the server's lines are stored, read and deleted through MasterRealmManager, and a
 * stored master is used for expire_min minutes before it is fetched again; the Realm file is
 * compacted once it grows.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterStoreTest {
    /**
     * Header naming each field of the comma-separated lines below, in order.
     */
    private static final String COLUMNS = "lanrador_id,spot_id,entity_number,lanrador_type,rssi,is_del";

    @Test
    public void writeThenDeleteMasters() {
        Context context = RuntimeEnvironment.getApplication();
        MasterRealmManager manager = MasterRealmManager.getInstance(context);
        Realm realm = manager.getRealm();
        long now = 20260101120000L;
        // The first id is uppercase but is later found by its lowercase form. The second line
        // leaves is_del empty.
        TagData first = TagData.parse(context, COLUMNS, "AA000000000000000000000000000001,S1,E1,L,-70,0", now, false);
        TagData second = TagData.parse(context, COLUMNS, "aa000000000000000000000000000002,S2,E2,N,-80,", now, false);

        assertTrue(manager.writeMasters(realm, Arrays.asList(first, second), now, false));
        TagData found = manager.findByIdentifier(realm, "aa000000000000000000000000000001");
        assertNotNull(found);
        assertEquals("S1", found.getSpotId());
        assertEquals("-70", found.getRssi());
        assertNotNull(manager.findByIdentifier(realm, "aa000000000000000000000000000002"));

        // The same id with is_del 1: writing it removes that master, while the second stays
        // readable.
        TagData deleted = TagData.parse(context, COLUMNS, "aa000000000000000000000000000001,S1,E1,L,-70,1", now, false);
        assertTrue(manager.writeMasters(realm, Arrays.asList(deleted), now, false));
        assertNull(manager.findByIdentifier(realm, "aa000000000000000000000000000001"));
        assertEquals("E2", manager.findByIdentifier(realm, "aa000000000000000000000000000002").getEntityNumber());
        manager.closeRealm(realm);
    }

    @Test
    public void storedMasterIsUpToDateForTenMinutesAlsoAcrossAnHour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.resetLanraDorManager();
        // The private mScannedObserver holds the manager's TagScanListener; it is read by
        // reflection to call isUpToDate directly.
        Field observer = LanraDorManager.class.getDeclaredField("mScannedObserver");
        observer.setAccessible(true);
        TagScanListener callback = (TagScanListener) observer.get(LanraDorManager.getInstance(context));
        // Read at a time ending 035950 and scanned at one ending 040019: 29 seconds later, across
        // the hour, so it is still up to date. Ten more minutes puts the scan 10 min 29 s after
        // the read, and it is stale.
        TagData read = TagData.parse(context, COLUMNS, "aa000000000000000000000000000003,S3,E3,N,-80,", 20261213035950L, false);
        long scanned = DateFormatter.parseToMillis("20261213040019", "yyyyMMddHHmmss");

        assertTrue(callback.isUpToDate(read, scanned));
        assertFalse(callback.isUpToDate(read, scanned + 10 * 60000));
    }

    @Test
    public void realmFileSizeBecomesTheBaselineAndGrowthCompacts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        // The baseline is removed first, so the first manager records the current size.
        prefs.edit().remove("realm_last_file_size").commit();
        File file = new File(context.getFilesDir(), "lanrador.realm");
        try {
            // A 1000-byte file becomes the baseline when the new manager starts.
            Files.write(file.toPath(), new byte[1000]);
            newMasterRealmManager(context);
            assertEquals(1000, prefs.getLong("realm_last_file_size", 0));

            // Grown to 1200 bytes. The await polls until getRealm returns a Realm, and the
            // baseline is then 1200.
            Files.write(file.toPath(), new byte[1200]);
            MasterRealmManager manager = newMasterRealmManager(context);
            TestSupport.await("compacted", () -> {
                Realm realm = manager.getRealm();
                manager.closeRealm(realm);
                return realm != null;
            });
            assertEquals(1200, prefs.getLong("realm_last_file_size", 0));
        } finally {
            // Deleted in finally, so the written file does not reach other tests.
            file.delete();
        }
    }

    /** As after an app restart: a new MasterRealmManager checks the file size again. */
    private static MasterRealmManager newMasterRealmManager(Context context) throws Exception {
        // Clearing the private static instance makes getInstance build a new manager.
        Field instance = MasterRealmManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MasterRealmManager.getInstance(context);
    }
}
