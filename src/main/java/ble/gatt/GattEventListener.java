package ble.gatt;

import android.bluetooth.BluetoothGatt;

import gattmodel.ReadResult;
import gattmodel.WriteResult;

import java.util.List;

/**
 * Every callback receives the GattConnection it came from plus an int named uuid. onDataReceived
 * is the only callback that returns a value, so a subclass must decide that boolean.
 */
public abstract class GattEventListener {
    public abstract void onServicesDiscovered(GattConnection connection, int uuid, List services);
    public abstract void onCharacteristicRead(GattConnection connection, int uuid, ReadResult characteristic);
    public abstract void onCharacteristicWrite(GattConnection connection, int uuid, WriteResult characteristic);
    public abstract void onConnected(GattConnection connection, int uuid);
    public abstract boolean onDataReceived(GattConnection connection, int uuid, int state, byte[] data);
    public abstract void onGattReady(GattConnection connection, int uuid, BluetoothGatt gatt);
    public abstract void onDisconnected(GattConnection connection, int uuid);
    public abstract void onNotification(GattConnection connection, int uuid, byte[] data);
    public abstract void onIndication(GattConnection connection, int uuid, byte[] data);
}
