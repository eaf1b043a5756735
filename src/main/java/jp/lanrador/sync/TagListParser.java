/*
 * Posts the common parameters and location to the custom-ID endpoint and stream-parses the JSON
 * reply with JsonReader. It replaces the stored custom IDs in Realm with the entries of the
 * reply's data array. fetch sends the request and passes the reader to parseBody, which offers
 * each top-level name to parseErrorCode and then parseData. parseData builds one TextFields per
 * array element through parseSpotId, parseEntityNumber and parseCustomId. These helpers share one
 * return convention: RESULT_STOP means the name matched and its value was consumed, and
 * RESULT_SKIP means it did not match, so the value is still unread.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import jp.lanrador.master.TextFields;
import jp.lanrador.realm.MasterRealmManager;

/**
 * カスタムIDリクエスト
 * JsonReaderを使用しレスポンスからカスタムIDリストを解析/判定/保存
 *
 */
public class TagListParser {

    //キー値をメンバ変数指定
    private final String errorCodeKey = "err_cd";
    /**
     * Top-level keys are err_cd and data; spot_id, entity_number and custom_id are read only
     * inside each element of the data array.
     */
    private final String dataKey = "data";
    private final String spotIdKey = "spot_id";
    private final String entityNumberKey = "entity_number";
    private final String customIdKey = "custom_id";

    //区分値をメンバ変数指定
    private final int RESULT_STOP = 0;    //パース停止
    /**
     * RESULT_SKIP leaves the value for the caller to handle or skip. RESULT_FAILED comes only from
     * parseData, when the Realm replace fails.
     */
    private final int RESULT_SKIP = 1;    //スキップ
    private final int RESULT_FAILED = 2;  //保存NG

    /**
     * Set from the response of the last fetch that reached the server; left unchanged when execute
     * throws.
     */
    public int statusCode;
    /**
     * Holds the err_cd string of the last reply that had one; fetch never clears it.
     */
    public String errorMessage = null;
    /**
     * Kept so that close can disconnect the connection fetch opened.
     */
    private HttpClient request = null;


    /**
     * Returns true when the status is 200, no err_cd key appears and no Realm replace failed. A
     * reply with no data key at all therefore also returns true. Network and JSON errors are
     * logged and give false.
     */
    public boolean fetch(@NonNull Context context, @NonNull Realm instance, GpsInfo gpsInfo, String upd, String isEnforced) {
        Param[] params = HttpUtil.buildCommonParams(context);
        //送信データ作成
        Map<String, Object> jsonParams = HttpUtil.toMap(params);
        if (!TextUtils.isEmpty(upd))
            jsonParams.put("upd", upd);
        jsonParams.put("latitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLatitude()) ? gpsInfo.getLatitude() : "");
        jsonParams.put("longitude", gpsInfo != null && !TextUtils.isEmpty(gpsInfo.getLongitude()) ? gpsInfo.getLongitude() : "");
        // An empty isEnforced is still sent, as an empty string, whereas an empty upd is left out.
        jsonParams.put("enforced", TextUtils.isEmpty(isEnforced) ? "" : isEnforced);
        //POST送信
        String url = ApiEndpoints.getCustomIdUrl();
        Logger.debug(getClass().getName() + " startRequest:" + url + "\n" + " jsonParams: " + jsonParams.toString());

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
            //リクエスト結果を取得
            //成功かつJsonRederの取得に成功分岐
            httpResponse = request.execute(req, false);
            // The reader is obtained before the status is checked; a non-200 reply is never
            // parsed.
            JsonReader jsonReader = httpResponse.getJsonReader();
            this.statusCode = httpResponse.statusCode;
            if (statusCode == 200 && parseBody(context, instance, jsonReader)) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("", e);
            return false;
        } finally {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
        return false;
    }

    /**
     * レスポンスBODY解析
     *
     * @param jsonReader Jsonストリームリーダー
     * @return 解析・保存に成功した場合true
     */
    private boolean parseBody(@NonNull Context context, @NonNull Realm instance, JsonReader jsonReader) throws IOException {
        //jsonReaderの初期化チェック
        if(jsonReader == null) {
            // A response without a JSON reader gives false even when the status is 200.
            return false;
        }

        boolean result = true;
        //オブジェクト開始
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String tagName = jsonReader.nextName();
            if (TextUtils.isEmpty(tagName)) continue;

            //エラーコード判別
            if (parseErrorCode(jsonReader, tagName) == RESULT_STOP)
                return false;

            //データ対象
            int ret = parseData(context, instance, jsonReader, tagName);
            //Realm保存結果判別
            switch (ret) {
                //Realmに保存成功
                case RESULT_STOP:
                    // RESULT_STOP from parseData means the data value was consumed and saved, or
                    // was null, so the loop moves on to the next name.
                    continue;
                //Realm保存失敗
                case RESULT_FAILED:
                    // A failed save is remembered but parsing continues: the rest of the object is
                    // still read, and the method returns false at the end.
                    result = false;
                    continue;
                //項目スキップ
                default:
                    // A key matched by neither helper has its value skipped unread, whatever its
                    // JSON type.
                    jsonReader.skipValue();
                    continue;
            }
        }
        jsonReader.endObject();

        //終了
        jsonReader.close();
        return result;
    }


