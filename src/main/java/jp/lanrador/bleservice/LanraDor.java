/*
 * Holds one detected tag. Instances are built only through the package-private factories, either
 * from a TagData record or from explicit values. Both paths end in setType, which maps the type
 * code and forces a paper beacon to proximity distance. Later distance updates for a paper beacon
 * are ignored. RSSI, the lanrador ID and the second frame sit behind private getters that check a
 * key hash or per-app preference flags. equals, hashCode and toJson cover only spot, entity,
 * distance, type, details and RSSI (RSSI is left out of toJson).
 */
package jp.lanrador.bleservice;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.util.Logger;
import jp.lanrador.master.TagData;

/**
 * Represents tag data, the data that can be returned from this class differ from external applications,
 * there are many data that require SDK is granted in advance.
 */
public final class LanraDor {

    /**
     * Sentinel returned by getRssi in place of the real value when the caller has no access.
     */
    private static final int MIN_RSSI = -999;

    private String spotId;
    private String entityNumber;
    private int rssi;
    private TGCDistanceLevel distanceLevel;
    private String lanradorId;
    private String secFrame;
    /**
     * The field initializer runs before the constructor body, so an unknown type code passed to
     * setType leaves this default in place.
     */
    private TGCType tgcType = TGCType.TGCTypeNormalBeacon;
    private Map<String, String> details;

    // Constructor

    private LanraDor(TagData tagData, int rssi, TGCDistanceLevel distanceLevel) {
        this.spotId = tagData.getSpotId();
        this.entityNumber = tagData.getEntityNumber();
        this.rssi = rssi;
        this.distanceLevel = distanceLevel;
        this.details = tagData.getDetails();
        this.secFrame = tagData.getSecFrame();
        // setType must come after distanceLevel is assigned, because for a paper beacon it
        // overwrites that value with proximity; in the other order the measured level would win.
        setType(tagData.getType());
    }

    private LanraDor(String spotId, String entityNumber, String typeCode, int rssi, TGCDistanceLevel
            distanceLevel,
                    Map<String, String> details) {
        this.spotId = spotId;
        this.entityNumber = entityNumber;
        this.rssi = rssi;
        this.distanceLevel = distanceLevel;
        this.details = details;
        // This path takes no second frame, so secFrame stays null for tags built from explicit
        // values.
        setType(typeCode);
    }

    static LanraDor createLanraDor(TagData tagData, int rssi, TGCDistanceLevel distanceLevel) {
        return new LanraDor(tagData, rssi, distanceLevel);
    }

    static LanraDor createLanraDor(String spotId, String entityNumber, String typeCode, int rssi, TGCDistanceLevel
            distanceLevel,
                                 Map<String, String> details) {
        return new LanraDor(spotId, entityNumber, typeCode, rssi, distanceLevel, details);
    }

    // Private methods

    private void setType(String typeCode) {
        // A code that typeFromCode cannot map returns early, keeping the current type and the
        // given distance level unchanged.
        TGCType type = LanraDorUtils.typeFromCode(typeCode);
        if (type == null) {
            return;
        }

        tgcType = type;
        // A paper beacon always reports proximity, whatever distance level was passed in.
        if (tgcType == TGCType.TGCTypePaperBeacon) {
            distanceLevel = TGCDistanceLevel.TGCDistanceLevelProximity;
        }
    }

    // Getters and Setters

    /**
     * Get spot id.
     *
     * @return Spot id
     */
    public String getSpotId() {
        return spotId;
    }

    /**
     * Get entity number.
     *
     * @return Entity number
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Tag Cast distance level.
     *
     * @return Distance level
     *
     * @see TGCDistanceLevel
     */
    public TGCDistanceLevel getDistanceLevel() {
        return distanceLevel;
    }

    /**
     * Get beacon type.
     *
     * @return beacon type
     *
     * @see TGCType
     */
    public TGCType getTgcType() {
        // A null type is replaced by the normal beacon type and stored, so later calls see the
        // same value.
        if (tgcType == null) {
            tgcType = TGCType.TGCTypeNormalBeacon;
        }
        return tgcType;
    }

