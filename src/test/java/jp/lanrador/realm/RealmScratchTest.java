package jp.lanrador.realm;

import static org.junit.Assert.*;

import android.content.Context;

import io.realm.Realm;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanrador.master.ConfigResponse;
import jp.lanrador.master.TagData;
import jp.lanrador.master.UnusableId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealmScratchTest {
    @Test
    public void realmFlow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RealmManager2 manager = RealmManager2.getInstance(ctx);
        Realm realm = manager.getRealm();
        assertNotNull(realm);
        String cols = "lanrador_id,spot_id,entity_number,sec_frame,lanrador_type,is_del,rssi,custom_id,place_nm";
        TagData a = TagData.parse(ctx, cols, "AAAA0001,s1,e1,f1,N,0,-70,,p1", 100L, false);
        TagData b = TagData.parse(ctx, cols, "AAAA0002,s2,e2,f2,P,0,,,p2", 100L, false);
        assertTrue(manager.writeMasters(realm, Arrays.asList(a, b), 100L, false));
        assertEquals("s1", manager.findByIdentifier(realm, "aaaa0001").getSpotId());
        assertEquals("s2", manager.findByIdentifier(realm, "AAAA0002").getSpotId());
        assertEquals("p1", manager.findByIdentifier(realm, "aaaa0001").getDetails().get("place_nm"));
        TagData bDel = TagData.parse(ctx, cols, "AAAA0002,s2,e2,f2,P,1,,,p2", 200L, false);
        assertTrue(manager.writeMasters(realm, Arrays.asList(bDel), 200L, false));
        assertNull(manager.findByIdentifier(realm, "aaaa0002"));
        assertNotNull(manager.findByIdentifier(realm, "aaaa0001"));

        Constructor<ConfigResponse> c = ConfigResponse.class.getDeclaredConstructor(Context.class, int.class, JSONObject.class);
        c.setAccessible(true);
        ConfigResponse config = c.newInstance(ctx, 200, new JSONObject(
                "{\"data\":\"AAAA0003,s3,e3,f3,N,0,,cust3,p3\",\"common\":{\"master_col_nms\":\"" + cols + "\"}}"));
        assertTrue(manager.importCustomIds(realm, config));
        assertEquals("cust3", manager.findCustomId(realm, "s3", "e3"));
        assertNull(manager.findCustomId(realm, "s3", "e4"));

        UnusableId u = new UnusableId();
        u.setSpotId("s1");
        u.setIdDiv(2);
        assertTrue(manager.replaceDivisions(realm, Arrays.asList(u)));
        assertEquals(2, manager.findDivision(realm, "s1"));
        assertTrue(manager.replaceDivisions(realm, new ArrayList<UnusableId>()));
        assertEquals(-1, manager.findDivision(realm, "s1"));

        AvailableDevice d = new AvailableDevice();
        d.realmSet$manufacturerId("004c");
        d.realmSet$iBeaconUuid("uuid-1");
        AvailableDevice.set(realm, new ArrayList<>(Arrays.asList(d)));
        assertFalse(realm.isInTransaction());
        assertEquals(1, realm.where(AvailableDevice.class).findAll().size());
        List<AvailableDevice> all = AvailableDevice.getAll(realm);
        assertEquals("uuid-1", all.get(0).realmGet$iBeaconUuid());
        assertTrue(manager.closeRealm(realm));
        Realm again = manager.getRealm();
        assertEquals(1, again.where(AvailableDevice.class).findAll().size());
        manager.closeRealm(again);
    }
}
