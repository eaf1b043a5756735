/*
 * Realm model that stores one numeric division per spot id. replaceDivisions rewrites the whole
 * table and findDivision reads it.
 */
package jp.lanrador.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_lanrador_realm_TGCUnusableRealmProxyInterface;

public class SpotDivision extends RealmObject implements jp_lanrador_realm_TGCUnusableRealmProxyInterface {

    /**
     * Indexed but not unique. findDivision returns the first match.
     */
    @Index protected String spotid;
    /**
     * Never stored as -1, since replaceDivisions skips that value and findDivision uses it for no
     * row.
     */
    protected int division;

    public SpotDivision() {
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

    public void setDivision(int value) {
        realmSet$division(value);
    }

    public int getDivision() {
        return realmGet$division();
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
    public int realmGet$division() {
        return division;
    }

    @Override
    public void realmSet$division(int division) {
        this.division = division;
    }

}
