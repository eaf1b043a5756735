/*
 * Turns the JSON body of a configuration response into a ConfigResponse and, as a side effect,
 * writes most settings from its common object into the lanrador_pref shared preferences. The
 * static parse method takes the status code and JSON from an HttpResponse and runs the private
 * constructor. The constructor reads every field in one pass and ends with a single apply of the
 * preference edits. Beacon filters, unusable ids and at most one TagData master record are kept in
 * lists on the object, and the other values are exposed through plain getters.
 */
package jp.lanrador.master;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.lanrador.http.HttpResponse;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse {

    private int responseCode;
    private List<TagData> tagDataList;
    /**
     * Created only when the common object has an ibeacon array, so it stays null otherwise;
     * getIbeaconList hides that from callers.
     */
    private List<AvailableDevice> ibeaconList;
    private List<UnusableId> unusableIds;
    private String updateFlag;
    private String currentDate;
    private String errorCode;
    /**
     * These three are set from common only when the matching key exists; otherwise their getters
     * return null.
     */
    private String customIdDiv = null;
    private String updateLanradorDiv = null;
    private String masterColumnNames = null;
    private ConfigResponse(Context context, int responseCode, JSONObject json) throws JSONException {
        this.responseCode = responseCode;
        String logPrefix = this.getClass().getName() + " ";
        Logger.debug(logPrefix + "json: " + json.toString(2));

        // A response carrying err_cd stops here: only the response and error codes are set,
        // tagDataList and unusableIds stay null, and no preference is written.
        if (json.has("err_cd")) {
            errorCode = json.getString("err_cd");
            Logger.error(logPrefix + "err_cd:" + errorCode);
            return;
        }

        tagDataList = new ArrayList<>();
        unusableIds = new ArrayList<>();
        String masterValuesString = null;
        if (json.has("data")) {
            masterValuesString = json.getString("data");
        }
        if (json.has("upd")) {
            updateFlag = json.getString("upd");
        }
        // getJSONObject throws JSONException when common is missing, so a non-error response
        // without it fails before any preference is written.
        JSONObject common = json.getJSONObject("common");
        SharedPreferences pref = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        // All edits go into one editor and are applied together near the end, so any JSONException
        // thrown before that leaves the stored preferences untouched.
        SharedPreferences.Editor editor = pref.edit();
        if (common.has("cur_dt")) {
            currentDate = common.getString("cur_dt");
            editor.putString("cur_dt", currentDate);
        }
        if (common.has("rssi")) {
            editor.putString("default_rssi", common.getString("rssi"));
        }
        if (common.has("log_interval")) {
            // The value is read as an int and stored back as its decimal string, so this
            // preference always holds text.
            editor.putString("log_interval", "" + common.getInt("log_interval"));
        }
        if (common.has("is_get_uuid")) {
            String result = common.getString("is_get_uuid");
            if (!TextUtils.isEmpty(result)) {
                // Only "0" and "1" set access_uuid; any other non-empty value leaves it as it was
                // but still marks has_access_uuid true.
                if (result.equals("0")) {
                    editor.putBoolean("access_uuid", false);
                } else if (result.equals("1")) {
                    editor.putBoolean("access_uuid", true);
                }
                editor.putBoolean("has_access_uuid", true);
            }
        }
        if (common.has("is_get_secframe")) {
            String result = common.getString("is_get_secframe");
            if (!TextUtils.isEmpty(result)) {
                // Any non-empty value other than "1" stores false.
                editor.putBoolean("access_sec_frame", result.equals("1"));
            }
        }
        if (common.has("log_max_count")) {
            editor.putString("log_count", common.getString("log_max_count"));
        }
        if (common.has("log_max_count_bulk")) {
            editor.putString("log_count_bulk", common.getString("log_max_count_bulk"));
        }
        if (common.has("paperbeacon_rssi")) {
            editor.putString("paperbeacon_rssi", common.getString("paperbeacon_rssi"));
        }
        if (common.has("paperbeacon_rssi_loose")) {
            editor.putString("paperbeacon_rssi_loose", common.getString("paperbeacon_rssi_loose"));
        }

        if (common.has("ibeacon")) {
            ibeaconList = new ArrayList<>();
            final JSONArray list = common.getJSONArray("ibeacon");

            // An item whose manufacturer_id or uu_id key is present but empty is skipped; an item
            // that lacks a key is still added, with that value unset.
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                AvailableDevice ibeacon = new AvailableDevice();
                if (item.has("manufacturer_id")) {
                    ibeacon.realmSet$manufacturerId(item.getString("manufacturer_id"));
                    if (TextUtils.isEmpty(ibeacon.realmGet$manufacturerId())) continue;
                }
                if (item.has("uu_id")) {
                    ibeacon.realmSet$iBeaconUuid(item.getString("uu_id"));
                    if (TextUtils.isEmpty(ibeacon.realmGet$iBeaconUuid())) continue;
                }
                ibeaconList.add(ibeacon);
            }
        }
        if (common.has("detachment_interval")) {
            String result = common.getString("detachment_interval");
            // A value of "0" leaves the stored time_change_criteria unchanged; any other value
            // gets three zeros appended, so "30" is stored as "30000".
            if (!result.equals("0")) {
                editor.putString("time_change_criteria", result + "000");
            }
        }
        if (common.has("log_limitation")) {
            editor.putString("send_only_tgc", common.getString("log_limitation"));
        }
        if (common.has("specified_rssi")) {
            JSONObject specifiedRssiObj = common.getJSONObject("specified_rssi");
            // All four levels are required once specified_rssi exists; a missing one throws
            // JSONException before apply, so none of this response's preferences are saved.
            String lv1 = specifiedRssiObj.getString("lv1");
            String lv2 = specifiedRssiObj.getString("lv2");
            String lv3 = specifiedRssiObj.getString("lv3");
            String lv4 = specifiedRssiObj.getString("lv4");
            editor.putString("lv1", lv1);
            editor.putString("lv2", lv2);
            editor.putString("lv3", lv3);
            editor.putString("lv4", lv4);
        }
        if (common.has("expire_min")) {
            // optLong falls back to 10 only when the key exists but its value cannot be read as a
            // long.
            editor.putLong("expire_minute", common.optLong("expire_min", 10));
        }
        if (common.has("expire_min_unregist")) {
            editor.putLong("expire_minute_unregister", common.optLong("expire_min_unregist", 10));
        }
        if (common.has("custom_id_div")) {
            customIdDiv = common.getString("custom_id_div");
        }
        if (common.has("update_lanrador_div")) {
            updateLanradorDiv = common.getString("update_lanrador_div");
        }

        if (common.has("unusable_id")) {
            JSONArray array = common.getJSONArray("unusable_id");
            // An entry is kept only with a non-empty spot_id and an id_div other than -1; the
            // final check also drops entries that lack either key, since a new UnusableId starts
            // with a null spot id and idDiv -1.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                UnusableId unusableItem = new UnusableId();
                if (item.has("spot_id")) {
                    String spotId = item.getString("spot_id");
                    if (TextUtils.isEmpty(spotId)) continue;
                    unusableItem.setSpotId(spotId);
                }
                if (item.has("id_div")) {
                    int idDiv = item.optInt("id_div", -1);
                    if (idDiv == -1) continue;
                    unusableItem.setIdDiv(idDiv);
                }
                if (TextUtils.isEmpty(unusableItem.getSpotId()) || unusableItem.getIdDiv() == -1) continue;
                unusableIds.add(unusableItem);
            }
        }
        if (common.has("latest_sdk_ver")) {
            editor.putString("latest_sdk_version", common.getString("latest_sdk_ver"));
        }
        if (common.has("master_col_nms")) {
            masterColumnNames = common.getString("master_col_nms");
        }

        // apply commits the batch in memory at once and writes it to disk in the background, so
        // later reads through the same preferences see the new values.
        editor.apply();

        // A master record is built only when both data and master_col_nms are non-empty, so
        // tagDataList holds at most one entry.
        if (!TextUtils.isEmpty(masterValuesString) &&
                !TextUtils.isEmpty(masterColumnNames)) {
            long timestamp = 0;
            try {
                // A missing or non-numeric cur_dt makes parseLong throw NumberFormatException,
                // leaving the timestamp at 0.
                timestamp = Long.parseLong(currentDate);
            } catch (NumberFormatException e) {
                Logger.debug("", e);
            }
            // validate is true, so an incomplete record is logged to the error cache but is still
            // returned and added.
            TagData beacon = TagData.parse(context, masterColumnNames, masterValuesString, timestamp, true);
            if (beacon != null) {
                tagDataList.add(beacon);
            }
        }
    }

    /**
     * The status code is stored as given, even when the body carries err_cd.
     */
    public static ConfigResponse parse(Context context, HttpResponse response) throws JSONException {
        int code = response.statusCode;
        JSONObject json = response.getJson();
        return new ConfigResponse(context, code, json);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Null when the response carried err_cd, as is getUnusableIds.
     */
    public List<TagData> getTagDataList() {
        return tagDataList;
    }

    @NonNull
    public List<AvailableDevice> getIbeaconList() {
        // Returns a fresh empty list instead of null or the stored empty list, so callers can
        // iterate without a null check.
        return (ibeaconList == null || ibeaconList.size() <= 0) ? new ArrayList<AvailableDevice>() : ibeaconList;
    }

    public List<UnusableId> getUnusableIds() {
        return unusableIds;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public String getCustomIdDiv() {
        return customIdDiv;
    }

    public String getUpdateLanradorDiv() {
        return updateLanradorDiv;
    }

    public String getMasterColumnNames() {
        return masterColumnNames;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
