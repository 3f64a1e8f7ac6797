/*
 * Receives GATT server events for connected devices: descriptor write requests, MTU changes,
 * connects and disconnects, notification send results and service-add results.
 */
package bluetooth.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public interface DeviceScanListener {
    /**
     * requestId and offset come with the request so that a reply, when responseNeeded is true, can
     * match it.
     */
    void onGattServerDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value);
    void onGattServerMtuChanged(BluetoothDevice device, int mtu);
    void onGattServerDisconnected(BluetoothDevice device);
    void onGattServerConnected(BluetoothDevice device);
    void onGattServerNotificationSent(BluetoothDevice device, boolean success);
    void onGattServerServiceAdded(BluetoothGattService service, boolean success);
}
