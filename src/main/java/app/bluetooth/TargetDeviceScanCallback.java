/*
 * Watches BLE scan results for the first advertiser whose name equals a target name, ignoring
 * case, and signals a shared latch when it is found or when the scan fails. prepare sets the
 * target and closes the latch before the scan starts. onScanResult records the device and RSSI
 * under a StateLock and opens the latch. onScanFailed maps the platform error to a ScanError and
 * opens the latch so the waiting caller wakes early. BluetoothScanner reads getDevice, getRssi and
 * getError after stopping the scan and then calls reset.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import sync.StateLock;
import app.util.BooleanLatch;
import app.util.CommonUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Locale;

final class TargetDeviceScanCallback extends ScanCallback {

    /**
     * onScanFailed uses 1 for every platform code other than the two it maps explicitly.
     * BluetoothScanner switches on 2 and 3, so these numbers must stay in step with that switch.
     */
    public final static class ScanError
    {
        public final int code;

        public ScanError(int errorCode) {
            code = errorCode;
        }

        @Override
        public String toString()
        {
            switch (code)
            {
                case 0:
                    return "None";

                case 1:
                    return "Unknown Error";

                case 2:
                    return "Already Started";

                case 3:
                    return "Cannot Register App";

                default:
                    // Codes outside 0 to 3 print as the bare number, so code 7 gives "7".
                    return String.format(Locale.US, "%d", code);
            }
        }
    }

    private Context context;
    private BluetoothDevice device;
    private String targetName;
    private int rssi;
    private BooleanLatch deviceFoundEvent;
    private StateLock lock = new StateLock();
    private ScanError error;

    TargetDeviceScanCallback(Context context, BooleanLatch deviceFoundEvent)
    {
        this.context = context;
        this.deviceFoundEvent = deviceFoundEvent;
    }

    /**
     * Call only once the scan is stopped: the lock and latch become null, and onScanResult or
     * onScanFailed would dereference them. targetName is kept.
     */
    void reset()
    {
        context = null;
        deviceFoundEvent = null;
        device = null;
        rssi = 0;
        lock = null;
        error = null;
    }

    BluetoothDevice getDevice()
    {
        return device;
    }

    int getRssi()
    {
        return rssi;
    }

    ScanError getError()
    {
        return error;
    }


    /**
     * Closes the latch and clears device under the lock, so a match from an earlier run cannot
     * satisfy the new wait and the device == null test in onScanResult passes again.
     */
    void prepare(String targetName)
    {
        CommonUtils.awaitUninterruptibly(lock);

        try {
            this.targetName = targetName;
            deviceFoundEvent.close();
            device = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        super.onScanFailed(errorCode);

        DebugLog.write("BluetoothScanCallback.OnScanFailed entering");
        DebugLog.write(String.format(Locale.US, "BluetoothScanCallback.OnScanFailed Error Code: %s",
                DebugLog.describeScanError(errorCode)));
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "BluetoothScanCallback.onScanFailed (%s)",
                DebugLog.describeScanError(errorCode))));

        switch (errorCode)
        {
            // Only these two platform codes get their own ScanError. Every other code, such as
            // internal error or feature unsupported, becomes 1.
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                error = new ScanError(2);
                break;

            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:

                error = new ScanError(3);
                break;

            default:
                error = new ScanError(1);
                break;
        }

        // Opening the latch ends BluetoothScanner's wait at once. It tells this failure apart from
        // a match because getDevice stays null and getError is set.
        deviceFoundEvent.open();

        DebugLog.write("BluetoothScanCallback.OnScanFailed leaving");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);

        DebugLog.write("BluetoothScanCallback.OnScanResult entering");

        ScanRecord scanRecord = result.getScanRecord();

        if (scanRecord == null) {
            DebugLog.write("BluetoothScanCallback.OnScanResult leaving (ScanRecord is null)");
            return;
        }

        String deviceName = scanRecord.getDeviceName();

        if (scanRecord.getAdvertiseFlags() == -1 || deviceName == null) {

            DebugLog.write("BluetoothScanCallback.OnScanResult leaving");
            return;
        }

        DebugLog.write(String.format(Locale.US, "BluetoothScanCallback.OnScanResult Found Device Name: %s, RSSI: %d",
                deviceName, result.getRssi()));

        // The lock makes the check and set of device atomic with respect to prepare and to other
        // result callbacks.
        CommonUtils.awaitUninterruptibly(lock);

        try {

            // device == null keeps only the first match, so later advertisements of the same name
            // change neither device nor RSSI.
            if (device == null && deviceName.equalsIgnoreCase(targetName)) {

                DebugLog.write("BluetoothScanCallback.onScanResult - The device was found.");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    DebugLog.write("BluetoothScanCallback.OnScanResult - sdk level 31 or above detected");

                    // Without BLUETOOTH_CONNECT the match is not recorded and the latch stays
                    // closed. Each later matching advertisement repeats this check, and the scan
                    // otherwise runs until timeout. The finally block still unlocks.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                        DebugLog.write("BluetoothScanCallback.OnScanResult leaving (Permission not granted for Bluetooth Connect)");
                        return;
                    }
                }

                device = result.getDevice();
                rssi = result.getRssi();

                deviceFoundEvent.open();
            }
        } finally {
            lock.unlock();
        }

        DebugLog.write("BluetoothScanCallback.OnScanResult leaving");
    }

}
