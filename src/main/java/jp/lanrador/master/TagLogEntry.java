/*
 * Builds error-log rows that describe a tag record and the first problem found in it, and
 * validates a LanraDor item against the same required fields as TagData. The two factories choose
 * the source. create copies fields and details from a TagData, while createFromLanraDor takes only
 * the identifier and deleted flag from the TagData and the rest from the item, turning its type
 * and distance level into short codes. toJsonArray writes the stored fields as a fixed 25-column
 * positional row that ends with the event source code and the first validation error.
 */
package jp.lanrador.master;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.lanrador.bleservice.TGCDistanceLevel;
import jp.lanrador.bleservice.TGCType;
import jp.lanrador.bleservice.LanraDor;

import org.json.JSONArray;

public class TagLogEntry {

    /**
     * Starts at -1 and is not written by toJsonArray.
     */
    public long timestamp = -1;
    private String logId;
    private String lanradorId;
    private String spotGroupId;
    private String spotGroupName;
    private String serialId;
    private String spotId;
    private String entityNumber;
    private String placeName;
    private String state;
    private String city;
    private String address1;
    private String floorLevel;
    private String isDeleted;
    private String tgcType;
    private String distanceLevel;
    private EventSource eventSource;
    /**
     * Taken as-is from the ValidationResult, so it is null when no error was added.
     */
    private List<String> validationErrors;

    private final String lanradorIdKey = "lanrador_id";
    private final String rssiKey = "rssi";
    private final String batteryKey = "battery";
    private final String clNameKey = "cl_nm";
    private final String gpsLatitudeKey = "gps_latitude";
    private final String gpsLongitudeKey = "gps_longitude";
    private final String convertKeyKey = "convert_key";
    private final String isMstExistsKey = "is_mst_exists";
    private final String isOfflineKey = "is_offline";

    private TagLogEntry(String logId, TagData beacon, EventSource eventSource, ValidationResult result) {
        this.logId = logId;
        // Detail-backed fields stay null when the record has no details map; the id, spot id,
        // entity number, type and rssi come from the record's own fields.
        this.lanradorId = beacon.getIdentifier();
        this.spotId = beacon.getSpotId();
        this.entityNumber = beacon.getEntityNumber();
        if (beacon.getDetails() != null) {
            this.spotGroupId = beacon.getDetails().get("spot_group_id");
            this.spotGroupName = beacon.getDetails().get("spot_group_nm");
            this.serialId = beacon.getDetails().get("serial_id");
            this.placeName = beacon.getDetails().get("place_nm");
            this.state = beacon.getDetails().get("state");
            this.city = beacon.getDetails().get("city");
            this.address1 = beacon.getDetails().get("address1");
            this.floorLevel = beacon.getDetails().get("floor_lv");
        }
        this.isDeleted = beacon.isDeleted() ? "1" : "0";
        this.tgcType = beacon.getType();
        // The record's rssi text is stored as the distance level without conversion, unlike the
        // LanraDor path.
        this.distanceLevel = beacon.getRssi();
        this.eventSource = eventSource;
        validationErrors = result.getErrors();
    }

    private TagLogEntry(String logId, TagData beacon, LanraDor item, EventSource eventSource, ValidationResult result) {
        this.logId = logId;
        this.lanradorId = beacon.getIdentifier();
        // Spot id and entity number are read inside this check, so an item without details leaves
        // them null too, even when the item has them.
        if (item.getDetails() != null) {
            Map<String, String> map = item.getDetails();
            this.spotGroupId = map.get("spot_group_id");
            this.spotGroupName = map.get("spot_group_nm");
            this.serialId = map.get("serial_id");
            this.spotId = item.getSpotId();
            this.entityNumber = item.getEntityNumber();
            this.placeName = map.get("place_nm");
            this.state = map.get("state");
            this.city = map.get("city");
            this.address1 = map.get("address1");
            this.floorLevel = map.get("floor_lv");
        }
        this.isDeleted = beacon.isDeleted() ? "1" : "0";
        this.tgcType = tgcTypeCode(item.getTgcType());
        this.distanceLevel = distanceLevelCode(item.getDistanceLevel());
        this.eventSource = eventSource;
        validationErrors = result.getErrors();
    }

