/*
 * Runs one blocking Bluetooth LE scan on the calling thread: it gets the scanner through the
 * system service, starts a low-latency scan, sleeps for timeoutMs, stops the scan and copies the
 * names the callback gathered into the list getDevices returns. The failed holder is reset at the
 * start, set on each early exit, and after a full run takes the callback's failure state.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import app.util.BooleanHolder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Scans for a fixed time and collects every advertised name with its first RSSI. The caller checks
 * the permissions first.
 */
final class DeviceScan {
    /**
     * Holds only the last scan's results; it is cleared at each start, so an early exit leaves it
     * empty, and getDevices hands out this same list.
     */
    private final ArrayList devices = new ArrayList();

    /**
     * @param failed set true when the scan could not run or the platform reported a failure
     */
    void scan(int timeoutMs, Context context, BooleanHolder failed) {
        DebugLog.write("EsdBluetoothDeviceScan.scan entering");

        failed.setValue(false);
        devices.clear();

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        // A null manager or adapter also ends in a null scanner, so the single check below covers
        // all three.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

        if (bluetoothLeScanner == null) {
            failed.setValue(true);
            DebugLog.write("EsdBluetoothDeviceScan.scan leaving (Could not get bluetooth le scanner)");
            return;
        }

        // Report delay 0 delivers each result as it comes instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // A filter with no criteria matches every advertiser.
        filters.add(new ScanFilter.Builder().build());
        NameListScanCallback scanCallback = new NameListScanCallback();

        try {
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            failed.setValue(true);
            DebugLog.write(String.format(Locale.US, "EsdBluetoothDeviceScan.scan leaving (Scan could not be started: %s)", e));
            return;
        }

        try {
            // An interrupt ends the wait early; the flag is restored and the scan is still
            // stopped.
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        try {
            // A failure to stop is reported but does not mark the scan failed.
            bluetoothLeScanner.stopScan(scanCallback);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            DebugLog.write(String.format(Locale.US, "EsdBluetoothDeviceScan.scan - Scan could not be stopped (%s)", e));
        }

        failed.setValue(scanCallback.hasFailed());
        devices.addAll(scanCallback.getNames());
        scanCallback.clear();

        DebugLog.write("EsdBluetoothDeviceScan.scan leaving");
    }

    /**
     * The names found by the last scan, as BluetoothScanResult.
     */
    ArrayList getDevices() {
        return devices;
    }
}
