/*
 * Runs one master-data sync on a background thread, reporting its outcome only through the
 * ResultCallback. A TagListRequest first asks the server whether and how to update. Depending on
 * the divisions it returns, a TagListParser then writes to Realm, and after that a
 * MasterZipFetcher fetches sub-parts; each step runs only if the one before it succeeded. Each
 * path through syncData calls the callback once. cancelUpdates can stop whichever of the three
 * step objects have been created so far.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.File;

import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.task.ResultCallback;
import jp.lanrador.gps.GpsInfo;
import jp.lanrador.gps.GpsPrefs;
import jp.lanrador.realm.MasterRealmManager;

// マスターデータの取得
public class DataUpdateTask extends AsyncTask<Context, Integer, Integer> {
    private TagListRequest masterUpdater;
    private MasterZipFetcher subPartUpdater;
    private TagListParser partUpdater;

    private ResultCallback callback;

    public DataUpdateTask(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The step fields are set only as syncData reaches each step, so the ones not yet started are
     * still null and are skipped.
     */
    public void cancelUpdates() {
        if (masterUpdater != null) {
            masterUpdater.close();
        }
        if (subPartUpdater != null) {
            subPartUpdater.cancel();
        }
        if (partUpdater != null) {
            partUpdater.close();
        }
    }

    /**
     * Needs at least one context; only contexts[0] is used.
     */
    protected Integer syncData(Context... contexts) {
        MasterRealmManager realmRepository = MasterRealmManager.getInstance(contexts[0]);

        // Without a network the sync fails at once with status -1 and nothing is sent.
        if (!LanraDorUtils.isNetworkConnected(contexts[0])) {

            callback.onResult(false, null, -1);
            return 0;
        }

        Realm realm = realmRepository.getRealm();

        // A null Realm fails only when no compaction is running; during compaction the run goes on
        // as a check-only request with a null realm.
        if (realm == null && !realmRepository.isCompacting()) {
            callback.onResult(false, null, -1);
            return 0;
        } else {
            boolean flg = true;
            GpsInfo gpsInfo = GpsPrefs.loadGps(contexts[0]);
            SharedPreferences sp = contexts[0].getSharedPreferences("lanrador_pref",
                    Context.MODE_PRIVATE);

            // 最終更新日時
            String lastupdate = sp.getString("lastupdate", null);

            masterUpdater = new TagListRequest();
            // On the first sync lastupdate is null, so the request carries no previous update
            // marker.
            flg = masterUpdater.send(contexts[0], realm, gpsInfo, lastupdate, false);

            int statusCode = masterUpdater.getStatusCode();
            String errorMessage = masterUpdater.getErrorMessage();

            // An error message of "1" or any missing header value is reported as status 503,
            // whatever status the server actually returned.
            if ((!TextUtils.isEmpty(errorMessage) && errorMessage.equals("1"))
                    || TextUtils.isEmpty(masterUpdater.getUpdateFlag()) || TextUtils.isEmpty(masterUpdater.getCurrentDate())
                    || TextUtils.isEmpty(masterUpdater.getUpdateLanradorDiv()) || TextUtils.isEmpty(masterUpdater.getCustomIdDiv())
                    || TextUtils.isEmpty(masterUpdater.getMasterColumnNames())) {
                // 異常時(正常でない数値が返られた時）
                callback.onResult(false, errorMessage, 503);
                realmRepository.closeRealm(realm);
                return 0;
            }

            // A check-only run reports the request's own result and writes nothing.
            if (realm == null) {
                // 判定用だった場合
                callback.onResult(flg, errorMessage, statusCode);
                return 0;
            }

            // A custom_id_div of "2" skips the DB update. A failure here also skips the sub-part
            // step, because flg is false.
            if (flg && !masterUpdater.getCustomIdDiv().equals("2")) {
                // DBを更新する
                partUpdater = new TagListParser();
                // The parser's status code and error message replace the request's in the final
                // callback.
                flg = partUpdater.fetch(contexts[0], realm, gpsInfo, lastupdate, masterUpdater.getCustomIdDiv());
                statusCode = partUpdater.statusCode;
                errorMessage = partUpdater.errorMessage;
            }

            // An update_lanrador_div of "2" skips the sub-part fetch. Its status code replaces the
            // earlier one, but its error message is never read.
            if (flg && !masterUpdater.getUpdateLanradorDiv().equals("2")) {
                //サブパート更新
                subPartUpdater = new MasterZipFetcher();
                flg = subPartUpdater.fetch(contexts[0], realm, gpsInfo, masterUpdater.getMasterColumnNames(), lastupdate, masterUpdater.getCurrentDate(),
                        masterUpdater.getUpdateLanradorDiv());
                statusCode = subPartUpdater.statusCode;
            }

            if (flg) {
                // The last-update marker advances only when every step that ran succeeded, so a
                // failed sync retries from the same point. master_read_time is what start() checks
                // against the update interval.
                sp.edit().putString("lastupdate", masterUpdater.getUpdateFlag())
                        .putLong("master_read_time", System.currentTimeMillis()).apply();
                //未保存の場合、realm DBファイルの大きさを保存しておく
                if (sp.getLong("realm_last_file_size", 0) == 0) {
                    // The size is recorded only while the stored value is still 0, so it captures
                    // the first successful sync's file size.
                    File f = new File(contexts[0].getFilesDir() + "/lanrador.realm");
                    if (f != null && f.exists()) {
                        sp.edit().putLong("realm_last_file_size", f.length()).apply();
                    }
                }
            }
            // The Realm is closed before the callback, so callers get no open Realm from this
            // task.
            realmRepository.closeRealm(realm);
            callback.onResult(flg, errorMessage, statusCode);
        }

        return 0;
    }

    @Override
    protected Integer doInBackground(Context... params) {
        // Always returns 0; the real outcome goes only through the callback.
        return syncData(params);
    }

}
