/*
 * Operations the WebView clients use to reach JavascriptBridge.
 */
package jp.lanrador.html5;

public interface NativeBridge {
    void callHandler(String handlerName, Object... args);

    void injectBridge();

    void evaluateScript(String script);

}
