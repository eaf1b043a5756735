/*
 * Watches page loads to probe each loaded page once for the JavaScript bridge object, and forwards
 * callbacks to an optional delegate. onPageStarted raises the injectOnFinish flag; the next
 * onPageFinished clears it and evaluates a script that alerts whether TGCJavascriptBridge is
 * undefined. BridgeChromeClient.onJsAlert reads that alert and injects the bridge. Most other
 * overrides go to the delegate if set, else to the WebViewClient default; onPageStarted,
 * onPageFinished and onReceivedError call only the delegate.
 */
package jp.lanrador.html5;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Used only to post the probe script; when null, onPageFinished skips the probe.
     */
    private NativeBridge bridge;
    private WebViewClient delegate;

    /**
     * Set at each page start and cleared by the first finish after it, so a second onPageFinished
     * with no new start does not probe again.
     */
    private boolean injectOnFinish;

    public BridgeWebViewClient(NativeBridge bridge) {
        this.bridge = bridge;
    }

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The delegate's answer decides whether WebView still loads the URL itself; without one,
        // the default answer is used.
        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Raised for every start, whether or not a delegate is set; the inherited default is not
        // called here.
        injectOnFinish = true;
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The probe evaluates to alert('TGCJavascriptBridge:' + (typeof TGCJavascriptBridge ===
        // 'undefined')), so the text ends in true only on a page lacking the object.
        if (bridge != null && injectOnFinish) {
            injectOnFinish = false;
            // check bridge
            bridge.evaluateScript("window.alert('"  +"TGCJavascriptBridge:"+  "' + (typeof TGCJavascriptBridge === 'undefined'));");
        }
        // The probe is posted rather than run inline, so the delegate hears of the finish right
        // away.
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
            return;
        }
        delegate.onLoadResource(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        }
        return delegate.shouldInterceptRequest(view, url);
    }

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
            return;
        }
        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Without a delegate this does nothing; the inherited default is not called.
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
            return;
        }
        delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
            return;
        }
        delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The delegate decides through the handler whether to proceed or cancel; without one the
        // default applies.
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
            return;
        }
        delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        }
        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
            return;
        }
        delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
            return;
        }
        delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
            return;
        }
        delegate.onReceivedLoginRequest(view, realm, account, args);
    }
}