    /**
     * Maps the three known types to P, L and S; null or any other value gives "".
     */
    private String tgcTypeCode(TGCType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case TGCTypePaperBeacon:
                return "P";
            case TGCTypeLEDBeacon:
                return "L";
            case TGCTypeSensorBeacon:
                return "S";
        }
        return "";
    }

    private String distanceLevelCode(TGCDistanceLevel distanceLevel) {
        if (distanceLevel == null) {
            return "";
        }
        // Each known level maps to a fixed number sent as text; for example, TGCDistanceLevelShort
        // gives "-49". A level outside the four cases keeps -1 and gives "-1", and null gives "".
        int rssiValue = -1;
        switch (distanceLevel) {
            case TGCDistanceLevelLong:
                rssiValue = -99;
                break;
            case TGCDistanceLevelMiddle:
                rssiValue = -89;
                break;
            case TGCDistanceLevelShort:
                rssiValue = -49;
                break;
            case TGCDistanceLevelProximity:
                rssiValue = -39;
                break;
        }
        return Integer.toString(rssiValue);
    }

    public static TagLogEntry create(String logId, TagData beacon, EventSource eventSource, ValidationResult result) {
        return new TagLogEntry(logId, beacon, eventSource, result);
    }

    public static TagLogEntry createFromLanraDor(String logId, TagData beacon, LanraDor item, EventSource eventSource, ValidationResult result) {
        return new TagLogEntry(logId, beacon, item, eventSource, result);
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        array.put(logId);
        // The row holds the log id and lanrador id, then the empty block, then ten location fields
        // from spot group id to floor level, then the deleted flag, distance level, type, source
        // code and error: 25 columns in all.
        array.put(lanradorId);
        // eight columns sent empty
        array.put("");
        array.put("");
        array.put("");
        array.put("");
        array.put("");
        array.put("");
        array.put("");
        array.put("");
        array.put(spotGroupId);
        array.put(spotGroupName);
        array.put(serialId);
        array.put(spotId);
        array.put(entityNumber);
        array.put(placeName);
        array.put(state);
        array.put(city);
        array.put(address1);
        array.put(floorLevel);
        array.put(isDeleted);
        array.put(distanceLevel);
        array.put(tgcType);
        // The source goes out as its numeric code, so SERVER_RESPONSE is sent as "10".
        array.put(Integer.toString(eventSource.getCode()));
        // Only the first error is sent, and "" when there is none; both validate methods return
        // after adding one.
        if (validationErrors != null && validationErrors.size() > 0) {
            array.put(validationErrors.get(0));
        } else {
            array.put("");
        }
        return array;
    }

    public static ValidationResult validate(LanraDor item) {
        // Same order and early return as TagData.validate, with distance_level and tgc_type
        // checked before the details, so at most one error is reported.
        ValidationResult result = new ValidationResult();
        if (item.getSpotId() == null || item.getSpotId().length() == 0) {
            result.addError("spot_id");
            return result;
        }
        if (item.getEntityNumber() == null || item.getEntityNumber().length() == 0) {
            result.addError("entity_number");
            return result;
        }
        if (item.getDistanceLevel() == null) {
            result.addError("distance_level");
            return result;
        }
        if (item.getTgcType() == null) {
            result.addError("tgc_type");
            return result;
        }
        // An item with no details map misses its first detail, floor_lv.
        Map<String,String> map = item.getDetails();
        if (map == null || map.get("floor_lv") == null || map.get("floor_lv").length() == 0) {
            result.addError("floor_lv");
            return result;
        }
        if (map.get("place_nm") == null || map.get("place_nm").length() == 0) {
            result.addError("place_nm");
            return result;
        }
        if (map.get("state") == null || map.get("state").length() == 0) {
            result.addError("state");
            return result;
        }
        if (map.get("city") == null || map.get("city").length() == 0) {
            result.addError("city");
            return result;
        }
        if (map.get("address1") == null || map.get("address1").length() == 0) {
            result.addError("address1");
            return result;
        }
        if (map.get("serial_id") == null || map.get("serial_id").length() == 0) {
            result.addError("serial_id");
            return result;
        }
        if (map.get("spot_group_id") == null || map.get("spot_group_id").length() == 0) {
            result.addError("spot_group_id");
            return result;
        }
        if (map.get("spot_group_nm") == null || map.get("spot_group_nm").length() == 0) {
            result.addError("spot_group_nm");
            return result;
        }
        return result;
    }

    /**
     * Each constant carries the fixed code that toJsonArray writes.
     */
    public enum EventSource {
        SERVER_RESPONSE(10),
        WRITING_REALM(11),
        READING_REALM(12),
        NOTIFY_LANRADOR(13);
        private int code;
        EventSource(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * Starts valid with no error list; the first addError creates the list and marks the result
     * invalid, so getErrors returns null for a valid result.
     */
    public static class ValidationResult {
        private boolean isValid = true;
        private List<String> errors;

        public boolean isValid() {
            return isValid;
        }

        public void addError(String key) {
            isValid = false;
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(key);
        }

        public List<String> getErrors() {
            return errors;
        }
    }
}
