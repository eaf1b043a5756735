/*
 * Realm model for one tag master, keyed by identifier. writeMasters builds it detached and stores
 * it with copyToRealmOrUpdate, and findByIdentifier reads it back. The public getters and setters
 * go through the realmGet$ and realmSet$ methods. The details map is kept as Java-serialized
 * bytes, converted on each set and get.
 */
package jp.lanrador.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_lanrador_realm_TGCMasterRealmProxyInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import jp.lanrador.util.Logger;

public class MasterRecord extends RealmObject implements jp_lanrador_realm_TGCMasterRealmProxyInterface {

    /**
     * copyToRealmOrUpdate replaces the row with the same identifier. Lookups by findByIdentifier
     * ignore case, while this key does not.
     */
    @PrimaryKey protected String identifier;
    protected String spotid;
    protected String entityNumber;
    protected String secFrame;
    protected String type;
    /**
     * The serialized form of the map given to setDetails, not the map itself.
     */
    protected byte[] details;
    protected String rssi;
    /**
     * The writeTime of the writeMasters call that stored this row.
     */
    protected long timestamp;

    /**
     * Only an instance that is a RealmObjectProxy gets its object context injected. A plain
     * instance built with new skips this.
     */
    public MasterRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setIdentifier(String value) {
        realmSet$identifier(value);
    }

    public String getIdentifier() {
        return realmGet$identifier();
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

    public void setSecFrame(String value) {
        realmSet$secFrame(value);
    }

    public String getSecFrame() {
        return realmGet$secFrame();
    }

    public void setType(String value) {
        realmSet$type(value);
    }

    public String getType() {
        return realmGet$type();
    }

    /**
     * Serializes the map with ObjectOutputStream. On an IOException the error is logged and the
     * stored bytes keep their previous value.
     */
    public void setDetails(Map<String, String> value) {

        try {

            final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            final ObjectOutputStream objectOS = new ObjectOutputStream(byteArrayOS);
            objectOS.writeObject(value);

            realmSet$details(byteArrayOS.toByteArray());

        } catch (IOException ex) {

            Logger.error("", ex);
        }

    }

    /**
     * Deserializes the stored bytes on each call, so each call returns a new map. Any failure is
     * logged and gives null, including bytes that were never set.
     */
    public Map<String, String> getDetails() {

        Map<String, String> details = null;

        try {

            final ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(realmGet$details());
            final ObjectInputStream objectIS = new ObjectInputStream(byteArrayIS);
            details = (Map<String, String>) objectIS.readObject();

        } catch (Exception ex) {

            Logger.error("", ex);

        }

        return details;

    }

    public void setRssi(String value) {
        realmSet$rssi(value);
    }

    public String getRssi() {
        return realmGet$rssi();
    }

    public void setTimestamp(long value) {
        realmSet$timestamp(value);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    /**
     * The realmGet$ and realmSet$ methods below read and write the fields directly.
     */
    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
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
    public String realmGet$secFrame() {
        return secFrame;
    }

    @Override
    public void realmSet$secFrame(String secFrame) {
        this.secFrame = secFrame;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public byte[] realmGet$details() {
        return details;
    }

    @Override
    public void realmSet$details(byte[] details) {
        this.details = details;
    }

    @Override
    public String realmGet$rssi() {
        return rssi;
    }

    @Override
    public void realmSet$rssi(String rssi) {
        this.rssi = rssi;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
