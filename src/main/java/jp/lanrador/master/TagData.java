/*
 * Represents one master record for a tag, built either from a stored MasterRecord or from a pair
 * of column-name and column-value strings. parse pairs names with values by position, lifts the
 * known columns into fields and keeps every other column in the details map. It can then run
 * validate and hand a failure to ErrorLogCache as a TagLogEntry. validate checks required fields
 * in a fixed order and stops at the first gap, and TagLogEntry reads the same fields and detail
 * keys to build its rows.
 */
package jp.lanrador.master;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.realm.MasterRecord;
import jp.lanrador.util.Logger;
import jp.lanrador.util.StringSplitter;

public class TagData implements Serializable {
    private String identifier;
    private String spotId;
    private String entityNumber;
    private String secFrame;
    private String type;
    private String customId;
    /**
     * Holds only the columns that parse did not lift into fields, plus anything put later by
     * setCustomId or maskMissingDetails.
     */
    private Map<String, String> details;
    private boolean deleted;
    private String rssi;
    private Long timestamp;

    private TagData(String identifier, String spotId, String entityNumber, String secFrame, String type, Map<String, String> details, boolean deleted, String rssi, String customId, Long timestamp) {
        this.identifier = identifier;
        this.spotId = spotId;
        this.details = details;
        this.secFrame = secFrame;
        this.type = type;
        this.deleted = deleted;
        this.rssi = rssi;
        this.entityNumber = entityNumber;
        this.customId = customId;
        this.timestamp = timestamp;
    }

    /**
     * A null record gives null; deleted is always false and customId null, since neither is read
     * from the record.
     */
    public static TagData fromRealm(MasterRecord record) {
        if (record == null) {
            return null;
        }
        return new TagData(
                        record.getIdentifier(),
                        record.getSpotid(),
                        record.getEntityNumber(),
                        record.getSecFrame(),
                        record.getType(),
                        record.getDetails(),
                        false,
                        record.getRssi(),
                        null,
                        record.getTimestamp());
    }

    public static TagData parse(Context context,
                        String columnNames,
                        String columnValues,
                        long timestamp,
                        boolean validate) {
        // Empty names or values give null rather than an empty record.
        if (TextUtils.isEmpty(columnNames) || TextUtils.isEmpty(columnValues)) {
            return null;
        }
        String[] cols = StringSplitter.split(columnNames);
        String[] vals = StringSplitter.split(columnValues);

        Map<String, String> details = new HashMap<>();
        // Columns are paired with values by index: a missing or null value becomes "", values past
        // the last column are dropped, and a repeated column name keeps its later value. For
        // example, names a,b,c with values 1,2 give a=1, b=2, c="".
        for (int i = 0; i < cols.length; i++) {
            if (i < vals.length && vals[i] != null) {
                details.put(cols[i], vals[i]);
            } else {
                details.put(cols[i], "");
            }
        }

        // Throws NullPointerException when no lanrador_id column is present. The id is lowercased
        // with a fixed locale so the device language cannot change the result.
        final String identifier = details.get("lanrador_id").toLowerCase(Locale.US);
        final String spotId = details.get("spot_id");
        final String entityNumber = details.get("entity_number");
        final String secFrame = details.get("sec_frame");
        final String type = details.get("lanrador_type");
        final String customId = details.get("custom_id");
        boolean deleted = false;
        // Only the exact text "1" marks the record deleted; an empty or absent is_del leaves it
        // false.
        if (!TextUtils.isEmpty(details.get("is_del"))) {
            final String isDel = details.get("is_del");
            deleted = isDel.equals("1");
        }
        final String rssi = details.get("rssi");
        // Removing the lifted columns keeps each value in one place; custom_id returns to the map
        // only through setCustomId.
        details.remove("lanrador_id");
        details.remove("spot_id");
        details.remove("entity_number");
        details.remove("sec_frame");
        details.remove("lanrador_type");
        details.remove("is_del");
        details.remove("rssi");
        details.remove("custom_id");

        TagData beacon = new TagData(identifier, spotId, entityNumber, secFrame, type, details, deleted, rssi, customId, timestamp);
        Logger.debug("Master validation|" + validate);
        // An invalid record is still returned; the failure is only recorded, with the timestamp as
        // the log id and SERVER_RESPONSE as the source.
        if (validate) {
            TagLogEntry.ValidationResult result = beacon.validate();
            Logger.debug("Master validated |" + identifier + "|" + result.isValid());
            if (!result.isValid()) {
                TagLogEntry errorLog = TagLogEntry.create(Long.toString(timestamp), beacon, TagLogEntry.EventSource.SERVER_RESPONSE, result);
                ErrorLogCache.getInstance().addLog(errorLog);
            }
        }
        return beacon;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Writes the map as well as the field so that both stay equal; details must be non-null for
     * this call.
     */
    public void setCustomId(String customId) {
        this.customId = customId;
        details.put("custom_id", customId);
    }

    public String getSecFrame() {
        // A null sec frame reads as "".
        return secFrame == null ? "" : secFrame;
    }

    public String getType() {
        return type;
    }

    public String getCustomId() {
        return customId;
    }

    public void maskMissingDetails() {
        if (details == null) {
            return;
        }
        // Putting "-" makes place_nm, spot_group_id and spot_group_nm pass validate, since only
        // null or empty values fail there; spot_url is not checked.
        details.put("place_nm", "-");
        details.put("spot_url", "-");
        details.put("spot_group_id", "-");
        details.put("spot_group_nm", "-");
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String getRssi() {
        return rssi;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public TagLogEntry.ValidationResult validate() {
        // Checks run in a fixed order and return at the first failure, so the result holds at most
        // one error; a record missing both spot_id and floor_lv reports only spot_id.
        TagLogEntry.ValidationResult result = new TagLogEntry.ValidationResult();
        if (spotId == null || spotId.length() == 0) {
            result.addError("spot_id");
            return result;
        }
        if (entityNumber == null || entityNumber.length() == 0) {
            result.addError("entity_number");
            return result;
        }
        // A null details map fails here, at floor_lv, the first detail check.
        if (details == null || details.get("floor_lv") == null || details.get("floor_lv").length() == 0) {
            result.addError("floor_lv");
            return result;
        }
        if (details.get("place_nm") == null || details.get("place_nm").length() == 0) {
            result.addError("place_nm");
            return result;
        }
        if (details.get("state") == null || details.get("state").length() == 0) {
            result.addError("state");
            return result;
        }
        if (details.get("city") == null || details.get("city").length() == 0) {
            result.addError("city");
            return result;
        }
        if (details.get("address1") == null || details.get("address1").length() == 0) {
            result.addError("address1");
            return result;
        }
        if (details.get("serial_id") == null || details.get("serial_id").length() == 0) {
            result.addError("serial_id");
            return result;
        }
        if (details.get("spot_group_id") == null || details.get("spot_group_id").length() == 0) {
            result.addError("spot_group_id");
            return result;
        }
        if (details.get("spot_group_nm") == null || details.get("spot_group_nm").length() == 0) {
            result.addError("spot_group_nm");
            return result;
        }
        return result;
    }

}
