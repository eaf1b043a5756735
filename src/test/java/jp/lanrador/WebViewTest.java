package jp.lanrador;

import static jp.lanrador.TestSupport.startApiServer;
import static jp.lanrador.TestSupport.stopApiServer;
import static jp.lanrador.TestSupport.switchBluetoothOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.lanrador.bleservice.LanraDorManager;
import jp.lanrador.html5.JavascriptBridge;
import jp.lanrador.html5.TGCWebView;
import jp.lanrador.html5.TGCWebViewScanListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.ApiServer;
import standin.Beacon;

/** A page drives the SDK through TGCWebView's alert bridge (no JS runs; the test plays the page). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private Application app;
    private ApiServer server;
    private LanraDorManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        switchBluetoothOn(app);
        server = startApiServer();
        manager = LanraDorManager.getInstance(app);
    }

    @After
    public void tearDown() {
        manager.stopScan();
        stopApiServer(server);
    }

    @Test
    public void pageDrivesScanThroughBridge() throws Exception {
        TGCWebView web = (TGCWebView) LayoutInflater.from(app).inflate(R.layout.web_view, null);
        // This makes loadUrl run the page-load client callbacks as a real load would; the SDK
        // reacts to those callbacks.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("file:///page.html");
        // Waits for the SDK's probe script; the alert after it answers true, meaning the bridge is
        // undefined on the page.
        awaitEval(web, "window.alert('TGCJavascriptBridge:' + (typeof TGCJavascriptBridge === 'undefined'));");

        alert(web, "TGCJavascriptBridge:true");
        String script;
        try (InputStream in = JavascriptBridge.class.getResourceAsStream("WebViewTGCJavascriptBridge.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The evaluated script has to be the bundled bridge file, byte for byte.
        assertEquals(script, awaitEval(web, "_handleMessageFromNative: function"));
        // The message JSON sits inside a JavaScript string, which in turn sits inside a Java
        // literal, so each quote carries three backslashes here.
        assertEquals("TGCJavascriptBridge._handleMessageFromNative('{\\\"data\\\":\\\"TGCLanradorManagerStatePrepared\\\",\\\"handlerName\\\":\\\"changeState\\\"}');",
                awaitEval(web, "StatePrepared"));
        assertEquals("test-api-key", server.lastBody.get("get_common_data").getString("api_key"));

        alert(web, "startScan");
        long end = System.currentTimeMillis() + 10000;
        // Re-advertises every 20 ms while advertise returns 0, and fails once 10 s have passed.
        while (Beacon.advertise(app, "00:11:22:33:44:55", Beacon.tgc("00112233445566778899aabbccddeeff", Beacon.date(0), 7, 80), -50) == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        String discovered = awaitEval(web, "didDiscovered");
        // The spot JSON is nested one level deeper than the state message, so its quotes carry
        // seven backslashes in this literal.
        assertTrue(discovered, discovered.contains("\\\\\\\"spotId\\\\\\\":\\\\\\\"S0001\\\\\\\",\\\\\\\"entityNumber\\\\\\\":\\\\\\\"E01\\\\\\\""));

        alert(web, "stopScan");
        // stopScan through the bridge must stop the manager before any looper task runs; the
        // Stopped state reaches the page afterwards.
        assertFalse(manager.isScanning());
        awaitEval(web, "StateStopped");
    }

    @Test
    public void listenerReturningFalseVetoesStartScan() throws Exception {
        TGCWebView web = (TGCWebView) LayoutInflater.from(app).inflate(R.layout.web_view, null);
        // A one-element array lets the anonymous listener record that it was called.
        final boolean[] asked = {false};
        web.setTGCWebViewScanListener(new TGCWebViewScanListener() {
            @Override
            public boolean startScan() {
                asked[0] = true;
                return false;
            }
        });
        alert(web, "startScan");
        assertTrue(asked[0]);
        // For 2 s the manager must never be seen scanning.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertFalse(manager.isScanning());
        }
    }

    @Test
    public void missingApiKeyThrows() {
        try {
            LayoutInflater.from(app).inflate(R.layout.web_view_no_key, null);
            fail();
        } catch (InflateException e) {
            Throwable t = e;
            while (t != null && !"Required to provide APIKey.".equals(t.getMessage())) t = t.getCause();
            assertEquals(RuntimeException.class, t == null ? null : t.getClass());
        }
    }

    private static void alert(WebView web, String message) {
        final JsResult[] done = {null};
        // The receiver records the result it was handed, so the next assert proves the alert was
        // handled and confirmed.
        JsResult result = new JsResult(r -> done[0] = r);
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///page.html", message, result));
        assertTrue(done[0] == result && result.getResult());
    }

    /** Runs main-looper tasks one by one until a script containing part is evaluated; returns it. */
    private static String awaitEval(WebView web, String part) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Strings are compared by reference, so a newly evaluated script counts even when its text
        // matches the previous one.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Running one task at a time lets each evaluation be seen before a later one replaces
            // it.
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != last) {
                last = js;
                if (js != null && js.contains(part)) return js;
            }
        }
        throw new AssertionError("not evaluated: " + part);
    }
}
