/*
 * Runs Bluetooth LE scanning on its own thread and passes each found device, plus scan state and
 * errors, to a BleEventListener. The constructor resolves the adapter and builds one callback: the
 * BluetoothLeScanner path with ScanFilters on Lollipop and later, or the older startLeScan path
 * before it. startScanning starts the thread, and stopScanning clears the scanning flag, stops the
 * scan and interrupts it. run does one pass per one-second tick while holding the object's lock. A
 * pass can alternate scan and pause windows, and on Lollipop it restarts the scan every 30 s or
 * whenever the Realm list of available devices changes.
 */
package jp.lanrador.bleservice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanrador.util.Logger;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.RealmManager;

/**
 * The annotation only quiets lint about Lollipop calls; the SDK_INT checks in the code decide at
 * run time which scan path is used.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanThread extends Thread {

    private BluetoothLeScanner leScanner;  //[Android5.0↑用]
    private ScanCallback scanCallback;     //[Android5.0↑用]
    private List<ScanFilter> scanFilters;  //[Android5.0↑用]
    private ScanSettings scanSettings;     //[Android5.0↑用]
    private BluetoothAdapter.LeScanCallback legacyScanCallback;  //[Android4.3↑〜Android4.4↓用]

    /**
     * Stays null when no BluetoothManager is available; startScanning checks this before it starts
     * the thread.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * May be null; every callback and report checks it first.
     */
    private final BleEventListener listener;
    private Context context;

    /**
     * Length of one loop pass, and the step by which the scan and pause counters grow.
     */
    private final long tickMs = 1000L;
    /**
     * The Lollipop scan is stopped and restarted with freshly built filters at least this often.
     */
    private final long rescanIntervalMs = 30000L;  // 30s

    private List<AvailableDevice> deviceList = null;  // 取得済みの対応機器リスト
    /**
     * Volatile because stopScanning clears it from another thread, and run also reads it outside
     * the lock.
     */
    private volatile boolean scanning = false;
    /**
     * Cleared by the first startScanning, so start() runs only on that call.
     */
    private volatile boolean idle = true;
    private volatile boolean useLegacyScan = false;
    /**
     * Counts legacy scan cycles; every tenth cycle gets one extra tick of sleep.
     */
    private long sleepCycles;
    private long lastScanTimeMs = 0;  // 最後にスキャンした時間
    /**
     * Zero means no window; scanning alternates only when both windows are positive.
     */
    private long scanWindowMs = 0;
    private long pauseWindowMs = 0;

    /**
     * Both init calls run here, so the callbacks exist before startScanning can start the thread.
     */
    BleScanThread(final Context context, final BleEventListener listener) {
        this.context = context;
        this.listener = listener;

        initBluetooth();
        initScanCallbacks();
    }

    /**
     * Safe to call repeatedly, because each part is filled only while still null. If
     * getBluetoothLeScanner returns null, for example while Bluetooth is off, leScanner stays null
     * and the next call tries again.
     */
    private void initBluetooth(){

        if (bluetoothAdapter == null){

            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            // The adapter stays null, and startScanning reports TGCErrorCodeUnknown.
            if (manager == null){ return; }

            bluetoothAdapter = manager.getAdapter();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (leScanner == null && bluetoothAdapter != null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanFilters = createScanFilters();

                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                scanSettings = builder.build();
            }
        }
    }

    /**
     * Below Android 8.1 it returns an empty list, so no filtering is applied. From 8.1 on it adds
     * a device-name filter and the manufacturer-data filters, and a result passes when it matches
     * any one of them.
     */
    private List<ScanFilter> createScanFilters(){

        Logger.log("Scanner createScanFilters SDK_INT|" + Build.VERSION.SDK_INT);

        List<ScanFilter> list = new ArrayList<>();

        boolean isNeedFilters = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;

        Logger.log("Scanner createScanFilters isNeedFilters|" + isNeedFilters);

        if (isNeedFilters) {

            ScanFilter filter = new ScanFilter.Builder().setDeviceName("TGC").build();
            list.add(filter);
            list.addAll(createForeignScanFilters());
        }

        Logger.log("Scanner createScanFilters list count|" + list.size());

        return list;
    }

    /**
     * Also stores the Realm list in deviceList, which run later compares against to detect
     * changes. The RealmManager is constructed before getRealm is called.
     */
    private List<ScanFilter> createForeignScanFilters(){

        List<ScanFilter> list = new ArrayList<>();

        new RealmManager(context);

        deviceList = AvailableDevice.getAll(RealmManager.getRealm());

        Logger.logFormat("Scanner createForeignScanFilters availableDeviceList|" + (deviceList != null ? Arrays.toString(deviceList.toArray()) : "null"));

        if (deviceList == null || deviceList.size() == 0){
            return list;
        }

        for (AvailableDevice ad : deviceList) {

            String uuid = ad.realmGet$iBeaconUuid();
            if (uuid == null){ continue; }

            byte[] uuidBytes = LanraDorUtils.hexToBytes(uuid);
            if (uuidBytes == null){ continue; }

            // The UUID bytes are copied from index 2 on, so a 16-byte UUID fills indices 2 to 17.
            // Any bytes that would land past index 22 are dropped.
            byte[] mData = new byte[23];
            // The mask is nonzero only where UUID bytes were copied, so the other bytes of the
            // manufacturer data are not compared.
            byte[] mMask = new byte[23];

            int offset = 2;
            for (int i = 0; i < uuidBytes.length; i++) {

                if (offset + i < mData.length){
                    mData[offset + i] = uuidBytes[i];
                    mMask[offset + i] = (byte)1;
                }
            }

            String s = ad.realmGet$manufacturerId();
            // The manufacturer id is read as hex, so "00FF" becomes 255. A device with a null or
            // non-hex value gets no filter.
            int manufactureId;
            try {
                manufactureId = (int)Long.parseLong(s,16);
            } catch (NumberFormatException e) {
                continue;
            }
            Logger.logFormat("Scanner createForeignScanFilters|" + manufactureId + "|" + Arrays.toString(mData) + "|" + Arrays.toString(mMask));

            ScanFilter sf = new ScanFilter.Builder().setManufacturerData(manufactureId, mData, mMask).build();
            list.add(sf);
        }

        return list;
    }

    /**
     * Both callbacks hand the device, RSSI and raw advertisement bytes to listener.onDeviceFound.
     */
    private void initScanCallbacks(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Logger.log("onScanFailed:" + errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Logger.log("onBatchScanResults");
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (listener == null) {
                        return;
                    }

                    int rssi = result.getRssi();
                    BluetoothDevice device = result.getDevice();
                    byte[] data = result.getScanRecord().getBytes();
                    listener.onDeviceFound(device, rssi, data);
                }
            };

        } else {
            // This is the only place the legacy path is chosen.
            useLegacyScan = true;

            legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (listener == null) {
                        return;
                    }
                    listener.onDeviceFound(device, rssi, scanRecord);
                }
            };
        }
    }

    /**
     * Re-runs initBluetooth in case the adapter was unavailable at construction. scanning is set
     * before the idle check, so a later call while the thread runs just keeps it scanning.
     */
    public void startScanning() {
        synchronized (this) {

            initBluetooth();

            if (bluetoothAdapter == null) {

                String errorMessage = "TGCErrorCodeUnknown mBluetoothAdapter == null";
                LanraDorUtils.writeDebugLog(errorMessage, "error");

                if (listener != null) {
                    listener.onScanError(TGCErrorCode.TGCErrorCodeUnknown);
                    listener.onStateChanged(TGCState.TGCLanradorManagerStateStopped);
                }

                return;
            }

            scanning = true;
            if (!idle) {
                return;
            }
            idle = false;
            this.start();
        }
    }

    /**
     * Clearing scanning under the lock makes run leave its loop at the next check. The interrupt
     * cuts short a sleep, which ends run without a restart. Errors from stopScan, such as a null
     * scanner, are only logged.
     */
    public void stopScanning() {
        synchronized (this) {
            scanning = false;

            try {
                if (useLegacyScan) {
                    bluetoothAdapter.stopLeScan(legacyScanCallback);
                } else {
                    leScanner.stopScan(scanCallback);
                }
            }catch (Exception ex){
                Logger.logError("", ex);
                LanraDorUtils.logLib(Log.getStackTraceString(ex));
            }
            this.interrupt();
        }
    }

    /**
     * Both values are in milliseconds and are compared with counters that grow by tickMs on each
     * pass.
     */
    public void setScanDurations(long scanWindowMs, long pauseWindowMs) {
        this.scanWindowMs = scanWindowMs;
        this.pauseWindowMs = pauseWindowMs;
    }

    @Override
    public void run() {
        // The outer loop repeats only after an exception other than an interruption, and each pass
        // re-runs initBluetooth.
        boolean shouldRestart = false;
        boolean startLEScan = false;
        long lastScanMs = 0, lastPauseMs = 0;

        do {

            shouldRestart = false;

            initBluetooth();

            try {

                // One step above the default priority, since lower numbers mean higher priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT - 1);

                while (true) {

                    boolean bleIsEnable = false;

                    boolean isScanned = false;

                    int state = 0;

                    // A whole pass runs under the lock, so stopScanning waits for it to finish.
                    // The sleep stays outside the lock so stopScanning can get in.
                    synchronized (this) {

                        if (!scanning) {

                            break;
                        }

                        state = bluetoothAdapter.getState();
                        bleIsEnable = (bluetoothAdapter.isEnabled() && state ==  BluetoothAdapter.STATE_ON);

                        // Forces a fresh startScan once Bluetooth is back on.
                        if (!bleIsEnable) {
                            startLEScan = false;
                        }

                        if (listener != null) {
                            listener.onScanStarted();
                        }

                        boolean shouldScan = true;
                        if (bleIsEnable) {

                            if (lastScanMs < 0){
                                lastScanMs = 0;
                            }

                            if (lastPauseMs < 0){
                                lastPauseMs = 0;
                            }

                            // Alternate between scan and pause windows when both are configured
                            if (pauseWindowMs > 0 && scanWindowMs > 0 && lastScanMs != 0) {

                                // With scan 5000 and pause 3000, the counter is 0 on the first
                                // pass, which scans. Passes at 1000 through 5000 also scan, six
                                // scan ticks in all. Then pauses at 0 through 3000 give four
                                // ticks, after which both counters reset and scanning resumes.
                                if (lastScanMs <= scanWindowMs) {
                                    shouldScan = true;
                                } else if (lastPauseMs <= pauseWindowMs) {
                                    shouldScan = false;
                                } else {
                                    shouldScan = true;
                                    lastScanMs = lastPauseMs = 0;
                                }
                            }

                            if (shouldScan) {

                                lastScanMs += tickMs;

                                if (useLegacyScan) {
                                    isScanned = bluetoothAdapter.startLeScan(legacyScanCallback);
                                } else {

                                    isScanned = true;  // LollipopからはvoidのためBLEとしては常に成功を返す

                                    new RealmManager(context);

                                    List<AvailableDevice> newList = AvailableDevice.getAll(RealmManager.getRealm());

                                    // Compared with the list the current filters were built from,
                                    // so a change in Realm forces a rebuild.
                                    boolean availableDeviceChanged = !newList.equals(deviceList);
                                    Logger.logFormat("Scanner run availableDeviceChanged|" + (newList != null ? newList.size() : "null") + "," + (deviceList != null ? deviceList.size() : "null") + "," + availableDeviceChanged);

                                    // A restart happens on the first scan tick after a pause,
                                    // Bluetooth off or an error, once 30 s have passed, or when
                                    // the list changed. Math.abs also triggers it if the clock
                                    // moved backwards; with lastScanTimeMs still 0, the gap is
                                    // always large enough.
                                    if (!startLEScan ||
                                            Math.abs(lastScanTimeMs - System.currentTimeMillis()) >= rescanIntervalMs ||
                                            availableDeviceChanged) {

                                        startLEScan = true;
                                        lastScanTimeMs = System.currentTimeMillis();
                                        // The list the new filters are built from, also where
                                        // createScanFilters builds none.
                                        deviceList = newList;

                                        // Stopping first avoids starting the same callback twice.
                                        leScanner.stopScan(scanCallback);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            scanFilters = createScanFilters();
                                        }
                                        leScanner.startScan(scanFilters, scanSettings, scanCallback);
                                    }
                                }
                            } else {

                                // Pause ticks count as success, so they are not reported as
                                // errors. Clearing startLEScan makes the next scan tick call
                                // startScan again.
                                lastPauseMs += tickMs;
                                isScanned = true;

                                if (!useLegacyScan) {

                                    startLEScan = false;

                                    try {
                                        leScanner.stopScan(scanCallback);
                                    }catch (Exception ex){
                                        Logger.logError("", ex);
                                    }
                                }
                            }
                        }

                        String log = "bluetoothState:" + state + " isBluetoothEnable:" + bleIsEnable + " isScanned:" + isScanned;
                        LanraDorUtils.logLib(log);

                        // A tick that scanned or paused, or that ran while the adapter was turning
                        // on, reports onStopError. One with Bluetooth off, or where the legacy
                        // start failed, reports onScanError.
                        if (isScanned || state == BluetoothAdapter.STATE_TURNING_ON) {

                            if (listener != null) {
                                listener.onStopError(TGCErrorCode.TGCErrorCodeBluetooth);
                            }
                        } else {

                            if (listener != null) {
                                listener.onScanError(TGCErrorCode.TGCErrorCodeBluetooth);
                            }
                        }
                    }

                    sleep(tickMs);

                    // Sent after every tick while scanning is still on.
                    if (scanning) {
                        if (listener != null) {
                            listener.onScanStopped();
                        }
                    }

                    // Each legacy scan lasts one tick: it is started under the lock and stopped
                    // here after the sleep.
                    if (bleIsEnable && useLegacyScan) {
                        synchronized (this) {
                            bluetoothAdapter.stopLeScan(legacyScanCallback);
                        }

                        sleepCycles += 1;

                        if (sleepCycles > 9) {
                            sleepCycles = 0;
                            sleep(tickMs);
                        }
                    }
                }

            } catch (InterruptedException e) {
                Logger.logError("", e);

            } catch (Exception e) {
                Logger.logError("", e);
                LanraDorUtils.logLib(Log.getStackTraceString(e));

                shouldRestart = true;
                startLEScan = false;
                // One tick's pause before the restart, so an error that recurs doesn't spin.
                try {
                    sleep(tickMs);
                } catch (InterruptedException ie) {
                    // An interrupt during this pause means stopScanning was called, so the restart
                    // is dropped.
                    shouldRestart = false;
                }

            } finally {

                try {
                    if (useLegacyScan) {
                        bluetoothAdapter.stopLeScan(legacyScanCallback);
                    } else {
                        leScanner.stopScan(scanCallback);
                    }
                }catch (Exception ex){
                    Logger.logError("", ex);
                    LanraDorUtils.logLib(Log.getStackTraceString(ex));
                }
            }

        } while (shouldRestart);
    }
}
