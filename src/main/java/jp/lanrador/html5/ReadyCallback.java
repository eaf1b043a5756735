/*
 * Receives the result of each bridge script injection attempt.
 */
package jp.lanrador.html5;

/**
 * コールバック
 *
 */
public interface ReadyCallback {
    void onReady(boolean isReady);
}
