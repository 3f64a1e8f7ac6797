package bluetooth.callbacks;

import android.bluetooth.BluetoothGatt;

public interface GattConnectionListener {
    public void onGattConnected(BluetoothGatt gatt);
    public void onGattDisconnected();
    /**
     * Receives the MTU value reported after an MTU change.
     */
    public void onMtuChanged(int newMtu);
}
