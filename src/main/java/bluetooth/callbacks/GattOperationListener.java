package bluetooth.callbacks;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattOperationListener {
    /**
     * Takes two characteristics; which role each plays is set by the caller.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, BluetoothGattCharacteristic characteristic2);
    void onCharacteristicsDiscovered();
    void onConnectTimeout();
    void onDescriptorWritten();
    void onNotificationSet(boolean enabled);
    void onNotifyCompleted();
    void onServiceAdded();
    void onServicesDiscovered();
    void onStatusUpdate(int status);
    void onValueRead(byte[] data);
    /**
     * Reports only success or failure of a write, with no status code.
     */
    void onWriteResult(boolean success);
}
