/*
 * Callbacks for each GATT client step: connect and disconnect, characteristic discovery (a write
 * and a notify characteristic, or none), MTU change results, descriptor and characteristic writes,
 * reads, RSSI and errors.
 */
package bluetooth.callbacks;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattOperationListener {
    void onGattCharacteristicsDiscovered(BluetoothGattCharacteristic writeCharacteristic, BluetoothGattCharacteristic notifyCharacteristic);
    void onGattMtuNotChanged();
    void onGattDisconnected();
    void onGattError();
    void onGattDescriptorWrote(boolean enabled);
    void onGattMtuChanged();
    void onGattCharacteristicsNoneDiscovered();
    void onGattConnected();
    void onGattReadRssi(int rssi);
    void onGattDataReadFromCharacteristic(byte[] data);
    void onGattCharacteristicWrote(boolean success);
}
