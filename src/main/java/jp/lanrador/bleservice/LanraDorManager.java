/*
 * Scans for BLE tags, filters what it finds and keeps an access log that it uploads, all from one
 * shared instance. start checks permissions and the API key, may refresh master data through
 * prepare, and calls startScan. startScan queues work on mScanControl that starts a BleScanThread,
 * whose found devices become ScannedTask jobs on a LanraDorExecutor. Those jobs call back into
 * mScannedObserver, which records log entries through registerLog and buffers tags in
 * scannedTagcasts. NotifyScannedThread reports and clears that buffer every scanInterval. A
 * one-second handler tick flushes logs, uploads them, clears caches and re-sends repeated errors
 * from mErrorMap.
 */
package jp.lanrador.bleservice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.beaconlog.LocalLogDao;
import jp.lanrador.beaconlog.SendLogDao;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.DateFormatter;
import jp.lanrador.http.HttpUtil;
import jp.lanrador.gps.GpsPrefs;
import jp.lanrador.util.Logger;
import jp.lanrador.upload.DbLogUploader;
import jp.lanrador.upload.LogSendListener;
import jp.lanrador.upload.ServerLogUploader;
import jp.lanrador.upload.SpotDataSubmitter;
import jp.lanrador.sync.DataUpdateTask;
import jp.lanrador.sync.FetchTask;
import jp.lanrador.sync.PartGetManager;
import jp.lanrador.sync.SyncCallback;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.realm.RealmManager;
import jp.lanrador.task.ResultCallback;
import jp.lanrador.task.TagScanListener;
import jp.lanrador.task.ScannedTask;
import jp.lanrador.wifi.WifiScanner;

/**
 * An main class of the LANRADOR SDK. This class provides an ability that scans and determines BLE devices.
 */
@SuppressLint("DefaultLocale")
public class LanraDorManager {

    /**
     * Shared instance, created on the first getInstance call; the Context passed to that first
     * call is the one that is kept.
     */
    private static LanraDorManager instance = null;
    private Context context;
    /**
     * Holds the API key, access flags and the server-supplied settings read by updateConfig, such
     * as default_rssi, log_interval and send_only_tgc.
     */
    private SharedPreferences pref;

    /**
     * Changed only through notifyChangeState, which ignores repeats; isScanning is true only while
     * this is Starting.
     */
    private TGCState state;
    /**
     * Set by start; every callback first checks it for null, so nothing is reported before start
     * has been called.
     */
    private TGCScanListener observer;

    /**
     * Records accepted by registerLog and waiting to be handed to SpotDataSubmitter; every read
     * and write locks on the list itself.
     */
    private volatile List<LogRecord> mLogList = new ArrayList<LogRecord>();
    /**
     * Tags found since the last report, keyed by tag identifier (mock tags use spot id plus entity
     * number); notifyScannedTagcasts reports the map and then empties it.
     */
    private ConcurrentHashMap<String, List<LanraDor>> scannedTagcasts = new ConcurrentHashMap<String, List<LanraDor>>();

    /**
     * RSSI threshold used when a tag gives none or its value parses to 0; it stays 0 until
     * updateConfig first loads default_rssi, which defaults to -99.
     */
    private int defaultRssi;
    /**
     * Milliseconds between timer-driven uploads; updateConfig sets it to log_interval seconds
     * times 1000, so "300" gives 300000, and a value of 0 turns timer uploads off.
     */
    private long perRequestInterval = 3 * 1000;
    /**
     * Number of accepted records that triggers an upload, and the batch size passed to both
     * uploaders.
     */
    private int perRequestCount = 1000;
    /**
     * Batch size used only by sendWholeLogs, loaded from log_count_bulk.
     */
    private int wholeLogSendRequestCount = 10000;
    /**
     0 : Send all logs
     1 : Send tgc only
     2 : Send registered tags only
     3 : Send tgc led only
     4 : Send tgc paper only
     5 : Send tgc sensor only
     999 : Send nothing
     */
    private int sendOnlyTgc = 1;
    /**
     * Reused across starts unless it has terminated; stopScan stops it and waits for it with join.
     */
    private BleScanThread scanner;
    /**
     * Set to null on stop so the next start builds a new thread, because a thread that has ended
     * can't be started again.
     */
    private NotifyScannedThread mNotifyScannedThread;
    /**
     * Runs the start and stop work one at a time, in the order startScan and stopScan were called.
     */
    private final ExecutorService mScanControl = Executors.newSingleThreadExecutor();
    /**
     * Created only when optimization mode is on and a scan starts.
     */
    private WifiScanner mWifiFrequencyManager;
    /**
     * Both the reporting period of NotifyScannedThread and the minimum time between GPS updates;
     * setScanInterval keeps it within 1000 to 60000 ms.
     */
    private volatile long scanInterval = 3000;
    /**
     * Default 21600000 ms, which is 6 hours; 0 turns off the refresh in onScanStarted, and start
     * uses one day instead of 0 when it decides whether a master fetch can be skipped.
     */
    private volatile long mAutoMasterUpdateInterval = 21600000;
    /**
     * Mock tasks of the debug mode; stopDebugScan cancels both and sets both to null.
     */
    private TimerTask timerTask;
    private TimerTask timerTaskScanned;
    /**
     * Accepted records since the last upload started; the upload thread resets it, and registerLog
     * compares it with perRequestCount.
     */
    private volatile int logCount;
    /**
     * Latest upload thread; sendLog doesn't start another while this one is in the RUNNABLE state.
     */
    private Thread mLogTask;
    /**
     * Both uploaders are created lazily on the upload thread and reused for later uploads.
     */
    private DbLogUploader mSendLogManager;
    private ServerLogUploader mErrorLogManager;
    /**
     * Stays null when the location service is unavailable, and the GPS methods then do nothing.
     */
    private LocationManager mLocationManager;
    /**
     * Not null while a master fetch runs, so prepare won't start a second one; the fetch's
     * callback sets it back to null.
     */
    private DataUpdateTask mMasterGetTask;
    /**
     * Recreated on each startScan and lazily in onLog; it fetches tag data for single records.
     */
    private PartGetManager mMasterPartGetManager;
    /**
     * Queue for ScannedTask jobs, replaced on each startScan after the old one is shut down.
     */
    private LanraDorExecutor mScannedTaskManager;
    /**
     * Keeps location updates from being requested twice or removed when none are active.
     */
    private boolean mIsRunningGps;
    private boolean mIsPreparing;
    /**
     * Milliseconds counted by the tick since the last upload started; compared with
     * perRequestInterval.
     */
    private volatile long logTime = 0;
    /**
     * Milliseconds counted by the tick since the last preserveLog; at 10000 the in-memory records
     * are flushed.
     */
    private volatile long mLogRegistTime = 0;
    /**
     * Counted on every tick, even when not scanning; when it reaches RealmManager.timeout the
     * Realm and part caches are cleared.
     */
    private volatile long mRealmCacheTime = 0;
    /**
     * Wall-clock time when a master fetch or a scan last started; onScanStarted measures
     * mAutoMasterUpdateInterval from it.
     */
    private volatile long mGetMasterTime = -1;
    private boolean mOptimizationMode;
    /**
     * When set, paper beacons are judged against the paperbeacon_rssi_loose threshold instead of
     * paperbeacon_rssi.
     */
    private boolean mMitigationMode;
    /**
     * Minutes that fetched tag data stays current in isUpToDate.
     */
    private long mExpireMinute = 10;
    /**
     * Passed to each ScannedTask; updateConfig sets it from expire_minute_unregister in minutes,
     * so 10 gives 600000.
     */
    private long mUnregisterExpireMills = 10 * 60 * 1000;

