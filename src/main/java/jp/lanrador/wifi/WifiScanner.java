/*
 * Finds the radio frequency of the connected Wi-Fi access point by scanning and matching the
 * connected BSSID in the results. startScan checks for an active Wi-Fi connection, records its
 * BSSID, registers ScanReceiver and starts a scan. The receiver unregisters itself on the first
 * results broadcast and reports the matching frequency, or -1 if nothing matches. Each early exit
 * in startScan also reports -1, so the listener should be set before startScan.
 */
package jp.lanrador.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

import jp.lanrador.util.Logger;

public class WifiScanner {
    private Context context;
    private WifiManager wifi;
    private ConnectivityManager connectivity;
    private ScanReceiver scanReceiver;
    private ScanListener listener;
    /**
     * Captured in startScan and compared against each scan result's BSSID when results arrive.
     */
    private String connectedBssid;

    public WifiScanner(Context context) {
        this.context = context;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        // A non-null receiver means a scan is pending, so repeated calls are ignored until results
        // arrive or stopScan runs.
        if (scanReceiver != null) return;

        if (!isOnWifi()) {
            if (listener != null) listener.onFrequencyFound(-1);
            return;
        }

        connectedBssid = readBssid();
        if (TextUtils.isEmpty(connectedBssid)) {
            if (listener != null) listener.onFrequencyFound(-1);
            return;
        }

        if (wifi == null) {
            Object service = context.getSystemService(Context.WIFI_SERVICE);
            if (service == null) {
                if (listener != null) listener.onFrequencyFound(-1);
                return;
            }
            wifi = (WifiManager) service;
        }
        scanReceiver = new ScanReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        context.registerReceiver(scanReceiver, intentFilter);
        // The listener is called only when the results broadcast arrives, not by this call.
        wifi.startScan();
    }

    /**
     * Can be called any number of times. An unregister error is logged, and the finally block
     * still clears the receiver, so a new scan can start.
     */
    public void stopScan() {
        if (scanReceiver != null) {
            try {
                context.unregisterReceiver(scanReceiver);
            } catch (Exception e) {
                Logger.debug("", e);
            } finally {
                scanReceiver = null;
            }
        }
    }

    /**
     * Fetches ConnectivityManager lazily. Returns true only when the active network is connected
     * and of type TYPE_WIFI.
     */
    public boolean isOnWifi() {
        if (connectivity == null) {
            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (service == null) return false;
            connectivity = (ConnectivityManager) service;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;

        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return true;
        }
        return false;
    }

    /**
     * Returns null when the Wi-Fi service is unavailable. Otherwise it caches the WifiManager in
     * the same field startScan uses.
     */
    public String readBssid() {
        if (wifi == null) {
            Object service = context.getSystemService(Context.WIFI_SERVICE);
            if (service == null) return null;
            wifi = (WifiManager) service;
        }
        return wifi.getConnectionInfo().getBSSID();
    }

    class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Unregistering first keeps later results broadcasts from reporting a second time.
                stopScan();
                List<ScanResult> results = wifi.getScanResults();
                for (ScanResult result : results) {
                    String bssId = result.BSSID;
                    if (TextUtils.isEmpty(bssId)) continue;
                    // The first result whose BSSID equals the connected one supplies the
                    // frequency, which ScanResult gives in MHz.
                    if (bssId.equals(connectedBssid)) {
                        Logger.info("connected Wi-FI is " + connectedBssid);
                        if (listener != null) listener.onFrequencyFound(result.frequency);
                        return;
                    }
                }
                // No result matched the connected BSSID, so -1 is reported, the same value as the
                // failure paths in startScan.
                if (listener != null) listener.onFrequencyFound(-1);
            }
        }
    }

    /**
     * Receives either the connected access point's frequency or -1 when it could not be found.
     */
    public interface ScanListener {
        void onFrequencyFound(int frequency);
    }
}
