/*
 * Uploads cached master-data error logs in batches. The whole ErrorLogCache is drained, the first
 * limit entries are posted as JSON arrays in "data", and the remainder is put back. On success
 * only the sent entries leave the cache; on failure every entry is restored. The callback gets the
 * server's err_cd as the reason and the HTTP status.
 */
package jp.lanrador.task;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpResponse;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.util.Logger;

/**
 * Posts one batch of the cached master-data error logs to send_error_infos.
 */
public class ErrorLogPostTask {
    private Context context;
    private int limit;
    private ResultCallback callback;

    public ErrorLogPostTask(Context context, int limit, ResultCallback callback) {
        this.context = context;
        this.limit = limit;
        this.callback = callback;
    }

    /**
     * Sends up to limit entries. They leave the cache only when the server answers HTTP 200 with
     * no err_cd; the rest, or all of them on failure, are put back.
     */
    public boolean run() {
        ErrorLogCache cache = ErrorLogCache.getInstance();
        // The cache is emptied here, so every path below must put back what it did not send.
        List<TagLogEntry> all = cache.drainLogs();
        int count = Math.min(limit, all.size());
        // With limit 0 or an empty cache, everything drained goes straight back, and no request or
        // callback happens.
        if (count <= 0) {
            cache.addLogs(all);
            return false;
        }

        Param[] params = HttpUtil.buildCommonParams(context);
        Map<String, Object> requestParams = HttpUtil.toMap(params);
        JSONArray data = new JSONArray();
        for (TagLogEntry entry : all.subList(0, count)) {
            data.put(entry.toJsonArray());
        }
        requestParams.put("data", data);
        // The rows go deflated (HttpClient deflates when a header value names gzip).
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Encoding", "gzip");
        String urlStr = ApiEndpoints.sendErrorInfosUrl();
        Logger.d(getClass().getName() + " startRequest:" + urlStr + " rows:" + data.length());
        Request request = new Request(Request.HttpMethod.POST, urlStr, params, "id:tc", headers, new JSONObject(requestParams));
        HttpClient client = new HttpClient(context);

        boolean success = false;
        String reason = null;
        // Stays -1 when execute throws before a response.
        int statusCode = -1;
        try {
            HttpResponse response = client.execute(request, false);
            statusCode = response.statusCode;
            JSONObject json = response.getJson();
            // err_cd is read even on a non-200 status, so the callback can still pass the server's
            // reason on.
            reason = json.has("err_cd") ? json.getString("err_cd") : null;
            // Success needs both a 200 and an empty or missing err_cd.
            success = statusCode == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(reason);
        } catch (Exception e) {
            Logger.w("ErrorLogPostTask error", e);
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                Logger.w("", e);
            }
        }
        // With 10 entries and limit 4, success puts entries 4 to 9 back (six), and failure puts
        // all 10 back.
        cache.addLogs(new ArrayList<TagLogEntry>(all.subList(success ? count : 0, all.size())));
        callback.onResult(success, reason, statusCode);
        return success;
    }
}
