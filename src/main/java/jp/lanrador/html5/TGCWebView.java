/*
 * A WebView that needs an apikey XML attribute and links its page to the LanraDorManager scanner
 * through a JavascriptBridge. Page commands startScan, stopScan and setOptimizationMode reach
 * handlers registered in the constructor. Scanner events return to the page as strings or JSON
 * through the bridge's on* methods. The manager starts in the ReadyCallback, after the bridge
 * script is injected into a loaded page. The first setWebViewClient and setWebChromeClient calls
 * go to WebView and install the bridge clients; later calls become delegates of those clients.
 */
package jp.lanrador.html5;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import jp.lanrador.util.Logger;
import jp.lanrador.bleservice.TGCErrorCode;
import jp.lanrador.bleservice.TGCScanListener;
import jp.lanrador.bleservice.TGCState;
import jp.lanrador.bleservice.LanraDor;
import jp.lanrador.bleservice.LanraDorManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * LanraDor WebView
 */
public class TGCWebView extends WebView {
    /**
     * Assigned by init at the end of the constructor; the handlers and ready callback read it only
     * when they fire.
     */
    private LanraDorManager mLanraDorManager;
    private JavascriptBridge mBridge;
    /**
     * Read when the ready callback runs, so setAPIkey before injection changes the key given to
     * start.
     */
    private String mApiKey;

    // 1回目はBaseClassの実装、
    private boolean mSetBaseWebViewClient = true;
    /**
     * Same first-call rule for the chrome client.
     */
    private boolean mSetBaseWebChromeClient = true;
    /**
     * Optional veto for page-requested scans; null lets every startScan through.
     */
    private TGCWebViewScanListener mTGCWebViewScanListener;

    public TGCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read from the layout attribute apikey with no namespace.
        mApiKey = attrs.getAttributeValue(null, "apikey");
        if (mApiKey == null) {
            throw new RuntimeException("Required to provide APIKey.");
        }

        // create calls setWebChromeClient and setWebViewClient on this view while mBridge is still
        // null; the first-call flags send both to WebView, installing the bridge clients.
        mBridge = JavascriptBridge.create(this, new ReadyCallback() {
            @Override
            public void onReady(boolean isReady) {
                mLanraDorManager.start(mApiKey, false, false, new TGCScanListener() {
                    @Override
                    public void changeState(TGCState state) {
                        mBridge.onChangeState(TGCState.toString(state));
                    }

                    @Override
                    public void didDiscoverdLanrador(LanraDor lanraDor) {
                        try {
                            // A LanraDor that fails to serialize is dropped silently and the page
                            // gets nothing for it.
                            mBridge.onDiscovered(lanraDor.toJson().toString());
                        } catch (JSONException e) {
                            // no action
                        }
                    }

                    @Override
                    public void didFailWithError(TGCErrorCode errorCode) {
                        mBridge.onFailed(TGCErrorCode.toString(errorCode));
                    }

                    @Override
                    public void didScannedTagcasts(List<LanraDor> tagCasts) {
                        // Each list becomes one JSON array; if any entry fails to serialize, the
                        // whole batch is dropped and the page gets nothing.
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (LanraDor lanraDor : tagCasts) {
                                jsonArray.put(lanraDor.toJson());
                            }
                            mBridge.onScanned(jsonArray.toString());
                        } catch (JSONException e) {
                            // no action
                        }
                    }

                    @Override
                    public void didScannedStrengthOrderTagcasts(List<LanraDor> tagCasts) {
                        // Same conversion, delivered under the strength-order handler name.
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (LanraDor lanraDor : tagCasts) {
                                jsonArray.put(lanraDor.toJson());
                            }
                            mBridge.onScannedStrengthOrder(jsonArray.toString());
                        } catch (JSONException e) {
                            // no action
                        }
                    }
                });
            }
        });
        mBridge.registerHandler("startScan", new JsHandler() {
            @Override
            public void invoke(Object... args) {
                // A false answer from the listener leaves the scanner idle.
                boolean flg = false;
                if (mTGCWebViewScanListener == null) {
                    flg = true;
                } else {
                    flg = mTGCWebViewScanListener.startScan();
                }
                if (flg) mLanraDorManager.startScan();
            }
        });
        mBridge.registerHandler("stopScan", new JsHandler() {
            @Override
            public void invoke(Object... args) {
                mLanraDorManager.stopScan();
            }
        });
        mBridge.registerHandler("setOptimizationMode", new JsHandler() {
            @Override
            public void invoke(Object... args) {
                // parseBoolean is true only for "true" in any case, so "1" or "on" turn
                // optimization off; a missing argument is logged and also gives false.
                boolean opt = false;
                try {
                    opt = Boolean.parseBoolean(args[0].toString());
                } catch (Exception e) {
                    Logger.warn("", e);
                }
                mLanraDorManager.setOptimizationMode(opt);
            }
        });

        // Runs last, after the bridge and handlers exist.
        init();
    }

    public void setAPIkey(String apikey) {
        mApiKey = apikey;
    }

    public void init() {
        mLanraDorManager = LanraDorManager.getInstance(getContext());
    }

    /**
     * SDKのバージョンを返却する
     *
     * @return SDKバージョン
     */
    public static String getSdkVersion() {
        // Fixed literal, independent of any instance.
        return "3.2.4";
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The first call comes from the JavascriptBridge constructor; every later call, including
        // from app code, becomes the BridgeWebViewClient delegate, so the page probe keeps
        // running.
        if (mSetBaseWebViewClient) {
            super.setWebViewClient(client);
            mSetBaseWebViewClient = false;
            return;
        }
        if (mBridge == null) return;
        mBridge.setViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Same rule, so alert commands stay with BridgeChromeClient whatever client the app
        // supplies.
        if (mSetBaseWebChromeClient) {
            super.setWebChromeClient(client);
            mSetBaseWebChromeClient = false;
            return;
        }
        if (mBridge == null) return;
        mBridge.setChromeClient(client);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Scanning stops whenever the view leaves the window, and nothing here restarts it on
        // reattach.
        if (mLanraDorManager != null) mLanraDorManager.stopScan();
    }

    public void setTGCWebViewScanListener(TGCWebViewScanListener scanListener) {
        this.mTGCWebViewScanListener = scanListener;
    }
}
