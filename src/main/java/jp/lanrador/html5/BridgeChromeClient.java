/*
 * Lets a page reach native code through window.alert, and passes the other callbacks on. Most
 * overrides forward to the delegate set by setDelegate, or use the WebChromeClient default while
 * no delegate is set. onJsAlert first checks the text against a small set of commands: startScan,
 * stopScan, setOptimizationMode:<value> and TGCJavascriptBridge:<flag>. It hands matches to the
 * NativeBridge and confirms the alert so no dialog appears. onConsoleMessage writes page console
 * output to the Android log when no delegate is set. The bridge and the delegate are the only
 * state, and the delegate can be changed at any time.
 */
package jp.lanrador.html5;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class BridgeChromeClient extends WebChromeClient {
    /**
     * Receives recognised alert commands; when null, onJsAlert skips the command checks and treats
     * every alert as an ordinary one.
     */
    private NativeBridge bridge;
    /**
     * Optional client that gets every callback this class does not consume; null means the
     * WebChromeClient defaults apply.
     */
    private WebChromeClient delegate;

    public BridgeChromeClient(NativeBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Replaces any earlier delegate, effective from the next callback since each method reads the
     * field when it runs; passing null restores the defaults, including the console logging below.
     */
    public void setDelegate(WebChromeClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Pattern shared by the forwarding methods: the delegate if set, otherwise the inherited
        // default, never both.
        if (delegate == null) {
            super.onProgressChanged(view, progress);
            return;
        }
        delegate.onProgressChanged(view, progress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate == null) {
            super.onReceivedTitle(view, title);
            return;
        }
        delegate.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (delegate == null) {
            super.onReceivedIcon(view, icon);
            return;
        }
        delegate.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (delegate == null) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            return;
        }
        delegate.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (delegate == null) {
            super.onShowCustomView(view, callback);
            return;
        }
        delegate.onShowCustomView(view, callback);
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        if (delegate == null) {
            super.onShowCustomView(view, requestedOrientation, callback);
            return;
        }
        delegate.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        if (delegate == null) {
            super.onHideCustomView();
            return;
        }
        delegate.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The boolean goes straight back to WebView, so the delegate's answer alone decides
        // whether the new-window request is taken.
        if (delegate == null) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (delegate == null) {
            super.onRequestFocus(view);
            return;
        }
        delegate.onRequestFocus(view);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (delegate == null) {
            super.onCloseWindow(window);
            return;
        }
        delegate.onCloseWindow(window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Null or empty messages skip the command checks and go to the delegate or default, as
        // does every alert when no bridge is set.
        if (bridge != null && !TextUtils.isEmpty(message)) {
            boolean isBridgeMessage = false;
            // Exact match only: the handler registered under the same name is called with no
            // arguments, and a message with extra text after the name is not a command.
            if (message.equals("startScan")
                    || message.equals("stopScan")) {
                isBridgeMessage = true;
                bridge.callHandler(message);
            } else if (message.startsWith("setOptimizationMode:")) {
                isBridgeMessage = true;
                String[] arr = message.split(":");
                if (arr != null && arr.length >= 2) {
                    bridge.callHandler(arr[0], arr[1]);
                }
            } else if (message.startsWith("TGCJavascriptBridge:")) {
                isBridgeMessage = true;
                message = message.replace("TGCJavascriptBridge:", "");
                if (message.equals("true")) {
                    bridge.injectBridge();
                }
            }
            // Confirming releases the page's blocked alert call, and returning true tells WebView
            // the alert is handled, so no dialog shows and the delegate never sees commands.
            if (isBridgeMessage) {
                result.confirm();
                return true;
            }
        }
        // Reached with the unmodified message, because only the command branches rewrite it and
        // those return above.
        if (delegate == null) {
            return super.onJsAlert(view, url, message, result);
        }
        return delegate.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Confirm, prompt and before-unload dialogs carry no commands and are forwarded unchanged.
        if (delegate == null) {
            return super.onJsConfirm(view, url, message, result);
        }
        return delegate.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (delegate == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        return delegate.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        if (delegate == null) {
            return super.onJsBeforeUnload(view, url, message, result);
        }
        return delegate.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        if (delegate == null) {
            super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
            return;
        }
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        if (delegate == null) {
            super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
            return;
        }
        delegate.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (delegate == null) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            return;
        }
        delegate.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (delegate == null) {
            super.onGeolocationPermissionsHidePrompt();
            return;
        }
        delegate.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public boolean onJsTimeout() {
        if (delegate == null) {
            return super.onJsTimeout();
        }
        return delegate.onJsTimeout();
    }

    @Override
    @Deprecated
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Older overload; with no delegate it uses the inherited default, not the logging of the
        // newer overload.
        if (delegate == null) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            return;
        }
        delegate.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (delegate == null) {
            String msg = consoleMessage.message()
                    + " -- line "
                    + consoleMessage.lineNumber()
                    + " of " + consoleMessage.sourceId();
            // Only ERROR goes to Log.e; DEBUG, WARNING, TIP, LOG and any other level go to Log.i.
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    logError(msg);
                    break;
                case DEBUG:
                case WARNING:
                case TIP:
                case LOG:
                default:
                    logInfo(msg);
                    break;
            }
            // Returning true marks the message as handled here.
            return true;
        }
        // With a delegate nothing is logged here; its answer is returned as is.
        return delegate.onConsoleMessage(consoleMessage);
    }

    /**
     * Both helpers log under the tag JSTag, so page output can be filtered apart from native logs.
     */
    private void logInfo(String msg) {
        Log.i("JSTag", msg);
    }

    private void logError(String msg) {
        Log.e("JSTag", msg);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Bitmap getDefaultVideoPoster() {
        if (delegate == null) {
            return super.getDefaultVideoPoster();
        }

        return delegate.getDefaultVideoPoster();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getVideoLoadingProgressView() {
        if (delegate == null) {
            return super.getVideoLoadingProgressView();
        }

        return delegate.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (delegate == null) {
            super.getVisitedHistory(callback);
            return;
        }

        delegate.getVisitedHistory(callback);
    }

}