    /**
     * Get beacon's details.
     *
     * @return Details
     */
    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * Get rssi, If "access_uuid" permission isn't set, You can not get RSSI.
     *
     * @param context Context
     * @param keyHash Hash key.
     *
     * @return RSSI
     */
    private int getRssi(Context context, int keyHash) {
        // Callers presenting the permitted key hash skip the preference check. Any other caller
        // needs the "access_uuid" flag in "lanrador_pref" to be true; a missing flag reads as
        // false, so the result is MIN_RSSI.
        if (keyHash != ApiEndpoints.getPermitKeyHash()) {
            if (!context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).getBoolean
                    ("access_uuid", false)) {
                Logger.log("Your application can't access");
                return MIN_RSSI;
            }
        }

        return rssi;
    }

    /**
     * Get UUID.
     *
     * @param context Context
     * @param keyHash Hash key.
     *
     * @return UUID
     */
    private String getLanradorId(Context context, int keyHash) {
        // Uses the same gate as getRssi, but a denied caller gets null instead of a sentinel.
        if (keyHash != ApiEndpoints.getPermitKeyHash()) {
            if (!context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).getBoolean
                    ("access_uuid", false)) {
                Logger.log("Your application can't access");
                return null;
            }
        }

        return lanradorId;
    }

    /**
     * Get Second Frame.
     *
     * @param context Context
     * @param keyHash Hash key.
     *
     * @return Second Frame
     */
    private String getSecFrame(Context context, int keyHash) {
        // Checks the separate "access_sec_frame" flag, so second-frame access is granted
        // independently of the lanrador ID and RSSI.
        if (keyHash != ApiEndpoints.getPermitKeyHash()) {
            if (!context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE).getBoolean
                    ("access_sec_frame", false)) {
                Logger.log("Your application can't access");
                return null;
            }
        }

        return secFrame;
    }

    /**
     * lanradorId takes no part in equals, hashCode or toJson, so setting it does not change
     * equality.
     */
    void setLanradorId(String lanradorId) {
        this.lanradorId = lanradorId;
    }

    void setDistanceLevel(TGCDistanceLevel distanceLevel) {
        // For a paper beacon this returns without storing, which keeps the proximity level set by
        // setType.
        if (getTgcType() == TGCType.TGCTypePaperBeacon) return;

        this.distanceLevel = distanceLevel;
    }

    /**
     * Get json representation.
     *
     * @return Json
     */
    public JSONObject toJson() throws JSONException {
        // Each null field becomes an empty string, and details is nested as a JSON object. The
        // type is read from the field here, not through getTgcType, so a null type yields ""
        // rather than the normal beacon name.
        JSONObject result = new JSONObject();
        result.put("spotId", spotId == null ? "" : spotId);
        result.put("entityNumber", entityNumber == null ? "" : entityNumber);
        result.put("distanceLevel", distanceLevel == null ? "" : TGCDistanceLevel.toString(distanceLevel));
        result.put("tgcType", tgcType == null ? "" : TGCType.toString(tgcType));
        result.put("data", details == null ? "" : new JSONObject(details));
        return result;
    }

    // Override methods

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal objects hash alike. For example, two
        // sightings of one spot that differ only in RSSI are unequal and usually hash differently.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((details == null) ? 0 : details.hashCode());
        result = prime * result + ((distanceLevel == null) ? 0 : distanceLevel.hashCode());
        result = prime * result + rssi;
        result = prime * result + ((entityNumber == null) ? 0 : entityNumber.hashCode());
        result = prime * result + ((spotId == null) ? 0 : spotId.hashCode());
        result = prime * result + ((tgcType == null) ? 0 : tgcType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LanraDor other = (LanraDor) obj;
        if (details == null) {
            if (other.details != null) {
                return false;
            }
        } else if (!details.equals(other.details)) {
            return false;
        }
        // Distance level and type are enums, so identity comparison is enough.
        if (distanceLevel != other.distanceLevel) {
            return false;
        }
        if (entityNumber == null) {
            if (other.entityNumber != null) {
                return false;
            }
        } else if (!entityNumber.equals(other.entityNumber)) {
            return false;
        }
        if (rssi != other.rssi) {
            return false;
        }
        if (spotId == null) {
            if (other.spotId != null) {
                return false;
            }
        } else if (!spotId.equals(other.spotId)) {
            return false;
        }
        if (tgcType != other.tgcType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Unlike toJson, this reads the type through getTgcType, so a null type prints as the
        // normal beacon.
        return "LanraDor [spotId=" + (spotId == null ? "" : spotId) + ", entityNumber=" +
                (entityNumber == null ? "" : entityNumber) + ", distanceLevel=" +
                (distanceLevel == null ? "" : distanceLevel) +
                ", details=" + (details == null ? "" : details) + ", tgcType=" + getTgcType() + "]";
    }
}
