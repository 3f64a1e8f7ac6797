/*
 * Holds one BluetoothDevice2 built in the constructor and forwards every public call to it
 * unchanged, including connection control, writes, notification, reset, bonding and configuration
 * setters, adding no state or checks of its own.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public class GattConnection {
    private final BluetoothDevice2 client;

    public GattConnection(Context context, BluetoothDevice device) {
        // Passing this gives the wrapped object a reference back to this connection; every
        // GattEventListener callback takes a GattConnection argument.
        this.client = new BluetoothDevice2(this, context, device);
    }

    public void connect() {
        this.client.connect();
    }

    public void disconnect() {
        this.client.disconnect();
    }

    public void close() {
        this.client.close();
    }

    public void write(byte[] data) {
        this.client.write(data);
    }

    public void setNotifyEnabled(boolean isEnabled) {
        this.client.setNotifyEnabled(isEnabled);
    }

    public void requestReset() {
        this.client.requestReset();
    }

    public void requestBond() {
        this.client.requestBond();
    }

    public void setListener(GattEventListener listener) {
        this.client.setListener(listener);
    }

    public void setCallback(BluetoothGattCallback callback) {
        this.client.setCallback(callback);
    }

    public void setTimeout(long timeout) {
        this.client.setTimeout(timeout);
    }

    public void setMtu(int mtu) {
        this.client.setMtu(mtu);
    }
}
