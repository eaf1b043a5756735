/*
 * Connects a WebView page with native code. It enables JavaScript, installs BridgeChromeClient and
 * BridgeWebViewClient, and gives both a NativeBridge backed by its own handler map. Page commands
 * arrive as alerts and are looked up by name in that map. Native events go the other way as
 * escaped JSON passed to TGCJavascriptBridge._handleMessageFromNative. All script evaluation is
 * posted to one Handler, and runScript uses evaluateJavascript from API 19 or reflective access to
 * WebView internals below it. Injecting the script loaded from a resource reports success to the
 * ReadyCallback.
 */
package jp.lanrador.html5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import jp.lanrador.util.Logger;

/**
 * JavaScriptとnativeの橋渡し
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class JavascriptBridge {

    /**
     * Message.what value sent to the internal core object on devices below API 19; used only in
     * runScript.
     */
    private final int MESSAGE_EVALUATE = 194;

    /**
     * Handler names to callbacks, filled by registerHandler and read on every page command;
     * registering a name twice keeps the later handler.
     */
    private Map<String, JsHandler> handlers;
    private NativeBridge createNativeBridge() {
        return new NativeBridge() {
            @Override
            public void callHandler(String handlerName, Object... args) {
                // Unknown names are ignored silently, so a command with no registered handler does
                // nothing.
                if(handlers== null || !handlers.containsKey(handlerName)){
                    return;
                }

                JsHandler handler = handlers.get(handlerName);
                if(handler == null) return;
                // args arrive as BridgeChromeClient passed them: none for startScan and stopScan,
                // one String for setOptimizationMode.
                handler.invoke(args);
            }

            @Override
            public void injectBridge() {
                JavascriptBridge.this.injectBridge();
            }

            @Override
            public void evaluateScript(String script) {
                postScript(script);
            }
        };
    }

    /**
     * Field initializers run before this body, so bridgeScript is loaded and the Handler exists
     * when the clients are installed.
     */
    private JavascriptBridge(WebView webView, ReadyCallback readyCallback) {
        this.handlers = new HashMap<String, JsHandler>();

        this.readyCallback = readyCallback;
        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Both clients share one NativeBridge, so probes from the view client and alerts caught by
        // the chrome client reach the same handler map.
        NativeBridge bridge = createNativeBridge();
        this.chromeClient = new BridgeChromeClient(bridge);
        this.viewClient = new BridgeWebViewClient(bridge);

        // On TGCWebView these first calls reach WebView itself; later calls there only set
        // delegates.
        this.webView.setWebChromeClient(chromeClient);
        this.webView.setWebViewClient(viewClient);
    }

    public static JavascriptBridge create(WebView webView, ReadyCallback readyCallback) {
        return new JavascriptBridge(webView, readyCallback);
    }

    /**
     * new Handler() binds to the Looper of the thread constructing this bridge; every script runs
     * there, in posting order.
     */
    private Handler handler = new Handler();
    private WebView webView;
    private String bridgeScript = loadScript();
    private BridgeChromeClient chromeClient;
    private BridgeWebViewClient viewClient;
    private ReadyCallback readyCallback;

    /**
     * Sets the delegate inside the installed BridgeChromeClient instead of replacing it on the
     * WebView, so alert commands keep working.
     */
    public void setChromeClient(WebChromeClient chromeClient){
        if(this.chromeClient == null) return;
        this.chromeClient.setDelegate(chromeClient);
    }

    public void setViewClient(WebViewClient viewClient){
        if(this.viewClient == null) return;
        this.viewClient.setDelegate(viewClient);
    }

    /**
     * Posted so injection runs after the alert callback returns; an empty script returns early
     * with no ready callback, otherwise the callback gets runScript's result.
     */
    private void injectBridge() {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(bridgeScript)) return;
                        boolean injected = runScript(bridgeScript);
                        if (readyCallback != null) readyCallback.onReady(injected);
                    }
                });
    }

    private void postScript(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runScript(script);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean runScript(String script) {
        // From API 19 success is reported at once; the script's own result is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
            return true;
        }
        // Below API 19, we inject Javascript with a reflection hack
        Field mProviderField = null;
        Object mProvider = null, mWebViewCore = null;
        Method sendMessageMethod = null;
        // Any failure while reaching mProvider, then mWebViewCore, then its sendMessage method is
        // logged and reported as false.
        try {
            mProviderField = WebView.class.getDeclaredField("mProvider");
            mProviderField.setAccessible(true);
            mProvider = mProviderField.get(webView);
            Field mWebViewCoreField = mProvider.getClass().getDeclaredField("mWebViewCore");
            mWebViewCoreField.setAccessible(true);
            mWebViewCore = mWebViewCoreField.get(mProvider);
            sendMessageMethod = mWebViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
            sendMessageMethod.setAccessible(true);
        } catch (Throwable t) {
            Logger.error("",t);
            return false;
        }
        try {
            Message message = Message.obtain(null, MESSAGE_EVALUATE, "javascript:" + script);
            sendMessageMethod.invoke(mWebViewCore, message);
            return true;
        } catch (Throwable t) {
            Logger.error("",t);
        }
        return false;
    }

    /**
     * Escapes the JSON to fit one single-quoted JavaScript string; backslashes go first, or those
     * added for quotes would be doubled again. For example {"a":"x'y"} becomes {\"a\":\"x\'y\"},
     * which the page reads back as the original JSON.
     */
    private void dispatchMessage(Map<String, String> message) {
        String json = new JSONObject(message).toString();
        json = json.replace("\\", "\\\\");
        json = json.replace("\"", "\\\"");
        json = json.replace("'", "\\'");
        json = json.replace("\n", "\\n");
        json = json.replace("\r", "\\r");
        json = json.replace("\f", "\\f");
        // U+2028 and U+2029 end a line inside older JavaScript string literals, so they are
        // escaped too.
        json = json.replace("\u2028", "\\u2028");
        json = json.replace("\u2029", "\\u2029");
        String javascriptCommand =
                "TGCJavascriptBridge._handleMessageFromNative('" + json + "');";
        postScript(javascriptCommand);
    }

    private void sendMessage(Map<String, String> message) {
        dispatchMessage(message);
    }

    private void notifyHandler(String handlerName, String data) {
        sendHandlerData(handlerName, data);
    }

    /**
     * data is stored as a string value, so JSON data is escaped twice: once by JSONObject and once
     * by dispatchMessage.
     */
    private void sendHandlerData(String handlerName, String data) {
        Map<String, String> message = new HashMap<String, String>();
        message.put("handlerName", handlerName);
        message.put("data", data);
        sendMessage(message);
    }

    public void registerHandler(String handlerName,JsHandler handler){
        handlers.put(handlerName, handler);
    }

    /**
     * Each on* method maps one scan event to the page-side handler name it is delivered under,
     * such as onFailed to didFailedWithError.
     */
    public void onDiscovered(String result) {
        notifyHandler("didDiscovered", result);
    }

    public void onChangeState(String result) {
        notifyHandler("changeState", result);
    }

    public void onFailed(String result) {
        notifyHandler("didFailedWithError", result);
    }

    public void onScanned(String result) {
        notifyHandler("didScanned", result);
    }

    public void onScannedStrengthOrder(String result) {
        notifyHandler("didScannedStrengthOrder", result);
    }

    /**
     * JSコードを読み込み
     */
    private String loadScript() {
        BufferedReader reader = null;
        StringBuilder script = new StringBuilder();
        try {
            // Resolved relative to this class's package; each line gets a newline, so CRLF text
            // becomes LF, and on IOException the lines read so far are returned.
            InputStream is = getClass().getResource("WebViewTGCJavascriptBridge.js").openStream();
            reader = new BufferedReader(new InputStreamReader(is));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                script.append(line).append("\n");
            }
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return script.toString();
    }

}
