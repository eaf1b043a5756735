/*
 * Gives a support-library FragmentActivity the same scanning wrapper as the Fragment helper.
 * Subclasses call prepare, startScan or startDebugScan, which register a listener with the shared
 * LanraDorManager, and they receive its callbacks on the UI thread through the five abstract
 * methods. The Activity itself serves as the manager's context and as the UI-thread runner, so no
 * state is cached beyond isDebug, which the start methods write and the listener and isDebugScan
 * read. Every manager call is gated to API levels above JELLY_BEAN_MR1, and onDestroy stops
 * scanning and then sends logs.
 */
package jp.lanrador.helper;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Method;
import java.util.List;

import jp.lanrador.util.Logger;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.http.ApiEndpoints;

/**
 * SDKを導入したアクティビティで利用するための抽象アクティビティ
 */
@Deprecated
public abstract class AbstractTGCv4FragmentActivity extends FragmentActivity {
    /** True if debug scanning. */
    private boolean isDebug;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Adds nothing to the superclass; this helper needs no setup before prepare or startScan
        // is called.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // JELLY_BEAN_MR1 is API 17, so only API 18 and later reach the manager; on older devices
        // destruction skips both the stop and the log call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LanraDorManager tcm = LanraDorManager.getInstance(this);
            // Stopped before the log call below, so logs are sent after scanning has ended and
            // before super.onDestroy.
            tcm.stopScan();

            // 非公開のsendWholeLogsをリフレクションで呼び出す。
            Method[] methods = tcm.getClass().getDeclaredMethods();
            // Methods are matched by name only; the first match is invoked with the permit key
            // hash as its one argument, and if no method has that name nothing is sent.
            for (final Method method : methods) {
                if (method.getName().equals("sendWholeLogs")) {
                    try {
                        method.setAccessible(true);
                        method.invoke(tcm, ApiEndpoints.getPermitKeyHash());
                    } catch (Exception e) {
                        // Any failure of the reflective call, including an argument mismatch or an
                        // exception thrown inside the method, is only logged, so super.onDestroy
                        // still runs.
                        Logger.error("", e);
                    }
                    break;
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Subclass hooks, each run on the UI thread by the listener in prepareScan;
     * didDiscoverLanrador and didScannedLanrador receive the manager's didDiscoverdLanrador and
     * didScannedTagcasts callbacks.
     */
    abstract public void changeState(final TGCState state);
    abstract public void didDiscoverLanrador(final LanraDor lanrador);
    abstract public void didScannedLanrador(final List<LanraDor> lanraDorList);
    abstract public void didFailWithError(final TGCErrorCode errorCode);
    abstract public void didScannedStrengthOrderTagcasts(final List<LanraDor> lanraDorList);

    /**
     * TGCScanListenerを登録し、SDKを使える状態にする。
     * @param apiKey API KEY
     */
    private void prepareScan(final String apiKey, final boolean immediatelyStart) {
        // Each call registers a new listener with the shared manager, passing the current isDebug
        // and the immediatelyStart flag; every callback is re-posted to the UI thread with
        // runOnUiThread.
        LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).start(apiKey, isDebug, immediatelyStart, new TGCScanListener() {
            @Override
            public void changeState(final TGCState state) {
                AbstractTGCv4FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractTGCv4FragmentActivity.this.changeState(state);
                    }
                });

                // immediatelyStartにtrueが指定されいて、Prepareができたらスキャンを自動的に開始する。
                if (state == TGCState.TGCLanradorManagerStatePrepared && !isDebug && immediatelyStart) {
                    // The check above runs on the callback's own thread and reads isDebug as it is
                    // when the state arrives; a debug scan therefore never triggers startScan
                    // here, even though it passes immediatelyStart true.
                    LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).startScan();
                }
            }

            @Override
            public void didDiscoverdLanrador(final LanraDor lanraDor) {
                AbstractTGCv4FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractTGCv4FragmentActivity.this.didDiscoverLanrador(lanraDor);
                    }
                });
            }

            @Override
            public void didScannedTagcasts(final List<LanraDor> tagCasts) {
                AbstractTGCv4FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractTGCv4FragmentActivity.this.didScannedLanrador(tagCasts);
                    }
                });
            }

            @Override
            public void didFailWithError(final TGCErrorCode errorCode) {
                AbstractTGCv4FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractTGCv4FragmentActivity.this.didFailWithError(errorCode);
                    }
                });
            }

            @Override
            public void didScannedStrengthOrderTagcasts(final List<LanraDor> tagCasts) {
                AbstractTGCv4FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractTGCv4FragmentActivity.this.didScannedStrengthOrderTagcasts(tagCasts);
                    }
                });
            }
        });
    }

    /**
     * SDKを使える状態にする。
     * @param apiKey API KEY。
     */
    protected void prepare(final String apiKey) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDebug = false;
            // immediatelyStart is false, so reaching the Prepared state only reaches changeState
            // and no scan is started; unlike startScan, a null key is passed on.
            prepareScan(apiKey, false);
        }
    }

    /**
     * スキャンを開始する。
     * @param apiKey API KEY。
     */
    protected void startScan(final String apiKey) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A null key makes this a no-op with no callback and leaves isDebug unchanged.
            if (null == apiKey) {
                return;
            }
            isDebug = false;
            prepareScan(apiKey, true);
        }
    }

    /**
     * デバックモードでスキャンする。
     */
    protected void startDebugScan() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDebug = true;
            // Debug mode passes no API key; isDebug is set first so the manager and the listener
            // both see debug mode.
            prepareScan(null, true);
        }
    }

    /**
     * スキャンを止める。
     */
    protected void stopScan() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Same gate as elsewhere; below API 18 this does nothing.
            LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).stopScan();
        }
    }

    /**
     * スキャンの状態を返す。
     * @return スキャン中だったらtrue。
     */
    protected boolean isScanning() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).isScanning();
        }
        // Below API 18 the manager is never consulted and scanning is reported as off.
        return false;
    }

    /**
     * デバッグスキャン中かどうかを返す。
     * @return デバッグスキャン中かどうか
     */
    protected boolean isDebugScan() {
        // Holds the mode chosen by the last prepare, startScan with a key, or startDebugScan;
        // stopScan does not clear it.
        return isDebug;
    }

    /**
     * スキャンのインターバルを設定する。
     *
     * @param intervalInMilli Intervalを入れる
     */
    protected void setScanInterval(final long intervalInMilli) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).setScanInterval(intervalInMilli);
        }
    }

    /**
     * Lanrador SDK アンドロイド用のバージョン情報を返す。
     * @return String JavaのString型
     */
    protected String getSdkVersion() {
        // A fixed string kept in this class, not read from the manager.
        return "3.2.4";
    }

    /**
     * マスター情報をアップデートするインターバルを設定する。
     * @param interval   親機情報の取得間隔
     */
    protected void setAutoMasterUpdateInterval(final int interval) {
        // Inverted form of the same API gate: returns early on API 17 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        LanraDorManager.getInstance(AbstractTGCv4FragmentActivity.this).setAutoMasterUpdateInterval(interval);
    }
}
