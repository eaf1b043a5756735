/*
 * Callback run with a page command's arguments, looked up by name.
 */
package jp.lanrador.html5;

/**
 * 登録用のハンドラー
 *
 */
public interface JsHandler {
    void invoke(Object... args);
}
