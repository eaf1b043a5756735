/*
 * Sends an advertising id and a uu id to the server in one POST and keeps the parsed reply.
 * sendAdvertisingId builds the common request params, adds the two ids as a JSON body and runs the
 * request. It wraps the response in a Result, which getResult returns later. getResult is null
 * until a send parses a response, and it keeps the previous Result when parsing a new one throws.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lanrador.util.Logger;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpResponse;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;

public class AdvertisingIdSetter {
    private HttpClient apiClient = null;
    private Result result = null;

    public boolean sendAdvertisingId(Context context, String advertisingId, String uuId) {
        Logger.d("SetAdvertisingId startRequest start|" + advertisingId + "|" + uuId);
        boolean rtnValue = false;

        Param[] params = HttpUtil.buildCommonParams(context);

        Map<String, Object> requestParams = HttpUtil.toMap(params);
        // Empty or null ids are left out of the body entirely instead of being sent as empty
        // values.
        if (!TextUtils.isEmpty(advertisingId))
            requestParams.put("advertising_id", advertisingId);
        if (!TextUtils.isEmpty(uuId))
            requestParams.put("uu_id", uuId);
        String urlStr = ApiEndpoints.setAdvertisingIdUrl();
        Logger.d("SetAdvertisingId startRequest params|" + urlStr + "|" + (new JSONObject(requestParams)).toString());
        Request request = new Request(Request.HttpMethod.POST, urlStr, params, "id:tc", null, new JSONObject(requestParams));

        apiClient = new HttpClient(context);
        HttpResponse res = null;

        try {
            Logger.d("SetAdvertisingId startRequest requesting|");
            res = apiClient.execute(request, false);
            Logger.d("SetAdvertisingId startRequest finish request|");
            // If the Result constructor throws, the field keeps its previous value and rtnValue
            // stays false, so any exception yields false.
            result = new Result(res);
            Logger.d("SetAdvertisingId startRequest result|" + result);
            rtnValue = result.success;
        } catch (Exception e) {
            Logger.w("SetAdvertisingId startRequest error", e);
        }  finally {
            // The response is closed whether parsing succeeded or threw.
            if (res != null) {
                res.close();
            }
        }
        return rtnValue;
    }

    public Result getResult() {
        return result;
    }

    public class Result {
        public boolean success = false;
        public int statusCode = -1;
        public String uuId = null;
        public String errorCode = null;

        /**
         * A null response or a body without JSON returns before success is computed, so success
         * stays false even after a 200. For example, 200 with err_cd "E1" gives false, and 200
         * with data gives true with uuId set.
         */
        public Result(HttpResponse res) throws JSONException {
            if (res == null) return;
            statusCode = res.statusCode;

            JSONObject jsonRoot = res.getJson();
            if (jsonRoot == null) return;
            Logger.d(this.getClass().getName()
                    + " json: " + jsonRoot.toString(2));

            if (jsonRoot.has("err_cd")) {
                errorCode = jsonRoot.getString("err_cd");
                Logger.i(this.getClass().getName()
                        + " err_cd:" + errorCode);
            } else if (jsonRoot.has("data")) {
                JSONObject jsonData = jsonRoot.getJSONObject("data");
                if (jsonData != null) {
                    // A data object without uu_id throws JSONException, which sendAdvertisingId
                    // catches and turns into false.
                    uuId = jsonData.getString("uu_id");
                }
            }
            // A 200 reply whose JSON has neither err_cd nor data still counts as success, with
            // uuId left null.
            success = statusCode == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(errorCode);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("SetAdvertisingId.Result|");
            sb.append("" + success + "|");
            sb.append(statusCode + "|");
            sb.append(uuId + "|");
            sb.append(errorCode + "|");
            return sb.toString();
        }
    }
}
