package ble.gatt;

import android.bluetooth.BluetoothGatt;

import gattmodel.ReadResult;
import gattmodel.WriteResult;

import java.util.List;

/**
 * Every callback receives the GattConnection it came from. onGattNotification is the only callback
 * that returns a value, so a subclass must decide that boolean.
 */
public abstract class GattEventListener {
    public abstract void onDeviceScanResult(GattConnection connection, int status, List services);
    public abstract void onDeviceStatusResponse(GattConnection connection, int status, ReadResult response);
    public abstract void onDeviceVersionResponse(GattConnection connection, int status, WriteResult response);
    public abstract void onError(GattConnection connection, int status);
    public abstract boolean onGattNotification(GattConnection connection, int type, int subType, byte[] data);
    public abstract void onGattPrepared(GattConnection connection, int status, BluetoothGatt gatt);
    public abstract void onNegotiateSecurityResult(GattConnection connection, int status);
    public abstract void onPostCustomDataResult(GattConnection connection, int status, byte[] data);
    public abstract void onReceiveCustomData(GattConnection connection, int status, byte[] data);
}