    /**
     * setScanInterval clamps requested intervals to these two bounds.
     */
    private final long SCAN_TIME_LOWER_LIMIT = 1 * 1000;
    private final long SCAN_TIME_UPPER_LIMIT = 60 * 1000;

    /**
     * Wall-clock base time in ms, from the device or the server, paired with the elapsedRealtime
     * stored next to it when it was taken; scan stamps are base plus elapsed time since then, so
     * later changes to the device clock don't move them.
     */
    private volatile long mConnectBaseTime = -1;
    private volatile long mConnectElapsedDeviceTime = -1;
    /**
     * Time of the last check of the scan time stamp; onDeviceFound checks at most once a minute.
     */
    private volatile long mCorrectionTime = -1;
    /**
     * For each error code, when it last happened and when it was last reported; the tick uses both
     * to re-send an error that keeps happening at most every 10 seconds.
     */
    private EnumMap<TGCErrorCode, ErrorTimer> mErrorMap = new EnumMap<>(TGCErrorCode.class);

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second keeps two threads from each building one.
     */
    public static LanraDorManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (LanraDorManager.class) {
                if (instance == null) {
                    instance = new LanraDorManager(ctx);
                }
            }
        }
        return instance;
    }

    private LanraDorManager(final Context ctx) {
        // The application context is kept because the instance lives for the whole process.
        context = ctx.getApplicationContext();
        pref = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);

        Object serv = context.getSystemService(Context.LOCATION_SERVICE);
        if (serv != null) {
            mLocationManager = (LocationManager) serv;
        }
        // Scan time stamps start from the device clock until a server time replaces the base.
        setDeviceTimeStamp();
        // The tick starts here, not in start, so cache clearing runs even before any scan; its log
        // and error work is limited to times when isScanning is true.
        timeStampTimerStart();
    }

    /**
     * BroadCast the amount of the time change.
     * @param value
     */
    private void sendDetectTimeChangeBroadcast(long value) {
        // The extra "value" holds server time minus device time in ms, so a positive value means
        // the device clock is behind.
        Intent intent = new Intent("jp.lanrador.bleservice.intent.action.DETECT_TIME_CHANGE");
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /**
     * 発行されたapiKeyをセットします。
     *
     * @param apiKey
     */
    public void setApiKey(String apiKey) {
        SharedPreferences.Editor editor = pref.edit();
        // An empty or null key removes the stored key rather than saving an empty string.
        if (TextUtils.isEmpty(apiKey)) {
            editor.remove("apiKey");
        } else {
            editor.putString("apiKey", apiKey);
        }
        editor.apply();
    }

    public String getUUID(){
        // Access is allowed only when the access_uuid flag in preferences is true; otherwise null
        // is returned.
        boolean isAllow = pref.getBoolean("access_uuid", false);
        Logger.debug("Is allow access LANRADOR-UUID your application:" + isAllow);
        if(!isAllow){
            Logger.warn("Your application can't access LANRADOR-UUID");
            return null;
        }

        return HttpUtil.getUuid(context);
    }

    public void setMitigationMode(boolean mitigationMode) {
        // Uses the same access_uuid flag as getUUID, and the mode is left unchanged when it is
        // false.
        boolean isAllow = pref.getBoolean("access_uuid", false);
        Logger.debug("Is allow access setMitigationMode your application:" + isAllow);
        if (!isAllow) {
            Logger.warn("Your application can't access setMitigationMode");
            return;
        }

        mMitigationMode = mitigationMode;
    }

    /**
     * LANRADOR-UUIDを再取得します。<br>
     * Permissionがない場合は{@link TGCErrorCode#TGCErrorCodePermissionDenied}がonErrorLanradorUuidメソッドにてコールバックされます。
     *
     * @param listener LANRADOR-UUID再取得通知
     */
    public void requestLanradorUuid(final TGCUuidListener listener) {
        // With no listener there is nobody to tell the result to, so nothing is done.
        if (null == listener) return;

        if (!PermissionChecker.hasPermissions(context, PermissionChecker.PermissionGroup.LANRADOR_UUID)) {
            listener.onErrorLanradorUuid(TGCErrorCode.TGCErrorCodePermissionDenied);
            return;
        }

        // Without a stored API key the UUID can't be fetched, and has_access_uuid is cleared so an
        // offline request won't return the UUID later.
        if (TextUtils.isEmpty(pref.getString("apiKey", ""))) {
            listener.onErrorLanradorUuid(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
            pref.edit().putBoolean("has_access_uuid", false).apply();
            return;
        }

        // The rest of the request is handed to HttpUtil.prepareUuid as a Runnable.
        HttpUtil.prepareUuid(context, new Runnable() {
            @Override
            public void run() {
                // Offline, the answer depends only on whether an earlier fetch granted access.
                if (!LanraDorUtils.isNetworkConnected(context)) {
                    if (pref.getBoolean("has_access_uuid", false)) { // 通信できない場合はuuid取得可否状態をチェック
                        String uuid = HttpUtil.getUuid(context);
                        listener.onReceivedLanradorUuid(uuid);
                    }
                    else {
                        listener.onErrorLanradorUuid(TGCErrorCode.TGCErrorCodeNetwork);
                    }
                } else {
                    FetchTask fetchTask = new FetchTask(context, new ResultCallback() {
                        @Override
                        public void onResult(boolean isSuccess, String errorType, int code) {
                            // An errorType of "1" is handled as an unregistered API key, and the
                            // access flag is cleared.
                            if (errorType != null && errorType.equals("1")) {
                                listener.onErrorLanradorUuid(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
                                pref.edit().putBoolean("has_access_uuid", false).apply();
                            } else {
                                // Once access has been granted the UUID is returned even if this
                                // fetch failed; otherwise only an HTTP 200 success returns it.
                                if (pref.getBoolean("has_access_uuid", false)) {
                                    String uuid = HttpUtil.getUuid(context);
                                    listener.onReceivedLanradorUuid(uuid);

                                } else {
                                    if (isSuccess && code == 200) {
                                        String uuid = HttpUtil.getUuid(context);
                                        listener.onReceivedLanradorUuid(uuid);

                                    } else {
                                        listener.onErrorLanradorUuid(TGCErrorCode.TGCErrorCodeNetwork);
                                    }
                                }
                            }
                        }
                    });
                    fetchTask.start();
                }
            }
        });

    }

    public TGCState getState() {
        return state;
    }

    /**
     * Debug用モックTagcastの追加処理
     */
    private synchronized void addLanradorWithMock(final LanraDor taggedLanrador) {
        // Mock entries are keyed by spot id joined with entity number, while real scans are keyed
        // by tag identifier.
        String tAreaName = taggedLanrador.getSpotId() + taggedLanrador.getEntityNumber();
        List<LanraDor> tagCasts = this.scannedTagcasts.get(tAreaName);
        if (null == tagCasts) tagCasts = new ArrayList<>();
        tagCasts.add(taggedLanrador);
        this.scannedTagcasts.put(tAreaName, tagCasts);

        // Each mock is reported one by one as it is added, as with a real discovery.
        if (null != observer) observer.didDiscoverdLanrador(taggedLanrador);

    }

    /**
     * Debug Mode 開始メソッド
     * リソースのtagcast配列からTagCast情報を読み込んでTagcastのスキャンを行う
     */
    private void debugScan() {
        // getIdentifier returns 0 when no array resource of that name exists in the host package.
        int debugData = context.getResources().getIdentifier("lanrador", "array", context.getPackageName());
        // getIdentifier returns 0 when no "lanrador" array resource exists.
        if (debugData == 0) {
            notifyChangeState(TGCState.TGCLanradorManagerStateSuspend);
            notifyDidfailWithError(TGCErrorCode.TGCErrorCodeDebugDataInvalid);
        } else {
            List<LanraDor> tagData = LanraDorUtils.loadTagCastsFromResource(context, debugData);
            //Task作成
            stopDebugScan();
            debugScanStart(tagData);
            // Setting Starting makes isScanning true, so the tick runs its log and error work in
            // debug mode too.
            notifyChangeState(TGCState.TGCLanradorManagerStateStarting);
        }
    }

    /**
     * Debug Mode Tagcastスキャン開始メソッド
     * @param lanradorData
     */
    private void debugScanStart(List<LanraDor> lanradorData) {
        //モックDataの取得。TagCastオブジェクトのListを渡してTimerTaskを作成しスキャン開始
        Timer debug = new Timer();
        // Every 2000 ms all mocks are added again, so each report holds as many copies of a mock
        // as were added since the previous report.
        timerTask = new DebugMockTask(context, lanradorData);
        long delay = 2000;
        //セット＆スケジューリング
        debug.scheduleAtFixedRate(timerTask, 0, delay);

        Timer debugCall = new Timer();
        timerTaskScanned = new NotifyMockTask();
        // The report period is read once here, so a later setScanInterval does not change it for
        // the mock reporter.
        debugCall.scheduleAtFixedRate(timerTaskScanned, 0, scanInterval);

    }

    /**
     * Debug Mode用スキャン終了メソッド
     * Mock用変数があればスキャンを停止させてnullをセット
     */
    private void stopDebugScan() {
        // Cancelling a task that is already cancelled does nothing, so this can be called when
        // nothing is running.
        if(timerTask != null){
            timerTask.cancel();
        }
        if(timerTaskScanned != null){
            timerTaskScanned.cancel();
        }
        timerTask= null;
        timerTaskScanned = null;
    }


    /**
     * Debug Mode用タグキャストデータクラス
     */
    public class DebugMockTask extends TimerTask {
        private List<LanraDor> mockTagcasts;
        public DebugMockTask(Context context, List<LanraDor> mockData) {
            this.mockTagcasts = mockData;
            Logger.debug("Mocks for debug:" + mockData);
        }
        @Override
        public void run() {
            // Runs on the Timer's own thread; addLanradorWithMock is synchronized, so these adds
            // never run at the same time as a report.
            for(LanraDor lanrador : mockTagcasts) {
                LanraDorManager.this.addLanradorWithMock(lanrador);
            }
        }
    }

    public class NotifyMockTask extends TimerTask {
        @Override
        public void run() {
            Logger.debug("notify lanrador create by mock");
            // Uses the same report path as the real notifier thread.
            notifyScannedTagcasts();
        }
    }



    // 1秒間隔でタイムスタンプ更新
    private void timeStampTimerStart() {
        try {
            // The tick runs on its own looper thread so it never blocks the caller or the main
            // thread.
            HandlerThread handlerThread = new HandlerThread("logThread");
            handlerThread.start();
            final Handler deviceTimeThread = new Handler(handlerThread.getLooper());

            deviceTimeThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rescheduled first, so the next tick is set whichever branch below is taken.
                    deviceTimeThread.postDelayed(this, 1000);
                    mRealmCacheTime += 1000;
                    if (mRealmCacheTime >= RealmManager.timeout) {
                        mRealmCacheTime = 0;
                        if (mScannedTaskManager != null) {
                            mScannedTaskManager.clearRealmAsync();
                        }
                        if (mMasterPartGetManager != null) {
                            mMasterPartGetManager.clearCache();
                        }
                    }

                    // Logging, uploads and error re-sending happen only while scanning.
                    if (isScanning()) {
                        long current = System.currentTimeMillis();
                        logTime += 1000;
                        mLogRegistTime += 1000;

                        // The database file size is logged outside the production environment
                        // only.
                        if (ApiEndpoints.environment != Environment.PRODUCTION) {
                            File realmDbFile = new File(context.getFilesDir() + "/lanrador.realm");
                            if (realmDbFile != null && realmDbFile.exists()) {
                                long realmDbSize = realmDbFile.length();
                                LanraDorUtils.verboseLog("lanrador.realm size:" + (realmDbSize / 1024) + "KB");
                            }
                        }

                        // 10秒に1度ログ保存イベント作成
                        if (mLogRegistTime >= 10000) {
                            // preserveLog sets mLogRegistTime back to 0, so this fires again 10
                            // seconds later.
                            preserveLog();
                        }

                        // With log_interval "300" this fires after 300 ticks while scanning;
                        // logTime is reset on the upload thread, so if an upload is still running
                        // it tries again on the next tick.
                        if (perRequestInterval != 0 && logTime >= perRequestInterval) {
                            // 一定間隔でLog送信イベント作成
                            Logger.debug("Send Access Log executed by timer: " + perRequestInterval);
                            sendLog(perRequestCount);
                        }

                        // Example: an error is first set at 0 s and reported at once, then happens
                        // again at 5 s; at 11 s the last report is more than 10 s old and the last
                        // error is under 10 s old, so it is reported again; at 21 s the last error
                        // is over 10 s old and the entry is removed.
                        for (TGCErrorCode errorCode : mErrorMap.keySet()) {
                            ErrorTimer timer = mErrorMap.get(errorCode);
                            if (timer == null) continue;

                            if (timer.lastNotifyTime + 10000 > current) {
                                // 通知から10秒以内は通知しない
                                continue;
                            }
                            if (timer.lastErrorTime + 10000 < current) {
                                // 最終エラーから10秒以上たっていたら通知情報を削除
                                removeNotifyErrorTimer(errorCode);
                                continue;
                            }

                            notifyDidfailWithError(errorCode);

                            timer.lastNotifyTime = current;
                            mErrorMap.put(errorCode, timer);
                        }
                    }

                }
            }, 1000);
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    // 検知したTagCastに対してAccessLogとして重複無くローカルDBにInsertする
    private void registerLog(LogRecord logRecord,TagData tagData) {
        boolean sendLog = false;
        // Null when no tag data is known, so cases 3 to 5 never accept a record without tag data.
        TGCType tgcType = tagData == null ? null : LanraDorUtils.typeFromCode(tagData.getType());
        Logger.debug("LanraDorManager registerLog sendOnlyTgc:" + sendOnlyTgc + "|tgcType:" + tgcType);
        // The filter comes from send_only_tgc; case 1 and any unknown value both accept only
        // records whose class name is "TGC", and 999 accepts nothing.
        switch (sendOnlyTgc){
            case 0: // all
                sendLog = true;
                break;
            case 1: // only tgc
                if (logRecord.getClName().equals("TGC")) {
                    sendLog = true;
                }
                break;
            case 2:
                if (tagData != null) {
                    sendLog = true;
                }
                break;
            case 3: // led only
                sendLog = (tgcType == TGCType.TGCTypeLEDBeacon);
                break;
            case 4: // card only
                sendLog = (tgcType == TGCType.TGCTypePaperBeacon);
                break;
            case 5: // environment only
                sendLog = (tgcType == TGCType.TGCTypeSensorBeacon);
                break;
            case 999:
                break;
            default:
                if (logRecord.getClName().equals("TGC")) {
                    sendLog = true;
                }
        }

        Logger.debug("LanraDorManager registerLog sendLog:" + sendLog);
        if (!sendLog) return;

        // Only accepted records count toward the upload trigger.
        logCount++;
        if (logRecord != null) {
            Logger.debug("registerLog|" + logRecord.getLanradorId());
        }

        // Locks the same object as preserveLog, so a record is never added while the list is being
        // submitted and cleared.
        synchronized (mLogList) {
            mLogList.add(logRecord);
        }

        // Example: with perRequestCount 1000, the thousandth accepted record since the last upload
        // started begins an upload.
        if (logCount >= perRequestCount) {
            // 送信リクエスト件数超えたのでLog送信
            Logger.debug("LanraDorManager registerLog Send Access Log executed by count: " + logCount);
            sendLog(perRequestCount);
        }

    }

    private void preserveLog() {
        // Resets the 10 s timer. The list is copied by the submitter and cleared under the lock
        // that registerLog adds under, so no record is cleared without being submitted.
        mLogRegistTime = 0;
        synchronized (mLogList) {
            Logger.info("preserveLog　Log size:" + mLogList.size());
            SpotDataSubmitter.getInstance(context).submit(mLogList);
            mLogList.clear();
        }
    }

    private void sendLog(final int count) {
        // Keeps a second upload from running alongside one that is still busy.
        if (mLogTask != null && mLogTask.getState() == Thread.State.RUNNABLE) {
            // 実行中スレッドでログ送信しないようにする
            return;
        }
        mLogTask = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mSendLogManager == null) {
                    mSendLogManager = new DbLogUploader(context, mLogSendHandler);
                }

                // Counters reset when the upload starts, so records accepted during the upload
                // count toward the next one.
                logTime = 0;
                logCount = 0;

                // Pending in-memory records are flushed to the submitter first, and their inserts
                // awaited, so this upload includes them.
                preserveLog();
                SpotDataSubmitter.getInstance(context).awaitSubmitted();

                // The same count is used as the batch size for both the access log and the error
                // log upload.
                mSendLogManager.upload(count);

                if (mErrorLogManager == null) {
                    mErrorLogManager = new ServerLogUploader(context, null);
                }

                mErrorLogManager.upload(count);
            }
        });
        mLogTask.start();
    }

    /**
     * Log送信結果ハンドラ
     */
    LogSendListener mLogSendHandler = new LogSendListener() {
        // Called by DbLogUploader with the server time as yyyyMMddHHmmss; that time becomes the
        // new base for scan time stamps.
        @Override
        public void onSendFinished(String curDt) {
            if (TextUtils.isEmpty(curDt)) return;

            mConnectBaseTime = DateFormatter.parseToMillis(curDt, "yyyyMMddHHmmss");
            // Elapsed time is taken at the same moment as the base, so stamps move forward from
            // this server time.
            mConnectElapsedDeviceTime = SystemClock.elapsedRealtime();

            // Device time is formatted and parsed back so that it drops milliseconds, as the
            // server time does, and the two compare at second precision.
            String dateStr = DateFormatter.format("yyyyMMddHHmmss");
            long nowDeviceTime = DateFormatter.parseToMillis(dateStr, "yyyyMMddHHmmss");

            // Example: with the default of 60000, a server time 90 s ahead of the device gives a
            // difference of 90000 and a broadcast of +90000; a 30 s gap sends nothing.
            long timeChangeCriteria = Long.parseLong(pref.getString("time_change_criteria", "60000"));
            if(Math.abs(mConnectBaseTime - nowDeviceTime) >= timeChangeCriteria){
                sendDetectTimeChangeBroadcast(mConnectBaseTime - nowDeviceTime);
            }
            Logger.debug("LogSendHandler sendFinish mConnectBaseTime: " + mConnectBaseTime );
        }
    };

    /**
     * 一定時間間隔でスキャン結果を通知する
     */
    private class NotifyScannedThread extends Thread {
        /**
         * Thread.start may only be called once, so startOnce does nothing after the first call.
         */
        private boolean pendingStart = true;
        /**
         * Read again on each loop, so a new value from setScanInterval takes effect after the
         * current sleep.
         */
        private long intervalMillis = 3000;

        public void setInterval(long millis) {
            intervalMillis = millis;
        }

        public void startOnce() {
            if (!pendingStart) return;
            pendingStart = false;
            this.start();
        }

        public void requestStop() {
            // The interrupt wakes the sleep with InterruptedException and ends run; if it arrives
            // during a report, the next sleep throws at once.
            this.interrupt();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // The sleep comes first, so the first report arrives one interval after start.
                    Thread.sleep(intervalMillis);
                    notifyScannedTagcasts();
                }
            } catch (InterruptedException e) {
                Logger.debug("", e);
            } catch (Exception e) {
                Logger.debug("", e);
            }
        }
    }

    /**
     * Callbacks from ScannedTask and PartGetManager; they run on those components' threads, not
     * the caller's.
     */
    private TagScanListener mScannedObserver = new TagScanListener() {
        @Override
        public boolean shouldScan() {
            return isScanning();
        }

        @Override
        public boolean isUpToDate(TagData tagData, long timestamp) {
            // No tag data counts as out of date, so it is fetched.
            if (tagData == null) return false;

            // Offline, cached data is treated as current, because a fetch couldn't run anyway.
            if(!LanraDorUtils.isNetworkConnected(context))return true;

            // Tag data read more than mExpireMinute minutes before the scan is out of date.
            if (DateFormatter.parseToMillis(String.valueOf(tagData.getTimestamp()), "yyyyMMddHHmmss") + mExpireMinute * 60000 < timestamp) return false;
            return true;
        }

        @Override
        public void onRecord(LogRecord logRecord, TagData tagData) {
            registerLog(logRecord,tagData);
        }

        @Override
        public void onLog(LogRecord record) {
            // Offline, no fetch is tried; the error timer reports the failure and throttles
            // repeats.
            if (!LanraDorUtils.isNetworkConnected(context)) {
                // ネットワークが途切れている時はmaster参照せず
                setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeMasterDataFailedUpdate);
                return;
            }

            if (mMasterPartGetManager == null) {
                mMasterPartGetManager = new PartGetManager(context, mScannedObserver);
            }

            mMasterPartGetManager.fetchPart(record, new SyncCallback() {
                @Override
                public void onUpdateResult(boolean isSuccess, String errorReason, int code, TagData tagData, LogRecord logRecord) {
                    // After a successful fetch the settings are reloaded and the base time comes
                    // from the cached cur_dt value.
                    if (isSuccess) {
                        updateConfig();
                        setServerTimeStamp();
                    } else {
                        // HTTP 400 failures are dropped without any error report.
                        if(code == 400){
                            return;
                        }

                        if(!isScanning()){
                            // 停止後のAPI通信失敗通知は行わない
                            return;
                        }

                        // An empty reason reports a failed master update, "1" an unregistered key
                        // (and clears the access flag), and any other reason a database error.
                        if(TextUtils.isEmpty(errorReason)){
                            setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeMasterDataFailedUpdate);
                        }else if(errorReason.equals("1")){
                            setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
                            pref.edit().putBoolean("has_access_uuid", false).apply();
                        }else{
                            setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeDatabase);
                        }
                    }
                }
            });
        }

        @Override
        public void onExistingTag(TagData tagData, String lanradorId, int recordRssi) {
            // Results from jobs that finish after stopScan are dropped.
            if (!isScanning()) return;

            int tRssi =0;
            LanraDor taggedLanrador = LanraDor.createLanraDor(tagData, recordRssi, LanraDorUtils.levelFromRssi(recordRssi, context));
            taggedLanrador.setLanradorId(lanradorId);
            // Paper beacons use the preference threshold, the loose one in mitigation mode, both
            // "-59" by default; if parsing fails it falls back to the tag's own RSSI, and if that
            // fails too it stays 0.
            switch (taggedLanrador.getTgcType()) {
                case TGCTypePaperBeacon:
                    try {
                        Logger.debug("mitigation mMitigationMode:" + mMitigationMode);
                        if(mMitigationMode){
                            tRssi = Integer.parseInt(pref.getString("paperbeacon_rssi_loose", "-59"));
                        }else{
                            tRssi = Integer.parseInt(pref.getString("paperbeacon_rssi", "-59"));
                        }

                        Logger.debug("mitigation criteriaRssi:" + tRssi);
                    }catch(Exception ex){
                        Logger.debug("",ex);
                        try {
                            tRssi = Integer.parseInt(tagData.getRssi());
                        } catch (NumberFormatException e) {
                            Logger.debug("",ex);
                        }
                    }
                    break;
                default:
                    // Other tag types use their own RSSI setting, or defaultRssi when that is
                    // empty.
                    if (!TextUtils.isEmpty(tagData.getRssi())) {
                        try {
                            tRssi = Integer.parseInt(tagData.getRssi());
                        } catch (NumberFormatException ex) {
                            Logger.debug("",ex);
                        }
                    }else{
                        tRssi = defaultRssi;
                    }

                    break;
            }
            // Example: a tag with an unparsable RSSI leaves 0, which becomes defaultRssi, -99 with
            // the default settings.
            if (tRssi == 0) tRssi = defaultRssi;

            //TagCastのRssiがTagcast内で保持しているDefaultRssiより大きい場合のみ通知

            TagLogEntry.ValidationResult result = TagLogEntry.validate(taggedLanrador);
            Logger.debug("LanraDorManager notifyLanraDor validated |" + tagData.getIdentifier() + "|" + result.isValid());
            // Tags that fail validation go to ErrorLogCache as a log entry and are neither
            // buffered nor reported.
            if (!result.isValid()) {
                TagLogEntry logEntry = TagLogEntry.createFromLanraDor(DateFormatter.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss"), tagData,taggedLanrador, TagLogEntry.EventSource.NOTIFY_LANRADOR, result);
                ErrorLogCache.getInstance().addLog(logEntry);
                return;
            }

            // Example: with a threshold of -59, a reading of -65 is dropped and -50 is reported.
            if(tRssi <= recordRssi) {

                // Paper beacons are only reported one by one and never appear in the periodic
                // lists.
                if (taggedLanrador.getTgcType() != TGCType.TGCTypePaperBeacon) {
                    // Under the lock notifyScannedTagcasts reports and clears the map under.
                    synchronized (LanraDorManager.this) {
                        String tAreaName = tagData.getIdentifier();
                        List<LanraDor> tagCasts = scannedTagcasts.get(tAreaName);
                        if (tagCasts == null) tagCasts = new ArrayList<>();
                        tagCasts.add(taggedLanrador);
                        scannedTagcasts.put(tAreaName, tagCasts);
                    }
                }
                if (null != observer) observer.didDiscoverdLanrador(taggedLanrador);
            }
        }
    };

    /**
     * デバイス時刻を基準時刻としてセットする
     */
    private void setDeviceTimeStamp() {
        // Formatting and parsing back drops milliseconds, matching the server-time path.
        mConnectBaseTime = DateFormatter.parseToMillis(DateFormatter.format("yyyyMMddHHmmss"), "yyyyMMddHHmmss");
        mConnectElapsedDeviceTime = SystemClock.elapsedRealtime();
    }

    /**
     * キャッシュされたサーバー時刻を基準時刻としてセットする
     */
    private void setServerTimeStamp() {
        try {

            // When cur_dt isn't stored, the current device time is used; start removes cur_dt
            // before a fresh master fetch.
            String curDt = pref.getString("cur_dt", DateFormatter.format("yyyyMMddHHmmss"));
            mConnectBaseTime = DateFormatter.parseToMillis(curDt, "yyyyMMddHHmmss");

            mConnectElapsedDeviceTime = SystemClock.elapsedRealtime();
        } catch (Exception ex) {
            Logger.debug("", ex);
        }
    }

    private void updateConfig() {
        // Server settings are stored as strings and parsed here.
        defaultRssi = Integer.parseInt(pref.getString("default_rssi", "-99"));
        try {
            // Seconds are converted to ms, so "300" becomes 300000.
            perRequestInterval = Integer.parseInt(pref.getString("log_interval", "300")) * 1000;
            perRequestCount = Integer.parseInt(pref.getString("log_count", "1000"));
            wholeLogSendRequestCount = Integer.parseInt(pref.getString("log_count_bulk", "10000"));

        } catch (Exception ex) {
            Logger.debug("", ex);
        }
        String onlyTgcStr = pref.getString("send_only_tgc", "1");
        try {
            // An empty value becomes filter 1, and a value that isn't a number leaves the previous
            // filter in place.
            sendOnlyTgc = TextUtils.isEmpty(onlyTgcStr) ? 1 : Integer.parseInt(onlyTgcStr);
        } catch (Exception ex) {
            Logger.debug("", ex);
        }
        // Both expiry settings are in minutes; only the unregister one is converted to ms here.
        mExpireMinute = pref.getLong("expire_minute", 10);
        mUnregisterExpireMills = pref.getLong("expire_minute_unregister", 10) * 60 * 1000;
    }

    /**
     * スキャンの開始設定を行い、スキャンの開始を行う。
     *
     * @param apiKey パートナーからの提供されるapiKey
     * @param debug 本番環境かデバッグ環境かの判定true検証環境false本番環境
     * @param autoMasterUpdate 立ち上げからスキャン開始時にマスター自動更新するかの設定
     * @param listener  結果通知リスナ。
     */
    public void start(String apiKey,final boolean debug, final boolean autoMasterUpdate, TGCScanListener listener) {

        // A listener is required, because every result and error is reported through it.
        if (null == listener) {
            return;
        }

        this.observer = listener;

        // A plain start while a fetch is preparing is ignored; an autoMasterUpdate start
        // continues.
        if (state == TGCState.TGCLanradorManagerStatePreparing && (!autoMasterUpdate)) {
            //Prepare中かつautoMasterUpdateフラグがfalseなら処理なし
            return;
        }

        // While scanning, an autoMasterUpdate or debug start returns early; a plain start goes on
        // to refresh master data.
        if (isScanning() && (autoMasterUpdate || debug)) {
            if (state == TGCState.TGCLanradorManagerStateStarting) {
                //スキャン中なのに処理が来た場合、可能であれば処理を抜ける
                return;
            }
        }

        if (!PermissionChecker.hasPermissions(context, PermissionChecker.PermissionGroup.START)) {
            notifyDidfailWithError(TGCErrorCode.TGCErrorCodePermissionDenied);
            return;
        }

        // Optimization mode needs extra permissions, checked again here because
        // setOptimizationMode only reports them.
        if (mOptimizationMode) {
            if (!PermissionChecker.hasPermissions(context, PermissionChecker.PermissionGroup.OPTIMIZATION_MODE)) {
                notifyDidfailWithError(TGCErrorCode.TGCErrorCodePermissionDenied);
                return;
            }
        }

        // Debug mode needs no API key: it goes straight to Prepared and plays the mock tags.
        if (debug) {
            //********デバッグモード *************
            notifyChangeState(TGCState.TGCLanradorManagerStatePrepared);
            debugScan();
            return;
        }

        if (TextUtils.isEmpty(apiKey)) {
            notifyDidfailWithError(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
            return;
        }

        boolean isUpdate = true;
        // After a completed prepare an autoMasterUpdate start skips fetching again.
        if (state == TGCState.TGCLanradorManagerStatePrepared && autoMasterUpdate) {
            isUpdate = false;
        }
        if (isUpdate) {
            // マスタ準備せずにスキャン開始可能か
            String lastSdkVer = pref.getString("last_sdk_ver", null);
            // On the first run or after a change of the SDK version string, lastupdate is removed
            // so that master data is fetched again.
            if (lastSdkVer == null || !lastSdkVer.equals("3.2.4")) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("lastupdate");
                editor.putString("last_sdk_ver", "3.2.4");
                editor.apply();
            } else if (autoMasterUpdate) {
                String lastMasterTime = pref.getString("lastupdate", null);
                long masterReadTime = pref.getLong("master_read_time", 0);
                // Example: with the 6-hour default, master data read 2 hours ago is fresh and the
                // fetch is skipped; Math.abs also treats a read time up to 6 hours in the future
                // as recent.
                long masterUpdateInteval = mAutoMasterUpdateInterval > 0 ? mAutoMasterUpdateInterval : 86400000L;

                if (!TextUtils.isEmpty(lastMasterTime) && Math.abs(System.currentTimeMillis() - masterReadTime) < masterUpdateInteval) {
                    // マスタが存在し、一定時間以内なら、マスタ更新処理スキップ
                    isUpdate = false;
                }
            }

            // Runs whenever the first check passed, even if the skip above later cleared isUpdate,
            // so the key is always saved and cur_dt removed.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("apiKey", apiKey);
            editor.remove("cur_dt");
            editor.apply();
        }
        final boolean finalIsUpdate = isUpdate;
        HttpUtil.prepareUuid(context, new Runnable() {
            @Override
            public void run() {

                // With autoMasterUpdate the scan starts before any fetch, using the cached
                // settings; without it this call starts no scan.
                if (autoMasterUpdate) {
                    updateConfig();
                    startScan();
                }
                if (finalIsUpdate) {
                    // Passing true for a running scan or an auto start keeps prepare from showing
                    // the Preparing state.
                    prepare(false, isScanning() || autoMasterUpdate);
                } else {
                    // When no fetch is needed, pending logs are uploaded at once.
                    sendLog(perRequestCount);
                }
            }
        });
    }

    /**
     * サーバー・マスターの準備を行う。
     * @param enableError
     * @param autoMasterUpdate
     */
    private void prepare(final boolean enableError, final boolean autoMasterUpdate) {
        // Only one fetch runs at a time; later calls return until the callback clears both fields.
        if (mIsPreparing || mMasterGetTask != null) return;

        // Marks the fetch time, which delays the next periodic refresh by a full interval.
        mGetMasterTime = System.currentTimeMillis();

        mMasterGetTask = new DataUpdateTask(new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String errorReason, int errorCode) {

                mIsPreparing = false;
                mMasterGetTask = null;

                // True when an earlier fetch left master data, so scanning can continue from it.
                boolean enableLocal = !TextUtils.isEmpty(pref.getString("lastupdate", null));

                // スキャン中は初期化しない
                boolean initing = autoMasterUpdate || isScanning();

                // An unregistered key stops the scan and clears the access flag.
                if (errorReason != null && errorReason.equals("1")) {
                    notifyDidfailWithError(TGCErrorCode.TGCErrorCodeAPIKeyNotRegistered);
                    pref.edit().putBoolean("has_access_uuid", false).apply();
                    stopScan();
                } else if (isSuccess) {

                    if(!initing && state != TGCState.TGCLanradorManagerStateStopped){
                        // 停止後のAPI更新情報通知は行わない
                        notifyChangeState(TGCState.TGCLanradorManagerStatePrepared);
                    }

                    setServerTimeStamp();

                    // SDKバージョンチェック
                    String latestSdkVer = pref.getString("latest_sdk_version", null);
                    if (!TextUtils.isEmpty(latestSdkVer) && !latestSdkVer.equals("3.2.4")) {
                        Log.i("LANRADOR-SDK", "Version " + latestSdkVer + " of LANRADOR-SDK is now available");
                    }

                    updateConfig();

                    // After an auto start or during a scan, uploads are left to the tick and the
                    // record count.
                    if (!initing) {
                        sendLog(perRequestCount);
                    }
                } else {

                    if(!initing && state != TGCState.TGCLanradorManagerStateStopped){
                        // 停止後のAPI更新情報通知は行わない
                        if (enableLocal) {
                            notifyChangeState(TGCState.TGCLanradorManagerStatePrepared);
                        } else {
                            notifyChangeState(TGCState.TGCLanradorManagerStateSuspend);
                        }
                    }
                    // A periodic refresh (enableError true) or existing local data gives a
                    // failed-update error; otherwise an HTTP 200 failure is a database error and
                    // any other code a network error.
                    if (!enableError && !enableLocal) {
                        if (errorCode == 200) {
                            notifyDidfailWithError(TGCErrorCode.TGCErrorCodeDatabase);
                        } else {
                            notifyDidfailWithError(TGCErrorCode.TGCErrorCodeNetwork);
                        }
                    } else {
                        notifyDidfailWithError(TGCErrorCode.TGCErrorCodeMasterDataFailedUpdate);
                    }
                }
            }
        });
        mMasterGetTask.execute(context);
        // Set after execute; the callback sets it back to false when the fetch finishes.
        mIsPreparing = true;

        if (!autoMasterUpdate) {
            notifyChangeState(TGCState.TGCLanradorManagerStatePreparing);
        }
    }

    /**
     *  スキャンを開始する。
     */
    public void startScan() {
        // Devices without BLE return here without any state change or error.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.info("BLE Unsupported");
            return;
        }

        if (isScanning()) return;

        // Old helpers are emptied and shut down, and new ones are made, so no cached data or
        // queued jobs carry over between scans.
        if (mMasterPartGetManager != null) {
            mMasterPartGetManager.clearCache();
            mMasterPartGetManager.shutdown();
        }
        if (mScannedTaskManager != null) {
            mScannedTaskManager.clearRealmAsync();
            mScannedTaskManager.shutdown();
        }
        mMasterPartGetManager = new PartGetManager(context, mScannedObserver);

        mScannedTaskManager = new LanraDorExecutor(context);

        // Queued behind any earlier stop, so the start and stop work runs in call order; Starting
        // is set only when this work runs.
        mScanControl.execute(new Runnable() {
            @Override
            public void run() {

                synchronized (LanraDorManager.this) {
                    // Resets the periodic refresh timer, so the first refresh comes a full
                    // interval after the scan starts.
                    mGetMasterTime = System.currentTimeMillis();

                    // GPS 起動
                    startGps();

                    notifyChangeState(TGCState.TGCLanradorManagerStateStarting);

                    // A terminated scanner is replaced because a finished thread can't be started
                    // again.
                    if (scanner == null || scanner.getState() == Thread.State.TERMINATED) {
                        scanner = new BleScanThread(context, new BleEventListener() {
                            @Override
                            public void onScanStarted() {
                                // Example: with the 6-hour default, the first scan start that
                                // comes 6 or more hours after the last fetch begins a refresh in
                                // the background.
                                if (mAutoMasterUpdateInterval != 0 && Math.abs(mGetMasterTime - System.currentTimeMillis()) >= mAutoMasterUpdateInterval) {
                                    // 一定時間を過ぎたら定期マスター更新開始
                                    prepare(true, true);
                                }
                            }

                            @Override
                            public void onScanStopped() {
                            }

                            @Override
                            public void onScanError(TGCErrorCode code) {
                                // Scan errors go through the error timer, so repeats are reported
                                // at most every 10 seconds.
                                setNotifyErrorTimer(code);
                            }

                            @Override
                            public void onStopError(TGCErrorCode code) {
                                removeNotifyErrorTimer(code);
                            }

                            @Override
                            public void onStateChanged(TGCState newState) {
                                notifyChangeState(newState);
                            }

                            @Override
                            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                // ScannedTaskをExecutorにEnqueueするだけ

                                // デバイス端末の時刻の整理
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Example: a base of 1000000 ms taken at elapsed 5000 gives
                                // 1003000 for a device found at elapsed 8000.
                                long timeStamp = mConnectBaseTime + (elapsedRealtime - mConnectElapsedDeviceTime);
                                LanraDorUtils.verboseLog("timeStamp:" + DateFormatter.formatMillis(timeStamp, "yyyyMMddHHmmss") + " mConnectBaseTime:" + DateFormatter.formatMillis(mConnectBaseTime, "yyyyMMddHHmmss") +  " elapsedRealtime:" + elapsedRealtime + " mConnectElapsedDeviceTime:" + mConnectElapsedDeviceTime);

                                // This check runs at most once a minute, to keep the per-device
                                // cost low.
                                if (Math.abs(System.currentTimeMillis() - mCorrectionTime) >= (60 * 1000)) {
                                    mCorrectionTime = System.currentTimeMillis();
                                    // 1分以上時間が経過していたら補正タイミングの可能性あり
                                    if (timeStamp <= 31503600) {
                                        setDeviceTimeStamp();
                                        timeStamp = mConnectBaseTime;
                                        LanraDorUtils.verboseLog("Correction timeStamp:" + DateFormatter.formatMillis(timeStamp, "yyyyMMddHHmmss"));
                                    }
                                }

                                // Only a job is queued here; parsing and lookup run on the
                                // executor's threads, off the scan callback.
                                mScannedTaskManager.fetchAsync(new ScannedTask(context, device, rssi, scanRecord, timeStamp, mScannedObserver, mUnregisterExpireMills));
                            }
                        });
                    }
                    scanner.startScanning();

                    // startOnce keeps a notifier that is already running from being started again.
                    if (mNotifyScannedThread == null || mNotifyScannedThread.getState() == Thread.State.TERMINATED) {
                        mNotifyScannedThread = new NotifyScannedThread();
                        mNotifyScannedThread.setInterval(scanInterval);
                    }
                    mNotifyScannedThread.startOnce();

                    initiateOptimizationMode();
                }
            }
        });
    }

    /**
     * mOptimizationMode = trueの場合に呼び出される。<br>
     * Wi－Fiの周波数をチェックして、コンフリクトしている場合はスキャン周期を変更し、マスタ取得を中止する。
     */
    private void initiateOptimizationMode() {
        // Does nothing unless optimization mode is on.
        if (!mOptimizationMode) return;

        if (mWifiFrequencyManager == null) {
            mWifiFrequencyManager = new WifiScanner(context);

            WifiScanner.ScanListener listener = new WifiScanner.ScanListener() {
                @Override
                public void onFrequencyFound(int frequency) {
                    Logger.info("Wi-Fi frequency: " + frequency);

                    if (scanner != null) {
                        // This range covers the 2.4 GHz Wi-Fi channels, the same band as BLE; on
                        // it the scan durations are set to 3000 and any running master fetch is
                        // cancelled.
                        if (frequency >= 2401 && frequency <= 2495) {
                            scanner.setScanDurations(3000, 3000);
                            stopMasterGetTask();
                        } else {
                            scanner.setScanDurations(0, 0);
                        }
                    }
                }
            };
            mWifiFrequencyManager.setListener(listener);
        }

        mWifiFrequencyManager.startScan();
    }

    private void stopMasterGetTask() {
        // Read once into a local, so the task cancelled is the one running now even if the field
        // changes later.
        final DataUpdateTask task = mMasterGetTask;
        if (task != null) {
            // バックグランドスレッドにする
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // cancelUpdates runs off the caller's thread, on the task read above.
                    task.cancelUpdates();
                }
            }).start();
        }
    }

    /**
     *  スキャンを停止する。
     */
    public void stopScan() {
        // The helpers are emptied and shut down even when the state is already Stopped.
        if (mMasterPartGetManager != null) {
            mMasterPartGetManager.clearCache();
            mMasterPartGetManager.shutdown();
        }
        if (mScannedTaskManager != null) {
            mScannedTaskManager.clearRealmAsync();
            mScannedTaskManager.shutdown();
        }

        if (state == TGCState.TGCLanradorManagerStateStopped) {
            return;
        }

        // Setting Stopped at once makes isScanning false, so callbacks still in flight stop
        // reporting before the threads are torn down.
        notifyChangeState(TGCState.TGCLanradorManagerStateStopped);

        // In-memory records are handed to the submitter now, so they aren't held until the next
        // start.
        preserveLog();

        mScanControl.execute(new Runnable() {
            @Override
            public void run() {

                synchronized (LanraDorManager.this) {
                    // A start queued before this stop has set Starting since.
                    if (isScanning()) notifyChangeState(TGCState.TGCLanradorManagerStateStopped);

                    stopGps();

                    stopDebugScan();

                    try {
                        // The next start makes new threads: a stopped one can't run again.
                        if (scanner != null) {
                            scanner.stopScanning();
                            // join waits for the scan thread to end while holding the manager's
                            // lock, so reports and buffer updates wait until it has stopped.
                            scanner.join();
                        }

                        if (mNotifyScannedThread != null) {
                            mNotifyScannedThread.requestStop();
                            mNotifyScannedThread = null;
                        }

                        if (mWifiFrequencyManager != null) {
                            mWifiFrequencyManager.stopScan();
                        }
                    } catch (InterruptedException e) {
                        Logger.debug("", e);
                    }
                }
            }
        });
    }

    public boolean isScanning() {
        return state == TGCState.TGCLanradorManagerStateStarting;
    }

    /**
     * スキャン時間の設定
     *
     * @param interval スキャンインターバル 1000ms-60000msの範囲内で設定。
     */
    public void setScanInterval(long interval) {
        boolean error = false;
        // Example: 500 becomes 1000 and 90000 becomes 60000, each with an invalid interval error;
        // the clamped value is still used.
        if(interval < SCAN_TIME_LOWER_LIMIT) {
            interval = SCAN_TIME_LOWER_LIMIT;
            error = true;
        } else if (interval > SCAN_TIME_UPPER_LIMIT) {
            interval = SCAN_TIME_UPPER_LIMIT;
            error = true;
        }
        if (error) {
            //リミットの範囲外である旨のエラーを出力
            notifyDidfailWithError(TGCErrorCode.TGCErrorCodeInvalidScanInterval);
        }
        // Under the lock that startScan uses, so a notifier made at the same time gets the new
        // value.
        synchronized (this) {
            scanInterval = interval;
            if (mNotifyScannedThread != null) {
                mNotifyScannedThread.setInterval(interval);
            }
        }
    }

    /**
     * マスターの定期更新を設定を行う 0-24時間 デフォルト6h
     * @param interval (hour)
     */
    public void setAutoMasterUpdateInterval(int interval) {
        // Hours are clamped to 0 to 24; for example 30 becomes 24, which is 86400000 ms, and 0
        // turns the periodic refresh off.
        interval =  (interval < 0) ? 0 : ((interval > 24) ? 24 : interval);
        mAutoMasterUpdateInterval = interval == 0 ? 0 : interval * 60 * 60 * 1000; // hour -> ms
    }

    public void setOptimizationMode(boolean isOptimizationMode) {
        // The flag is kept even without permission; start refuses to scan in that case.
        mOptimizationMode = isOptimizationMode;
        if (isOptimizationMode) {
            if (!PermissionChecker.hasPermissions(context, PermissionChecker.PermissionGroup.OPTIMIZATION_MODE)) {
                notifyDidfailWithError(TGCErrorCode.TGCErrorCodePermissionDenied);
            }
        }
    }

    private void startGps() {
        // Nothing is done without a location service or when updates are already requested.
        if (mLocationManager == null || mIsRunningGps) return;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        // Only enabled providers are considered, and the one picked must satisfy the coarse,
        // low-power criteria above.
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (TextUtils.isEmpty(provider)) return;

        if (!mLocationManager.isProviderEnabled(provider)) return;

        try {
            // Updates come at most every scanInterval ms, with no minimum distance, and are
            // delivered on the main looper.
            mLocationManager.requestLocationUpdates(provider, scanInterval, 0, mLocationListener, context.getMainLooper());
            mIsRunningGps = true;
        } catch (SecurityException e) {
            Logger.debug("", e);
            mIsRunningGps = false;
        } catch (Exception e) {
            Logger.debug("", e);
            mIsRunningGps = false;
        }
    }

    private void stopGps() {
        if (mLocationManager == null || !mIsRunningGps) return;

        try {
            // mIsRunningGps stays true if removal throws, so a later stop tries again.
            mLocationManager.removeUpdates(mLocationListener);
            mIsRunningGps = false;
        } catch (SecurityException e) {
            Logger.debug("", e);
        } catch (IllegalArgumentException e) {
            Logger.debug("", e);
        }
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Each fix is written to preferences through GpsPrefs.
            long time = location.getTime();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            GpsPrefs.saveGps(context, time, latitude, longitude);
        }
    };

    /**
     * 定期的に実行するメソッドです。現状のタグキャスト情報のリストをobserverに通知します。
     */
    private synchronized void notifyScannedTagcasts() {

        try {
            Logger.debug("notifyScannedTagcasts");
            // Both lists are built from the same buffer before it is cleared, so they cover the
            // same tags.
            List<LanraDor> tagCasts = LanraDorUtils.assignDistanceLevels(scannedTagcasts, context);
            if (null != observer) observer.didScannedTagcasts(tagCasts);

            List<LanraDor> topBeacons = LanraDorUtils.getStrongestBeacons(context, scannedTagcasts);
            if (null != observer) observer.didScannedStrengthOrderTagcasts(topBeacons);

            // Cleared after reporting, so each report covers only tags found during the last
            // interval.
            this.scannedTagcasts.clear();

            // Location settings are checked on each report, and the error stops once location is
            // turned back on.
            if (LanraDorUtils.isLocationEnabled(context)) {
                removeNotifyErrorTimer(TGCErrorCode.TGCErrorCodeLocationAccess);
            } else {
                setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeLocationAccess);
            }
        } catch (Exception ex) {
            Logger.debug("", ex);
            LanraDorUtils.writeDebugLog(Log.getStackTraceString(ex), "error");
            setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeUnknown);
        }
    }

    private void notifyChangeState(TGCState newState) {
        try {
            // Repeated states are ignored, so the listener hears each change only once.
            if (state == newState) return;

            this.state = newState;
            if (null != observer) observer.changeState(this.state);
        } catch (Exception ex) {
            Logger.debug("", ex);
            LanraDorUtils.writeDebugLog(Log.getStackTraceString(ex), "error");
            setNotifyErrorTimer(TGCErrorCode.TGCErrorCodeUnknown);
        }
    }

    private void setNotifyErrorTimer(TGCErrorCode code) {
        if (code == null) return;

        long current = System.currentTimeMillis();

        ErrorTimer timer = mErrorMap.get(code);
        // The first occurrence is reported at once; later ones only update lastErrorTime, and the
        // tick decides when to report again.
        if (timer == null) {
            // 初回エラー時は即時通知
            notifyDidfailWithError(code);

            timer = new ErrorTimer();
            timer.lastNotifyTime = current;
        }

        timer.lastErrorTime = current;

        mErrorMap.put(code, timer);
    }

    private void removeNotifyErrorTimer(TGCErrorCode code) {
        if (code == null) return;

        mErrorMap.remove(code);
    }

    private void notifyDidfailWithError(TGCErrorCode code) {
        if (null != observer) observer.didFailWithError(code);
    }

    /**
     * Times are wall-clock ms from System.currentTimeMillis.
     */
    private class ErrorTimer {
        long lastErrorTime;
        long lastNotifyTime;
    }

    /**
     * 送信されていないログの件数を取得する。
     */
    private int getRemainCount(int apiKey) {
        // A caller passing the permit key hash skips the access_uuid check; other callers get -1
        // when it is false.
        if (apiKey != ApiEndpoints.getPermitKeyHash()) {
            boolean isAllow = pref.getBoolean("access_uuid", false);
            Logger.debug("Is allow access remain count your application:" + isAllow);
            if(!isAllow){
                Logger.warn("Your application can't access");
                return -1;
            }
        }

        int localDBCnt = 0;
        LocalLogDao localDao = LocalLogDao.getInstance(context);
        // Returns 0 when no DAO is available.
        if (localDao != null) {
            localDBCnt = localDao.countPending();
        }

        return localDBCnt;
    }

    /**
     * 送信待ちとなっているログの件数を取得する。
     */
    private int getSendingCount(int apiKey) {
        // Same access rule as getRemainCount, but counts the records in the send table.
        if (apiKey != ApiEndpoints.getPermitKeyHash()) {
            boolean isAllow = pref.getBoolean("access_uuid", false);
            Logger.debug("Is allow access remain count your application:" + isAllow);
            if(!isAllow){
                Logger.warn("Your application can't access");
                return -1;
            }
        }
        int localDBCnt = 0;
        SendLogDao localSendDao = SendLogDao.getInstance(context);
        if (localSendDao != null) {
            localDBCnt = localSendDao.countPending();
        }

        return localDBCnt;
    }

    /**
     * ローカルDB上のログをまとめて送信する。
     */
    private void sendWholeLogs(int apiKey) {
        // Same access rule; when allowed, the upload runs with the larger bulk batch size.
        if (apiKey != ApiEndpoints.getPermitKeyHash()) {
            boolean isAllow = pref.getBoolean("access_uuid", false);
            Logger.debug("Is allow access remain count your application:" + isAllow);
            if(!isAllow){
                Logger.warn("Your application can't access");
                return;
            }
        }

        // Goes through sendLog, so it does nothing while another upload thread is still running.
        sendLog(wholeLogSendRequestCount);
    }

}
