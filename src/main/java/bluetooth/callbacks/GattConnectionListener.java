/*
 * Callbacks for a Blufi GATT link: connected with its BluetoothGatt, disconnected, and RSSI read.
 */
package bluetooth.callbacks;

import android.bluetooth.BluetoothGatt;

public interface GattConnectionListener {
    public void onBlufiGattConnected(BluetoothGatt gatt);
    public void onBlufiGattDisconnected();
    public void onBlufiGattReadRssi(int rssi);
}
