package jp.lanrador.html5;

/**
 * Lets the app allow or refuse a scan start asked for by the page.
 */
public interface TGCWebViewScanListener {
    /**
     * @return false to refuse the scan start
     */
    boolean startScan();
}
