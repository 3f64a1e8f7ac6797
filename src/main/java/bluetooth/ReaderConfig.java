/*
 * Loads Bluetooth timeout settings from a raw JSON resource with Gson when constructed, and falls
 * back to built-in defaults if parsing throws or yields null. Parse errors are printed and
 * reported to Crashlytics rather than thrown. The two getters return the timeout sections of
 * whichever config was kept.
 */
package bluetooth;

import android.content.Context;

import app.util.CommonUtils;

import com.rentedex.laundrylink.bluetoothreader.data.BluetoothCommandTimeoutsData;
import com.rentedex.laundrylink.bluetoothreader.data.BluetoothReaderConfigData;
import com.rentedex.laundrylink.bluetoothreader.data.BluetoothTimeoutsData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rentedex.laundrylink.R;

public final class ReaderConfig {
    /**
     * Never null after construction. A parsed config keeps its sections exactly as read; only a
     * null result is replaced by the defaults.
     */
    private BluetoothReaderConfigData config;

    public ReaderConfig(Context context) {
        String json = readConfigText(context);
        Gson gson = createGson();
        try {
            // Any exception leaves config null, so the check below installs the defaults.
            this.config = gson.fromJson(json, BluetoothReaderConfigData.class);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (this.config == null) {
            this.config = defaultConfig();
        }
    }

    /**
     * Fallback values in milliseconds, used only when the resource does not parse into a config
     * object; both sections are created so the getters have objects to return.
     */
    private static BluetoothReaderConfigData defaultConfig() {
        BluetoothReaderConfigData data = new BluetoothReaderConfigData();
        data.BluetoothTimeouts = new BluetoothTimeoutsData();
        data.BluetoothCommandTimeouts = new BluetoothCommandTimeoutsData();
        BluetoothTimeoutsData timeouts = data.BluetoothTimeouts;
        timeouts.BluetoothTurningOnTimeoutMs = 5000;
        timeouts.ScanDurationTimeoutMs = 15000;
        timeouts.DeviceConnectionTimeoutMs = 15000;
        timeouts.WriteDataTimeoutMs = 200;
        timeouts.WaitForHandshakeTimeoutMs = 7000;
        timeouts.ClearBufferTimeoutMs = 6000;
        timeouts.RemoveBondTimeoutMs = 2000;
        timeouts.AddServiceTimeoutMs = 700;
        timeouts.ReadRssiTimeoutMs = 1000;
        timeouts.MultipleResponseDataTimeoutMs = 7000;
        timeouts.DiscoverCharacteristicsTimeoutMs = 7000;
        timeouts.CloseGattTimeoutMs = 5000;
        timeouts.BlufiNegotiateSecurityTimeoutMs = 5000;
        timeouts.BlufiDeviceVersionTimeoutMs = 500;
        timeouts.WaitForWriteDescriptorTimeoutMs = 5000;
        timeouts.WaitForPeripheralToSubscribeMs = 3000;
        BluetoothCommandTimeoutsData cmdTimeouts = data.BluetoothCommandTimeouts;
        cmdTimeouts.SendHandshakeTimeoutMs = 10000;
        cmdTimeouts.CyclePriceTimeoutMs = 7000;
        cmdTimeouts.StartMachineSessionTimeoutMs = 7000;
        cmdTimeouts.StartMachineCycleTimeoutMs = 12000;
        cmdTimeouts.ManagementCardTimeoutMs = 7000;
        return data;
    }

    /**
     * A plain Gson, so JSON keys must match the data classes' field names exactly, such as the
     * capitalized names set in defaultConfig.
     */
    private static Gson createGson() {
        GsonBuilder gson = new GsonBuilder();
        return gson.create();
    }

    /**
     * Reads the reader_config raw resource bundled with the app.
     */
    private static String readConfigText(Context context) {
        return CommonUtils.readRawResource(context, R.raw.reader_config);
    }

    public BluetoothCommandTimeoutsData getCommandTimeouts() {
        return this.config.BluetoothCommandTimeouts;
    }

    public BluetoothTimeoutsData getBluetoothTimeouts() {
        return this.config.BluetoothTimeouts;
    }
}
