package bluetooth.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public interface DeviceScanListener {
    /**
     * Delivers one descriptor read together with its status, read and write flags, type and raw
     * value bytes.
     */
    void onDescriptorRead(BluetoothDevice device, int status, BluetoothGattDescriptor descriptor, boolean readable, boolean writable, int type, byte[] data);
    void onDeviceBonded(BluetoothDevice device, int bondState);
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceFound(BluetoothDevice device);
    void onDeviceNameChanged(BluetoothDevice device, boolean nameMatches);
    void onServiceDiscovered(BluetoothGattService service, boolean hasCharacteristics);
}
