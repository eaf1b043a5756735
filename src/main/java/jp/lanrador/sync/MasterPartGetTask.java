/*
 * Resolves the lanrador ids of one log record into master data through a single POST that also
 * carries the last saved GPS position. It writes the returned masters into the given Realm and
 * fills the record's lanrador id and convert key from the first returned tag. The outcome goes to
 * the SyncCallback as a success flag, an error code, a status, that first tag and the record. The
 * normal path and the IO and JSON failure paths each end in one callback; a null callback makes
 * fetchMaster do nothing.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.gps.GpsInfo;
import jp.lanrador.gps.GpsPrefs;
import jp.lanrador.util.Logger;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;
import jp.lanrador.master.ConfigResponse;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;
import jp.lanrador.master.UnregisteredRegistry;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.MasterRealmManager;

public class MasterPartGetTask {

    /**
     * Error code reported when writing to Realm or parsing the JSON fails.
     */
    private final String errorStatus = "99";

    private SyncCallback callback;
    private Context context;
    private LogRecord logRecord;

    public MasterPartGetTask(Context context, LogRecord logRecord, SyncCallback callback) {
        this.context = context;
        this.logRecord = logRecord;
        this.callback = callback;
    }

    /**
     * A null masterRealm makes this a check-only call: nothing is written, and a reply with tags
     * counts as success.
     */
    public void fetchMaster(Realm masterRealm) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(logRecord.getLanradorIds())) {
            //データがおかしいとき
            callback.onUpdateResult(false, null, 400, null, logRecord);
            return;
        }

    /* --------- 通常処理 ---------- */
        boolean rtnValue = true;
        String rtnErrorCode = null;
        Param[] params = HttpUtil.buildCommonParams(context);
        Map<String, Object> requestParams = HttpUtil.toMap(params);

        // The whole lanrador id CSV is sent as one request, so several ids can be resolved at once.
        requestParams.put("lanrador_ids", logRecord.getLanradorIds());

        GpsInfo gpsInfo = GpsPrefs.loadGps(context);
        // A missing GPS fix or empty coordinate is sent as an empty string.
        String latitudeValue = (gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLatitude())) ? gpsInfo.getLatitude() : "";
        String longitudeValue = (gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLongitude())) ? gpsInfo.getLongitude() : "";
        requestParams.put("latitude", latitudeValue);
        requestParams.put("longitude", longitudeValue);

        final String urlStr = ApiEndpoints.getLanradorByIdUrl();
        Logger.d(this.getClass().getName() + " startRequest:" + urlStr
                + "\n jsonParams: " + requestParams.toString());
        Request request = new Request(Request.HttpMethod.POST, urlStr, params, "id:tc", null, new JSONObject(requestParams));
        HttpClient client = new HttpClient(context);
        ConfigResponse res;
        // Starts at 200; a JSONException thrown before the response code is read leaves it at 200
        // with error "99", while an IOException sets it to -1 with no error code.
        int resultCode = HttpURLConnection.HTTP_OK;

        TagData tagData = null;

        try {
            res = ConfigResponse.parse(context, client.execute(request, false));

            resultCode = res.getResponseCode();
            // With a server error code the result is false and no tag data is returned.
            if (!TextUtils.isEmpty(res.getErrorCode())) {
                rtnValue = false;
                rtnErrorCode = res.getErrorCode();
            } else {
                MasterRealmManager realmRepository = MasterRealmManager.getInstance(context);
                if (masterRealm != null) {
                    // The iBeacon list is stored even when no tag data comes back.
                    AvailableDevice.set(masterRealm, res.getIbeaconList());
                }

                // No tags leaves rtnValue true but sets "not_available". Every id in the CSV is
                // marked unregistered; for example "A,B" registers both A and B.
                if (res.getTagDataList() == null || res.getTagDataList().size() == 0) {
                    rtnErrorCode = "not_available";
                    UnregisteredRegistry.getInstance().registerAll(LanraDorUtils.splitCsv(logRecord.getLanradorIds()));
                    Logger.d("MasterPartGetTask master is not exist on the could");
                } else {
                    if (masterRealm == null) {
                        // 判定用だった場合
                        rtnValue = true;
                    } else {
                        // Custom ids are imported first, and the masters are written only if that
                        // succeeded, all stamped with the first tag's timestamp.
                        rtnValue = realmRepository.importCustomIds(masterRealm, res);
                        if (rtnValue) {
                            Logger.d("MasterPartGetTask start setMaster");
                            rtnValue = realmRepository.writeMasters(masterRealm, res.getTagDataList(), res.getTagDataList().get(0).getTimestamp(), logRecord, true);
                        }
                        if (!rtnValue) {
                            rtnErrorCode = this.errorStatus;
                        }
                    }
                    // Only the first returned tag fills the record, even when several ids
                    // resolved.
                    tagData = res.getTagDataList().get(0);
                    if (tagData != null) {
                        try {
                            logRecord.setLanradorId(tagData.getIdentifier());

                            // The key ids stand at the same positions as the lanrador ids.
                            List<String> lanradorIdList = LanraDorUtils.splitCsv(logRecord.getLanradorIds());
                            List<String> keyIdList = LanraDorUtils.splitCsv(logRecord.getKeyIds());
                            // With ids "A,B,C", keys "k1,k2" and tag B, idx is 1 and the key is
                            // "k2"; with tag C, idx 2 is not below size 2, so the key is "".
                            int idx = lanradorIdList.indexOf(tagData.getIdentifier());
                            if (idx == -1 || keyIdList.size() <= idx) {
                                logRecord.setConvertKey("");
                            } else {
                                logRecord.setConvertKey(keyIdList.get(idx));
                            }
                        } catch (Exception e) {
                            Logger.e("", e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.w("", e);
            rtnValue = false;
            resultCode = -1;
        } catch (JSONException e) {
            Logger.w("", e);
            rtnValue = false;
            rtnErrorCode = this.errorStatus;
        }
        callback.onUpdateResult(rtnValue, rtnErrorCode, resultCode, tagData, logRecord);
    }
}
