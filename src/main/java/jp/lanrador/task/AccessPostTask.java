/*
 * Uploads pending detection logs from the two send tables in one POST to the access endpoint. At
 * most limit rows are taken, and beacon rows fill the batch before plain log rows. SendLogDao
 * supplies the rows as LogRecords, and each one becomes a JSON array in the "data" field, next to
 * the common params. On success the sent rows are deleted, and the sequences are reset once
 * nothing is pending. Every run that reaches the request ends with exactly one callback.
 */
package jp.lanrador.task;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.lanrador.beaconlog.SendLogDao;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpResponse;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;
import jp.lanrador.master.LogRecord;
import jp.lanrador.util.Logger;

/**
 * Posts one batch of the send tables (send_beacon_log first, then send_log) to send_access.
 */
public class AccessPostTask {
    private Context context;
    private int limit;
    private ResultCallback callback;

    public AccessPostTask(Context context, int limit, ResultCallback callback) {
        this.context = context;
        this.limit = limit;
        this.callback = callback;
    }

    /**
     * Sends up to limit rows. They are deleted only when the server answers HTTP 200 with no
     * err_cd; the callback then gets the server time (cur_dt), otherwise null, as DbLogUploader
     * hands it on as the time.
     */
    public boolean run() {
        SendLogDao sendLogDao = SendLogDao.getInstance(context);
        // Without a DAO the run ends with false and the callback is not called.
        if (sendLogDao == null) return false;
        // Both tables are read in full and then trimmed. With limit 50, 30 beacon rows and 40 log
        // rows, the batch is 30 + 20; with 60 beacon rows it is 50 + 0.
        List<LogRecord> beaconLogs = first(sendLogDao.queryLogs("select * from send_beacon_log order by _id"), limit);
        List<LogRecord> logs = first(sendLogDao.queryLogs("select * from send_log order by _id"), limit - beaconLogs.size());
        // An empty batch returns false without a request or a callback.
        if (beaconLogs.size() + logs.size() == 0) return false;

        Param[] params = HttpUtil.buildCommonParams(context);
        Map<String, Object> requestParams = HttpUtil.toMap(params);
        JSONArray data = new JSONArray();
        for (LogRecord record : beaconLogs) {
            data.put(record.toJsonArray());
        }
        for (LogRecord record : logs) {
            data.put(record.toJsonArray());
        }
        requestParams.put("data", data);
        // The rows go deflated (HttpClient deflates when a header value names gzip).
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Encoding", "gzip");
        String urlStr = ApiEndpoints.sendAccessUrl();
        Logger.d(getClass().getName() + " startRequest:" + urlStr + " rows:" + data.length());
        Request request = new Request(Request.HttpMethod.POST, urlStr, params, "id:tc", headers, new JSONObject(requestParams));
        HttpClient client = new HttpClient(context);

        boolean success = false;
        String curDt = null;
        // Stays -1 when execute throws before any response arrives.
        int statusCode = -1;
        try {
            HttpResponse response = client.execute(request, false);
            statusCode = response.statusCode;
            JSONObject json = response.getJson();
            // A 200 that still carries err_cd counts as failure, so the rows stay for a later run.
            success = statusCode == HttpURLConnection.HTTP_OK && !json.has("err_cd");
            if (success) {
                curDt = json.optString("cur_dt");
                sendLogDao.deleteBeaconLogs(beaconLogs);
                sendLogDao.deleteLogs(logs);
                // Sequences are reset only when countPending reports zero.
                if (sendLogDao.countPending() == 0) {
                    sendLogDao.resetSequences();
                }
            }
        } catch (Exception e) {
            Logger.w("AccessPostTask error", e);
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                Logger.w("", e);
            }
        }
        callback.onResult(success, curDt, statusCode);
        return success;
    }

    /**
     * Copies the head of the list. The count is clamped to 0..size, so 5 of 3 records gives 3 and
     * -2 gives 0.
     */
    private static List<LogRecord> first(List<LogRecord> records, int count) {
        return new ArrayList<LogRecord>(records.subList(0, Math.max(0, Math.min(count, records.size()))));
    }
}
