package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Thin wrapper: every method forwards to the one BluetoothDevice2, which is given a reference back
 * to this wrapper.
 */
public class GattConnection {
    private final BluetoothDevice2 device2;

    /**
     * The BluetoothDevice2 is created here and never replaced, because the field is final.
     */
    public GattConnection(Context context, BluetoothDevice device) {
        this.device2 = new BluetoothDevice2(this, context, device);
    }

    public void connect() {
        this.device2.connect();
    }

    public void disconnect() {
        this.device2.disconnect();
    }

    public void close() {
        this.device2.close();
    }

    public void write(byte[] data) {
        this.device2.write(data);
    }

    public void setNotifyEnabled(boolean isEnabled) {
        this.device2.setNotifyEnabled(isEnabled);
    }

    public void requestReset() {
        this.device2.requestReset();
    }

    public void requestBond() {
        this.device2.requestBond();
    }

    public void setListener(GattEventListener listener) {
        this.device2.setListener(listener);
    }

    public void setCallback(BluetoothGattCallback callback) {
        this.device2.setCallback(callback);
    }

    public void setTimeout(long timeout) {
        this.device2.setTimeout(timeout);
    }

    public void setMtu(int mtu) {
        this.device2.setMtu(mtu);
    }
}
