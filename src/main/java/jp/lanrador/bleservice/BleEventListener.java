package jp.lanrador.bleservice;

import android.bluetooth.BluetoothDevice;

/**
 * Internal BLE scan call backs.
 */
public interface BleEventListener {

    /**
     * 計測が開始された
     */
    void onScanStarted();

    /**
     * Scan was stopped.
     */
    void onScanStopped();

    /**
     * When an error has occurred
     *
     * @param errorCode Error code
     */
    void onScanError(TGCErrorCode errorCode);

    /**
     * Scan was not stopped.
     *
     * @param errorCode Error code
     */
    void onStopError(TGCErrorCode errorCode);

    /**
     * When the state changes
     */
    void onStateChanged(TGCState state);

    /**
     * When a device is detected.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
