/*
 * Collects the distinct advertised device names seen during a BLE scan, each with the RSSI of its
 * first sighting, and records whether the scan failed. onScanResult skips advertisements with no
 * scan record, no name or no advertise flags. It adds a BluetoothScanResult only when containsName
 * finds no entry with the same identifier. getNames and hasFailed expose this state, and clear
 * drops the list so that later results are ignored.
 */
package app.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import bluetooth.BluetoothScanResult;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class NameListScanCallback extends ScanCallback {

    /**
     * Raw list of BluetoothScanResult entries. It becomes null after clear, and getNames then
     * returns null.
     */
    private ArrayList foundNames;
    private boolean failed;

    NameListScanCallback()
    {
        this.failed = false;
        this.foundNames = new ArrayList();
    }

    /**
     * Exact, case-sensitive comparison. If an entry is not a BluetoothScanResult, the exception is logged
     * and the name counts as absent.
     */
    private boolean containsName(String name) {
        // After clear this returns false, but onScanResult then also skips the add, so no entry
        // appears.
        if (foundNames == null)
        {
            return false;
        }

        try {

            int max = foundNames.size();

            for (int i = 0; i<max; i++) {

                BluetoothScanResult foundName = (BluetoothScanResult) foundNames.get(i);

                // Entries with an empty identifier are skipped. name is never null here because
                // onScanResult drops unnamed advertisements first.
                if (!TextUtils.isEmpty(foundName.getIdentifier())) {

                    if (foundName.getIdentifier().compareTo(name) == 0) {
                        return true;
                    }

                }

            }

        } catch (Exception e) {
            DebugLog.write(String.format(Locale.US, "BluetoothScanCallbackNames.isNamePresent exception. (%s)", e));
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    void clear() {
        foundNames = null;
    }

    boolean hasFailed() {
        return this.failed;
    }

    ArrayList getNames() {
        return this.foundNames;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        super.onScanFailed(errorCode);

        DebugLog.write("BluetoothScanCallbackNames.OnScanFailed entering");
        DebugLog.write(String.format(Locale.US, "BluetoothScanCallbackNames.OnScanFailed Error Code: %s", DebugLog.describeScanError(errorCode)));

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "BluetoothScanCallbackNames.onScanFailed (%s)", DebugLog.describeScanError(errorCode))));

        // Set for any failure code and never reset in this class, so one failure stays reported
        // for the callback's lifetime.
        this.failed = true;

        DebugLog.write("BluetoothScanCallbackNames.OnScanFailed leaving");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);

        DebugLog.write("BluetoothScanCallbackNames.OnScanResult entering");

        ScanRecord scanRecord = result.getScanRecord();

        if (scanRecord == null) {
            DebugLog.write("BluetoothScanCallbackNames.OnScanResult leaving (ScanRecord is null)");
            return;
        }

        String deviceName = scanRecord.getDeviceName();

        // getAdvertiseFlags returns -1 when the record carries no flags field, so such
        // advertisements are ignored just like unnamed ones.
        if (scanRecord.getAdvertiseFlags() == -1 || deviceName == null) {
            DebugLog.write("BluetoothScanCallbackNames.OnScanResult leaving");
            return;
        }

        DebugLog.write(String.format(Locale.US, "BluetoothScanCallbackNames.OnScanResult Found Device Name: %s, RSSI: %d", deviceName, result.getRssi()));

        // Deduplication keeps the first RSSI: a device seen at -70 and later at -50 stays listed
        // with -70.
        if (!containsName(deviceName)) {

            if (foundNames != null) {
                try {
                    foundNames.add(new BluetoothScanResult(deviceName, result.getRssi()));
                } catch (Exception e) {
                    DebugLog.write(String.format(Locale.US, "BluetoothScanCallbackNames.onScanResult exception. (%s)", e));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }

        DebugLog.write("BluetoothScanCallbackNames.OnScanResult leaving");
    }

}
