/*
 * Runs one blocking Bluetooth LE scan for a device whose advertised name matches a given name,
 * then exposes the matched device and its signal strength. scanForDevice first checks for an
 * adapter and the location or scan permissions. It then starts a low-latency scan with a
 * TargetDeviceScanCallback that shares this object's deviceFoundEvent latch. It polls that latch
 * in 100 ms steps until the callback opens it, the timeout passes or cancelScan is called. It then
 * stops the scan, searches the system log for stop entries, and copies the callback's device, RSSI
 * or error code into its fields and the two BooleanHolder flags.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.ExceptionMonitor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

final class BluetoothScanner {

    /**
     * Latch handed to the scan callback, which opens it on a match or a scan failure, while
     * scanForDevice waits on it. reset swaps in a new closed latch, so a callback built from the
     * old one no longer signals this scanner.
     */
    private BooleanLatch deviceFoundEvent = new BooleanLatch(false);
    private int rssi;
    private DeviceConnection result;
    /**
     * volatile so that a cancelScan call made on another thread is seen by the polling loop, which
     * exits within one 100 ms wait.
     */
    private volatile boolean cancelled;

    BluetoothScanner()
    { }

    /**
     * Returns null when the system has no BluetoothManager service, and scanForDevice reports that
     * as a startup error.
     */
    private BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            return manager.getAdapter();
        }

        return null;
    }

    /**
     * Only sets the flag. A running scanForDevice notices it at its next loop check and still
     * stops the scan and copies out the callback's result.
     */
    void cancelScan() {
        DebugLog.write("EsdBluetoothScan.cancelScan entering");
        cancelled = true;
        DebugLog.write("EsdBluetoothScan.cancelScan leaving");
    }

    /**
     * Resets the object
     */
    void reset()
    {
        // cancelled is left alone here because scanForDevice clears it itself on entry.
        result = null;
        rssi = 0;
        deviceFoundEvent = new BooleanLatch(false);
    }

    /**
     * @return The scan result
     */
    DeviceConnection getResult() {
        return result;
    }

    /**
     * @return The rssi of the device
     */
    int getRssi()
    {
        return rssi;
    }

    /**
     * @param scanFilter Name of the device to look for
     * @param timeout max scan time in millisecond
     * @param startupError Error that can occur if the scan cannot start
     * @param logError Error that is set when the scan callback could not be registered
     */
    void scanForDevice(String scanFilter, int timeout, Context context, BooleanHolder startupError, BooleanHolder logError)
    {
        // Low latency with a report delay of zero makes the system deliver each advertisement at
        // once to onScanResult rather than in batches.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // An empty filter matches every advertiser, so the name match happens in
        // TargetDeviceScanCallback.
        final ScanFilter filter = new ScanFilter.Builder().build();
        ArrayList<ScanFilter> filters;
        ExceptionMonitor systemLogMonitor;
        BluetoothAdapter bluetoothAdapter;
        BluetoothLeScanner bluetoothLeScanner;
        // System log lines that mark a scan start or a scanner registration. They are handed to
        // the monitor together with the latch once the scan has begun.
        final String searchTerms[] = new String[] {
                "BluetoothLeScanner: Start Scan",
                "BluetoothLeScanner( 7861): onClientRegistered()",
                "BluetoothLeScanner: Start Scan with callback",
                "BluetoothLeScanner: onScannerRegistered()",
                "BluetoothLeScanner: startRegisteration: mLeScanClients="
        };
        BooleanHolder stopLogFound;
        long scanTimeStart;
        long currentTime;
        boolean timeUp = false;
        TargetDeviceScanCallback scanCallback;

        DebugLog.write("EsdBluetoothScan.scanForDevice entering");

        filters = new ArrayList<>();
        systemLogMonitor = new ExceptionMonitor();
        stopLogFound = new BooleanHolder();

        // The flags and result are cleared first so the caller sees only this call's outcome. The
        // permission-denied returns below leave both flags false, so the caller sees neither a
        // result nor an error.
        startupError.setValue(false);
        logError.setValue(false);
        result = null;
        cancelled = false;
        Date startTime = new Date();
        filters.add(filter);

        bluetoothAdapter = getBluetoothAdapter(context);

        if (bluetoothAdapter == null)
        {
            startupError.setValue(true);
            DebugLog.write("EsdBluetoothScan.scanForDevice leaving (Could not get bluetooth adapter)");
            return;
        }

        // Android 10 and later need fine location for BLE scans, while older releases accept
        // coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            DebugLog.write("EsdBluetoothScan.scan - sdk level 29 or above detected");

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                DebugLog.write("EsdBluetoothScan.scan leaving (Permission not granted for Access Fine Location)");
                return;
            }
        }
        else
        {
            DebugLog.write("EsdBluetoothScan.scan - sdk level 28 or below detected");

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                DebugLog.write("EsdBluetoothScan.scan leaving (Permission not granted for Access Coarse Location or Access Find Location)");
                return;
            }
        }

        // From Android 12 the BLUETOOTH_SCAN permission is checked as well, after the location
        // check has passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            DebugLog.write("EsdBluetoothScan.scan - sdk level 31 or above detected");

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

                DebugLog.write("EsdBluetoothScan.scan leaving (Permission not granted for Bluetooth Scan)");
                return;
            }
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            startupError.setValue(true);
            DebugLog.write("EsdBluetoothScan.scanForDevice leaving (Could not get bluetooth le scanner)");
            return;
        }

        // The callback gets the latch instance held right now, and prepare closes it and records
        // the name to match.
        scanCallback = new TargetDeviceScanCallback(context, deviceFoundEvent);
        scanCallback.prepare(scanFilter);

        DebugLog.write("EsdBluetoothScan.scanForDevice - Initiating scan");
        try
        {
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            startupError.setValue(true);
            DebugLog.write(String.format(Locale.US, "EsdBluetoothScan.scanForDevice - Scan could not be started (%s)", e));
            DebugLog.write("EsdBluetoothScan.scanForDevice leaving (Could not start a bluetooth scan)");
            return;
        }

        DebugLog.write("EsdBluetoothScan.scanForDevice - Scan successfully initiated");

        systemLogMonitor.monitor(searchTerms, startTime, deviceFoundEvent);

        // The timeout clock starts only after the scan is running and the log monitor is set up,
        // so startup time is not counted against the timeout.
        scanTimeStart = System.currentTimeMillis();

        // scan time phase
        while (!timeUp && !cancelled)
        {
            // Each pass waits at most 100 ms, so the loop can run past the timeout by up to one
            // wait. With timeout 5000, a pass starting at 4950 ms waits until about 5050 ms, and
            // the next check ends the loop. A timeout of 0 or less ends the loop on the first
            // check.
            currentTime = System.currentTimeMillis();

            if (currentTime - scanTimeStart >= timeout) {
                timeUp = true;
                continue;
            }

            if (deviceFoundEvent != null)
            {
                // A true return means either a match or onScanFailed opening the latch. The device
                // and error checks after stopScan tell the two apart.
                if (deviceFoundEvent.awaitTimeout(100))
                {
                    DebugLog.write("EsdBluetoothScan.scanForDevice - Device found");
                    timeUp = true;
                    continue;
                }
            }
            else
            {
                DebugLog.write("EsdBluetoothScan.scanForDevice - Warning mDeviceFoundEvent is null");
                timeUp = true;
            }
        }

        DebugLog.write("EsdBluetoothScan.scanForDevice - Stopping the scan");

        try
        {
            // Stopping is attempted on every path that started the scan, including timeout and
            // cancel. A failure here is only logged.
            bluetoothLeScanner.stopScan(scanCallback);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            DebugLog.write(String.format(Locale.US, "EsdBluetoothScan.scanForDevice - Scan could not be stopped (%s)", e));
        }

        DebugLog.write("EsdBluetoothScan.scanForDevice - Scan stopped");

        // The result of the stop-entry search is only logged and changes no returned value.
        systemLogMonitor.search(new String[] { "BluetoothLeScanner: Stop Scan", "BluetoothLeScanner: Stop Scan with callback" }, startTime, stopLogFound);

        if (stopLogFound.getValue()) {
            DebugLog.write("EsdBluetoothScan.scanForDevice - Found entry in" +
                    " the system log that the scan has stopped");
        } else {
            DebugLog.write("EsdBluetoothScan.scanForDevice - Did not find" +
                    " an entry in the system log that the scan has stopped");
        }

        // A found device takes precedence over any recorded error. A timeout or cancel with
        // neither leaves result null and both flags false.
        if (scanCallback.getDevice() != null) {
            result = new DeviceConnection(scanFilter, scanCallback.getDevice());
            rssi = scanCallback.getRssi();
        } else if (scanCallback.getError() != null) {
            DebugLog.write(String.format(Locale.US, "EsdBluetoothScan.scanForDevice - Bluetooth scan" +
                    " error: %s.", scanCallback.getError()));

            // codes of TargetDeviceScanCallback.ScanError
            switch (scanCallback.getError().code)
            {
                // Code 2 (already started) becomes a startup error and code 3 (app registration
                // failed) a log error. Code 1, used for any other failure, sets neither flag.
                case 2:
                    startupError.setValue(true);
                    break;

                case 3:
                    logError.setValue(true);
                    break;

                default:
                    break;
            }
        }

        // Drops the callback's context, latch and lock only after the device and RSSI have been
        // copied out, since the callback is not used again.
        scanCallback.reset();

        DebugLog.write("EsdBluetoothScan.scanForDevice leaving");
    }

}
