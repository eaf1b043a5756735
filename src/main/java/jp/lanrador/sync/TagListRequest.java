/*
 * Posts the common parameters, location and enforcement flag to the common-data endpoint and
 * parses the reply into a ConfigResponse. When a Realm is given, it also stores the reply's
 * unusable IDs and iBeacon list. send keeps the parsed response in a field, and the getters read
 * from that field afterwards, returning -1 or null whenever no response is held.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import jp.lanrador.gps.GpsInfo;
import jp.lanrador.util.Logger;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpResponse;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;
import jp.lanrador.master.ConfigResponse;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.MasterRealmManager;

public class TagListRequest {

    /**
     * Replaced on every send that reaches parsing; it becomes null when parsing returns null.
     */
    private ConfigResponse response;
    private HttpClient request = null;

    /**
     * Returns true only for a parsed response with code 200 and an empty error code. instance may
     * be null, as FetchTask passes it, in which case nothing is written.
     */
    public boolean send(@NonNull Context context, @NonNull Realm instance, GpsInfo gpsInfo, String upd, boolean isEnforced)  {
        Param[] params = HttpUtil.buildCommonParams(context);
        //送信データ作成
        Map<String, Object> jsonParams = HttpUtil.toMap(params);
        if (!TextUtils.isEmpty(upd))
            jsonParams.put("upd", upd);
        jsonParams.put("latitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLatitude()) ? gpsInfo.getLatitude() : "");
        jsonParams.put("longitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLongitude()) ? gpsInfo.getLongitude() : "");
        // enforced is sent as the number 1 or 0, unlike the string form that MasterZipFetcher and
        // TagListParser send.
        jsonParams.put("enforced", isEnforced ? 1 : 0);
        //POST送信
        String url = ApiEndpoints.getCommonDataUrl();
        Logger.debug(getClass().getName() + " startRequest:" + url + "\n jsonParams: " + jsonParams.toString());
        Request req = new Request(
                Request.HttpMethod.POST,
                url,
                params,
                "id:tc",
                null,
                new JSONObject(jsonParams)
        );
        request = new HttpClient(context);
        HttpResponse httpResponse = null;

        try {
            // ConfigResponse.parse receives the HttpResponse directly, so reading the body happens
            // inside that method.
            response = ConfigResponse.parse(context, request.execute(req, false));
            if(response == null) {
                return false;
            }

            if(instance != null) {
                // These Realm writes happen before the code and error are checked, so a reply that
                // parses but is not 200, or carries an error code, is still written.
                MasterRealmManager.getInstance(context).replaceDivisions(instance, response.getUnusableIds());
                AvailableDevice.set(instance, response.getIbeaconList());
            }
            return response.getResponseCode() == 200 && TextUtils.isEmpty(response.getErrorCode());
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
    }

    /**
     * Disconnects the client created by the latest send; before any send it does nothing.
     */
    public void close() {
        if (request == null) return;
        try {
            request.disconnect();
        } catch (IOException e) {
            Logger.warn("", e);
        }
    }

    public int getStatusCode() {
        // -1 means no response is held, for example before any send or after a send whose parse
        // returned null; it is not an HTTP status.
        return (response == null) ? -1 : response.getResponseCode();
    }

    public String getErrorMessage() {
        // The error code string; FetchTask passes it to its callback as the error message.
        return (response == null) ? null : response.getErrorCode();
    }

    public String getUpdateFlag() {
        return (response == null) ? null : response.getUpdateFlag();
    }

    public String getCurrentDate() {
        return (response == null) ? null : response.getCurrentDate();
    }

    public String getCustomIdDiv() {
        return (response == null) ? null : response.getCustomIdDiv();
    }

    public String getUpdateLanradorDiv() {
        return (response == null) ? null : response.getUpdateLanradorDiv();
    }

    public String getMasterColumnNames() {
        return (response == null) ? null : response.getMasterColumnNames();
    }
}
