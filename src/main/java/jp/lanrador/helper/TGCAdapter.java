/*
 * Singleton that lets any Context drive the LanraDor scanning manager and delivers the manager's
 * callbacks on the main thread. Settings from setApiKey and setTGCScanListener are stored in
 * fields and read later: prepare and startScan pass mApiKey to the manager, and the inner listener
 * registered by prepareScan forwards each event to whatever mTgcScanListener holds when the event
 * is handled. Events are posted through a Handler bound to the main Looper. Scan-related calls are
 * gated to API levels above JELLY_BEAN_MR1, while setApiKey, setTGCScanListener and
 * requestLanradorUuid are not.
 */
package jp.lanrador.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.bleservice.TGCUuidListener;
import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;

/**
 * SDKのコールバックをメインスレッドで受け取れるようにするアダプター。
 */
public class TGCAdapter {

    /**
     * Shared instance created lazily by getInstance; only the first caller's context is used.
     */
    private static TGCAdapter sInstance;

    /** コンテキスト. */
    private Context mContext = null;
    /** スキャンリスナー. */
    private TGCScanListener mTgcScanListener;
    /** プロダクションモードかデバッグモードかの指定. */
    private boolean mIsDebug;
    /** 設定されたApiKey. */
    private String mApiKey;

    /** handler. */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    private TGCAdapter(final Context context) {
        // Only the application context is kept, so the singleton does not hold the Activity a
        // first caller may pass; every manager lookup below uses it.
        this.mContext = context.getApplicationContext();
    }

    /**
     * TGCAdapterを取得する。
     * @param context コンテキスト
     * @return TGCAdapter
     */
    public static TGCAdapter getInstance(final Context context) {
        // Checked once without the lock and again inside it, so concurrent first calls build one
        // instance; later calls ignore their context argument.
        if (sInstance == null) {
            synchronized (TGCAdapter.class) {
                if (sInstance == null) {
                    sInstance = new TGCAdapter(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * TGCScanListenerを登録し、SDKを使える状態にする。
     * @param apiKey API KEYを指定する。
     * @param immediatelyStart スキャンを即座に開始する
     */
    private void prepareScan(final String apiKey, final boolean immediatelyStart) {
        // Each call registers a fresh listener with the manager. Unlike the helper Activity and
        // Fragment, this listener does not call startScan on reaching the Prepared state;
        // immediatelyStart is only passed to the manager.
        LanraDorManager.getInstance(mContext).start(apiKey, mIsDebug, immediatelyStart, new TGCScanListener() {
            @Override
            public void changeState(final TGCState state) {
                // Callbacks arriving while no listener is set are dropped, not queued; so are
                // those whose listener is cleared before they run.
                if (mTgcScanListener == null) {
                    return;
                }
                // Posting to the main-looper Handler moves delivery onto the main thread whatever
                // thread the manager calls from, and posts from this Handler run in the order they
                // were made.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTgcScanListener != null) mTgcScanListener.changeState(state);
                    }
                });
            }

            @Override
            public void didDiscoverdLanrador(final LanraDor lanraDor) {
                if (mTgcScanListener == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Callback names pass through unchanged here, so TGCScanListener users
                        // implement didDiscoverdLanrador and didScannedTagcasts themselves.
                        if (mTgcScanListener != null) mTgcScanListener.didDiscoverdLanrador(lanraDor);
                    }
                });
            }

            @Override
            public void didScannedTagcasts(final List<LanraDor> tagCasts) {
                if (mTgcScanListener == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTgcScanListener != null) mTgcScanListener.didScannedTagcasts(tagCasts);
                    }
                });
            }