    /**
     * エラーコード解析
     *
     * @param jsonReader Jsonストリームリーダー
     * @param name       項目名
     * @return 解析結果
     */
    private int parseErrorCode(JsonReader jsonReader, String name) throws IOException {
        //エラーコード対象
        if (!name.equals(errorCodeKey)) return RESULT_SKIP;

        //エラー時はメッセージのみを記録するのでここだけ完結
        this.errorMessage = jsonReader.nextString();
        Logger.debug(getClass().getName() + " " + errorCodeKey + ": " + errorMessage);
        return RESULT_STOP;
    }

    /**
     * データ解析
     *
     * @param jsonReader Jsonストリームリーダー
     * @param name       項目名
     * @return 解析結果
     */
    private int parseData(@NonNull Context context, @NonNull Realm instance, JsonReader jsonReader, String name) throws IOException {
        // Only the data key is handled here; any other name leaves its value for parseBody to
        // skip.
        if (!name.equals(dataKey)) return RESULT_SKIP;

        //NULLの場合も必ず処理がくるためPeek()を実行
        if (jsonReader.peek() == JsonToken.NULL) {
            // A null data value is consumed and treated as success without calling
            // replaceCustomIds, so this call leaves the stored custom IDs untouched.
            jsonReader.skipValue();
            return RESULT_STOP;
        }
        Logger.debug(getClass().getName() + " tagName: " + dataKey);

        //配列開始
        jsonReader.beginArray();
        List<TextFields> idList = new ArrayList<>();

        //Json解析ループ
        while (jsonReader.hasNext()) {
            // Each array element must be an object; any other element type makes beginObject
            // throw, which ends fetch with false.
            jsonReader.beginObject();

            TextFields associate = new TextFields();

            while (jsonReader.hasNext()) {
                String tagName = jsonReader.nextName();

                // Each helper consumes the value only when its key matches. So at most one of the
                // three reads it, and the skip below runs only when none of them did.
                if (parseSpotId(jsonReader, tagName, associate) == RESULT_STOP) continue;

                if (parseEntityNumber(jsonReader, tagName, associate) == RESULT_STOP) continue;

                if (parseCustomId(jsonReader, tagName, associate) == RESULT_STOP) continue;

                // An unknown key inside an element is skipped.
                jsonReader.skipValue();
            }

            // An element is added even when it lacks some of the three keys; the setters for those
            // keys are simply never called.
            idList.add(associate);
            jsonReader.endObject();
        }

        //終了
        jsonReader.endArray();

        //カスタムID情報をRealmに保存
        Logger.info(getClass().getName() + " customIds:" + idList.size());
        // The whole list goes in one call, so an empty data array still calls replaceCustomIds,
        // with no entries.
        return MasterRealmManager.getInstance(context).replaceCustomIds(instance, idList) ? RESULT_STOP : RESULT_FAILED;
    }

    /**
     * スポットID解析
     *
     * @param jsonReader  Jsonストリームリーダー
     * @param name        項目名
     * @param associate TextFieldsデータ
     * @return 解析結果
     */
    private int parseSpotId(JsonReader jsonReader, String name, TextFields associate) throws IOException {
        // All three field helpers read with nextString, so a JSON null value makes them throw,
        // while a number is taken as its text.
        if (!name.equals(spotIdKey)) return RESULT_SKIP;

        associate.setSpotId(jsonReader.nextString());
        Logger.debug(getClass().getName() + " Spotid: " + associate.getSpotId());
        return RESULT_STOP;
    }

    /**
     * エンティティ番号解析
     *
     * @param jsonReader  Jsonストリームリーダー
     * @param name        項目名
     * @param associate TextFieldsデータ
     * @return 解析結果
     */
    private int parseEntityNumber(JsonReader jsonReader, String name, TextFields associate) throws IOException {
        if (!name.equals(entityNumberKey)) return RESULT_SKIP;
        associate.setEntityNumber(jsonReader.nextString());
        Logger.debug(getClass().getName() + " EntityNumber: " + associate.getEntityNumber());
        return RESULT_STOP;
    }

    /**
     * カスタムID解析
     *
     * @param  jsonReader  Jsonストリームリーダー
     * @param  name        項目名
     * @param  associate TextFieldsデータ
     * @return 解析結果
     */
    private int parseCustomId(JsonReader jsonReader, String name, TextFields associate) throws IOException {
        if (!name.equals(customIdKey)) return RESULT_SKIP;
        associate.setCustomId(jsonReader.nextString());
        Logger.debug(getClass().getName() + " Customid: " + associate.getCustomId());
        return RESULT_STOP;
    }

    /**
     * Disconnects the client created by the latest fetch, which lets another thread abort a
     * running request. Before any fetch it does nothing.
     */
    public void close() {
        if (request == null) return;
        try {
            request.disconnect();
        } catch (IOException e) {
            Logger.warn("", e);
        }
    }
}
