/*
 * Realm model that links one spot id and entity number pair to a custom id. MasterRealmManager
 * writes it through replaceCustomIds and upsertCustomIds, and findCustomId reads it by the pair.
 */
package jp.lanrador.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_lanrador_realm_TGCCustomRealmProxyInterface;

// 拠点ID毎のカスタムID

public class SpotCustomId extends RealmObject implements jp_lanrador_realm_TGCCustomRealmProxyInterface {

    /**
     * Spot ID and entity number are indexed but not a primary key, so several rows with the same
     * pair are possible. The upsert and replace methods in MasterRealmManager control this.
     */
    @Index protected String spotid; // 拠点ID
    @Index protected String entityNumber;
    /**
     * Never stored empty by MasterRealmManager, whose insert paths skip or only delete for an
     * empty custom id.
     */
    protected String customid;   // カスタムID

    /**
     * Only proxy instances get their object context injected.
     */
    public SpotCustomId() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setSpotid(String value) {
        realmSet$spotid(value);
    }

    public String getSpotid() {
        return realmGet$spotid();
    }

    public void setEntityNumber(String value) {
        realmSet$entityNumber(value);
    }

    public String getEntityNumber() {
        return realmGet$entityNumber();
    }

    public void setCustomid(String value) {
        realmSet$customid(value);
    }

    public String getCustomid() {
        return realmGet$customid();
    }

    @Override
    public String realmGet$spotid() {
        return spotid;
    }

    @Override
    public void realmSet$spotid(String spotid) {
        this.spotid = spotid;
    }

    @Override
    public String realmGet$entityNumber() {
        return entityNumber;
    }

    @Override
    public void realmSet$entityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String realmGet$customid() {
        return customid;
    }

    @Override
    public void realmSet$customid(String customid) {
        this.customid = customid;
    }

}