            @Override
            public void didScannedStrengthOrderTagcasts(final List<LanraDor> tagCasts) {
                if (mTgcScanListener == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTgcScanListener != null) mTgcScanListener.didScannedStrengthOrderTagcasts(tagCasts);
                    }
                });
            }

            @Override
            public void didFailWithError(final TGCErrorCode errorCode) {
                if (mTgcScanListener == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTgcScanListener != null) mTgcScanListener.didFailWithError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Api Keyを設定する。
     * @param apiKey api key
     */
    public void setApiKey(final String apiKey) {
        mApiKey = apiKey;
        // Stored as well as pushed to the manager because prepare and startScan pass mApiKey again
        // on every start; until this is called they pass null.
        LanraDorManager.getInstance(mContext).setApiKey(mApiKey);
    }

    /**
     * Tagcast用スキャンリスナーを登録する。
     * @param listener スキャンリスナー
     */
    public void setTGCScanListener(final TGCScanListener listener) {
        // Takes effect for events handled after this point, including those from a listener
        // registered earlier, since the inner listener reads this field at delivery time; passing
        // null silences delivery without stopping the scan.
        mTgcScanListener = listener;
    }

    /**
     * SDKを使える状態にする。
     */
    public void prepare() {
        // Reset before the API check, so even on API 17 and below isDebugScan reports false after
        // prepare.
        mIsDebug = false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        // immediatelyStart is false: the manager is prepared but no scan is requested.
        prepareScan(mApiKey, false);
    }

    /**
     * スキャンを開始する。
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        mIsDebug = false;
        // No null check on the key here, unlike the helper Activity and Fragment; whatever
        // setApiKey stored, including null, is passed on.
        prepareScan(mApiKey, true);
    }

    /**
     * デバックモードでスキャンする。
     */
    public void startDebugScan() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        mIsDebug = true;
        // Debug scans pass a null key whatever mApiKey holds.
        prepareScan(null, true);
    }

    /**
     * スキャンを止める。
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        LanraDorManager.getInstance(mContext).stopScan();
    }

    /**
     * スキャンの状態を返す。
     * @return スキャン中だったらtrue。
     */
    public boolean isScanning() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 18 scanning is reported as off without asking the manager.
            return false;
        }

        return LanraDorManager.getInstance(mContext).isScanning();
    }

    /**
     * デバッグスキャン中かどうかを返す。
     * @return デバッグスキャン中かどうか(true|false)
     */
    public boolean isDebugScan() {
        // Holds the mode of the last prepare, startScan or startDebugScan; stopScan does not reset
        // it.
        return mIsDebug;
    }

    /**
     * スキャンのインターバルを設定する。
     *
     * @param intervalInMilli Intervalを入れる
     */
    public void setScanInterval(final long intervalInMilli) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        LanraDorManager.getInstance(mContext).setScanInterval(intervalInMilli);
    }

    /**
     * Lanrador SDK アンドロイド用のバージョン情報を返す。
     * @return String JavaのString型
     */
    public static String getSdkVersion() {
        // Static and fixed, so it can be read before any instance exists; it is not read from the
        // manager.
        return "3.2.4";
    }

    /**
     * マスター情報をアップデートするインターバルを設定する。
     * @param interval   親機情報のアップデートインターバル
     */
    public void setAutoMasterUpdateInterval(final int interval) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        LanraDorManager.getInstance(mContext).setAutoMasterUpdateInterval(interval);
    }

    /**
     * 省電力モードを設定する。
     * @param isOptimized 省電力モードにするか否か
     */
    public void setOptimizationMode(final boolean isOptimized) {
        // Same API gate as the other scan settings; below API 18 the mode is not passed on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        LanraDorManager.getInstance(mContext).setOptimizationMode(isOptimized);
    }

    /**
     * 現在使っているTagCastUuidを取得する。
     * 結果はメインスレッドでリスナーに通知される。
     * @param listener Uuid送信のリスナークラスを指定する。
     */
    public void requestLanradorUuid(final TGCUuidListener listener) {
        // Each request wraps the given listener afresh so both the UUID and an error reach it on
        // the main thread; this path has no API-level gate and does not go through
        // mTgcScanListener.
        LanraDorManager.getInstance(mContext).requestLanradorUuid(new TGCUuidListener() {
            @Override
            public void onReceivedLanradorUuid(final String uuid) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceivedLanradorUuid(uuid);
                    }
                });
            }

            @Override
            public void onErrorLanradorUuid(final TGCErrorCode errorCode) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onErrorLanradorUuid(errorCode);
                    }
                });
            }
        });
    }

}
