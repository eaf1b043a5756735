/*
 * Posts the device's common parameters, location and update flags to the list endpoint, reads the
 * reply as a zip stream, and saves each file's lines as TagData rows through MasterRealmManager.
 * fetch builds the request and hands the response to parseZip, which walks the entries one by one.
 * cancel may be called from another thread: it stops the entry loop through a shared flag and also
 * disconnects the current HttpClient.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import jp.lanrador.gps.GpsInfo;
import jp.lanrador.util.Logger;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.HttpClient;
import jp.lanrador.http.HttpResponse;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.http.Param;
import jp.lanrador.http.Request;
import jp.lanrador.master.TagData;
import jp.lanrador.realm.MasterRealmManager;

/**
 * タグキャストデータ取得リクエスト
 */
public class MasterZipFetcher {
    /**
     * Kept in a volatile field so that cancel, called from another thread, can disconnect the
     * request that fetch is running.
     */
    private volatile HttpClient request = null;
    public int statusCode;
    /**
     * Checked before each zip entry. It is reset to false at the start of every fetch, so a cancel
     * made before fetch begins has no effect on it.
     */
    private volatile boolean cancelled = false;

    /**
     * Parses currentDate as epoch-style millis; a missing or malformed value becomes 0. Returns
     * true only for HTTP 200 where every zip entry is saved.
     */
    public boolean fetch(@NonNull Context context, @NonNull Realm instance, GpsInfo gpsInfo, String columnNames, String upd, String currentDate, String isEnforced) {
        cancelled = false;
        Param[] params = HttpUtil.buildCommonParams(context);
        //送信データ作成
        Map<String, Object> jsonParams = HttpUtil.toMap(params);
        if (!TextUtils.isEmpty(upd))
            jsonParams.put("upd", upd);
        // Latitude and longitude are always sent; a missing GpsInfo or a blank coordinate becomes
        // an empty string. upd, by contrast, is left out entirely when empty.
        jsonParams.put("latitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLatitude()) ? gpsInfo.getLatitude() : "");
        jsonParams.put("longitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLongitude()) ? gpsInfo.getLongitude() : "");
        jsonParams.put("enforced", TextUtils.isEmpty(isEnforced) ? "" : isEnforced);
        //POST送信
        String url = ApiEndpoints.getLanradorListUrl();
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
            httpResponse = request.execute(req, true);
            this.statusCode = httpResponse.statusCode;
            //成功分岐
            long timestamp;
            try {
                // For example, "1500000000000" parses to that long, while null or "abc" throws and
                // falls back to 0. The value is stamped on every parsed row and passed to
                // writeMasters.
                timestamp = Long.parseLong(currentDate);
            } catch (NumberFormatException e) {
                timestamp = 0L;
            }
            // parseZip runs only after a 200 status. Any other code returns false, with that code
            // still recorded in statusCode.
            return statusCode == 200 && parseZip(context, instance, httpResponse, timestamp, columnNames);
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            // Closing here covers the non-200 and exception paths, where parseZip never ran to
            // close the response.
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
    }

    /**
     * Each entry is read to its end, parsed line by line and passed to writeMasters in one call
     * before the next entry starts. So when a later entry fails or is cancelled, earlier entries
     * have already been written.
     */
    private boolean parseZip(Context context, @NonNull Realm instance, HttpResponse httpResponse, long timestamp, String columnNames) {

        //ストリーム取得
        ZipInputStream zipInputStream = httpResponse.getZipStream();
        //失敗分岐
        if (zipInputStream == null) {
            // A missing zip stream counts as failure even though the status was 200.
            return false;
        }

        try {
            long startedAllMasterZip = System.currentTimeMillis();
            long masterCount = 0;

            ZipEntry masterZipEntry;
            // getNextEntry moves the stream to the next file. Reads on zipInputStream then stop at
            // that entry's end, which is what ends the inner readLine loop.
            while ((masterZipEntry = zipInputStream.getNextEntry()) != null) {
                long startedMasterZip = System.currentTimeMillis();
                long masterCountInZip = 0;

                //キャンセルフラグチェック
                if (cancelled) {
                    return false;
                }

                //ファイル以外はスキップ
                if (masterZipEntry.isDirectory()) {
                    continue;
                }

                List<TagData> listMaster = new ArrayList<>();
                String line;
                // The reader wraps the shared zip stream and is deliberately not closed. Closing
                // it would close zipInputStream and lose the remaining entries.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, "UTF-8"));
                while (null != (line = reader.readLine())) {
                    // Lines that TagData.parse rejects with null are dropped but still counted in
                    // masterCountInZip, so the logged count can exceed the number of rows saved.
                    TagData master = TagData.parse(context, columnNames, line, timestamp, false);
                    if (master != null) {
                        listMaster.add(master);
                    }
                    masterCountInZip++;
                }
                Logger.info(getClass().getName() + " masters:" + listMaster.size());

                MasterRealmManager realmManager = MasterRealmManager.getInstance(context);

                //マスタのRealm保存
                Logger.debug("GetLanradorList start setMaster");
                boolean setResult = realmManager.writeMasters(instance, listMaster, timestamp, false);

                zipInputStream.closeEntry();

                //保存の成否判定
                if (!setResult)
                    return false;

                Logger.info(getClass().getName() + " end Entry:" + (System.currentTimeMillis() - startedMasterZip) + "ms masterCountInEntry:" + masterCountInZip);
                // Running total over all entries, logged once the zip is exhausted.
                masterCount += masterCountInZip;
            }
            Logger.info(getClass().getName() + " end UnZip:" + (System.currentTimeMillis() - startedAllMasterZip) + "ms masterCount:" + masterCount);

        } catch (IOException e) {
            Logger.error("", e);
            return false;
        } finally {
            // Closes the response on every exit from the loop, including cancel, a failed save and
            // an IOException.
            httpResponse.close();
        }
        return true;
    }

    /**
     * Sets the flag first so parseZip stops at its next entry, then disconnects. Before any fetch
     * has created a client, cancel only sets the flag.
     */
    public void cancel() {
        cancelled = true;
        if (request == null) return;
        try {
            request.disconnect();
        } catch (IOException e) {
            Logger.warn("", e);
        }
    }
}
