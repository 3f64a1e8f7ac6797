/*
 * Relays Android GATT server events to a DeviceScanListener, logging each entry and exit. Each
 * override calls the base-class method first. Connection changes, descriptor writes, MTU changes,
 * sent notifications and added services are then passed on when a listener is set. Read requests,
 * characteristic writes, execute-write and PHY events are only logged. The listener is set by the
 * constructor and can be dropped with clearGattServerCallback; after that, the relaying methods
 * take their no-callback branch.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import bluetooth.callbacks.DeviceScanListener;

import java.util.Locale;

final class GattServerCallbackAdapter extends BluetoothGattServerCallback {

    /**
     * Not final: it may be null from the constructor or after clearGattServerCallback, in which
     * case events are only logged.
     */
    private DeviceScanListener listener;

    /**
     * Only logs around the base-class call; read requests never reach the listener.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        Logger.e("EsdBluetoothGattServerCallback.onCharacteristicReadRequest entering");

        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

        Logger.e(("EsdBluetoothGattServerCallback.onCharacteristicReadRequest leaving"));
    }

    /**
     * Characteristic writes are likewise only logged; the value bytes are not passed to the
     * listener.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Logger.e("EsdBluetoothGattServerCallback.onCharacteristicWriteRequest entering");

        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

        Logger.e(("EsdBluetoothGattServerCallback.onCharacteristicWriteRequest leaving"));
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Read once into a local so the null check and the call use the same reference even if
        // clearGattServerCallback runs in between.
        DeviceScanListener gattServerCallback = listener;

        Logger.e(String.format(Locale.US, "EsdBluetoothGattServerCallback.onConnectionStateChange entering (Status: %d, New State: %d)", status, newState));

        super.onConnectionStateChange(device, status, newState);

        if (gattServerCallback != null) {
            // Only connected and disconnected are relayed; other states, such as connecting or
            // disconnecting, fall to default and are dropped.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange - calling IGattServerCallback.onGattServerConnected");

                    gattServerCallback.onGattServerConnected(device);

                    Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange - finished calling IGattServerCallback.onGattServerConnected");
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange - calling IGattServerCallback.onGattServerDisconnected");

                    gattServerCallback.onGattServerDisconnected(device);

                    Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange - finished calling IGattServerCallback.onGattServerDisconnected");
                    break;

                default:
                    break;
            }
        } else {
            Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange no gatt server callback");
        }

        Logger.e("EsdBluetoothGattServerCallback.onConnectionStateChange leaving");
    }

    /**
     * Only logged, like characteristic read requests.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        Logger.e("EsdBluetoothGattServerCallback.onDescriptorReadRequest entering");

        super.onDescriptorReadRequest(device, requestId, offset, descriptor);

        Logger.e(("EsdBluetoothGattServerCallback.onDescriptorReadRequest leaving"));
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Same local snapshot as in onConnectionStateChange.
        DeviceScanListener gattServerCallback = listener;

        // descriptor is dereferenced here for its UUID, so a null descriptor throws before the
        // listener is reached.
        Logger.e(String.format(Locale.US, "EsdBluetoothGattServerCallback.onDescriptorWriteRequest entering (Request ID: %d, UUID: %s)", requestId, descriptor.getUuid().toString()));

        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

        if (gattServerCallback != null) {
            Logger.e("EsdBluetoothGattServerCallback.onDescriptorWriteRequest - Calling IGattServerCallback.onGattServerDescriptorWriteRequest");

            // Every argument is forwarded unchanged, including requestId, responseNeeded and
            // offset, so the listener gets all the details of the request.
            gattServerCallback.onGattServerDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            Logger.e("EsdBluetoothGattServerCallback.onDescriptorWriteRequest - Finished calling IGattServerCallback.onGattServerDescriptorWriteRequest");
        } else {
            Logger.e("EsdBluetoothGattServerCallback.onDescriptorWriteRequest - No gatt server callback");
        }

        Logger.e("EsdBluetoothGattServerCallback.onDescriptorWriteRequest leaving");
    }

    /**
     * Only logged around the base-class call; nothing is forwarded.
     */
    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        Logger.e("EsdBluetoothGattServerCallback.onExecuteWrite entering");

        super.onExecuteWrite(device, requestId, execute);

        Logger.e(("EsdBluetoothGattServerCallback.onExecuteWrite leaving"));
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        DeviceScanListener gattServerCallback = listener;

        Logger.e(String.format(Locale.US, "EsdBluetoothGattServerCallback.onMtuChanged entering (Mtu: %d)", mtu));

        super.onMtuChanged(device, mtu);

        if (gattServerCallback != null) {
            Logger.e("EsdBluetoothGattServerCallback.onMtuChanged - calling IGattServerCallback.onGattServerMtuChanged");

            // The new MTU value is passed on exactly as received.
            gattServerCallback.onGattServerMtuChanged(device, mtu);

            Logger.e("EsdBluetoothGattServerCallback.onMtuChanged - finished calling IGattServerCallback.onGattServerMtuChanged");
        } else {
            Logger.e("EsdBluetoothGattServerCallback.onMtuChanged no gatt server callback");
        }

        Logger.e("EsdBluetoothGattServerCallback.onMtuChanged leaving");
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        DeviceScanListener gattServerCallback = listener;

        Logger.e(String.format(Locale.US, "EsdBluetoothGattServerCallback.onNotificationSent entering (Status: %d)", status));

        super.onNotificationSent(device, status);

        if (gattServerCallback != null) {
            Logger.e("EsdBluetoothGattServerCallback.onNotificationSent - calling IGattServerCallback.onGattServerNotificationSent");

            // The int status is reduced to a boolean that is true only for
            // BluetoothGatt.GATT_SUCCESS, so the listener cannot tell different failure codes
            // apart.
            gattServerCallback.onGattServerNotificationSent(device, status == BluetoothGatt.GATT_SUCCESS);

            Logger.e("EsdBluetoothGattServerCallback.onNotificationSent - finished calling IGattServerCallback.onGattServerNotificationSent");
        } else {
            Logger.e("EsdBluetoothGattServerCallback.onNotificationSent no gatt server callback");
        }

        Logger.e("EsdBluetoothGattServerCallback.onNotificationSent leaving");
    }

    /**
     * PHY reads and updates are only logged around the base-class call.
     */
    @Override
    public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
        Logger.e("EsdBluetoothGattServerCallback.onPhyRead entering");

        super.onPhyRead(device, txPhy, rxPhy, status);

        Logger.e(("EsdBluetoothGattServerCallback.onPhyRead entering"));
    }

    @Override
    public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
        Logger.e("EsdBluetoothGattServerCallback.onPhyUpdate entering");

        super.onPhyUpdate(device, txPhy, rxPhy, status);

        Logger.e(("EsdBluetoothGattServerCallback.onPhyUpdate entering"));
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        DeviceScanListener gattServerCallback = listener;

        Logger.e(String.format(Locale.US, "EsdBluetoothGattServerCallback.onServiceAdded entering (Status: %d)", status));

        super.onServiceAdded(status, service);

        if (gattServerCallback != null) {
            Logger.e("EsdBluetoothGattServerCallback.onServiceAdded - calling IGattServerCallback.onGattServerServiceAdded");

            // Same status-to-boolean mapping as in onNotificationSent.
            gattServerCallback.onGattServerServiceAdded(service, status == BluetoothGatt.GATT_SUCCESS);

            Logger.e("EsdBluetoothGattServerCallback.onServiceAdded - finished calling IGattServerCallback.onGattServerServiceAdded");
        } else {
            Logger.e("EsdBluetoothGattServerCallback.onServiceAdded no gatt server callback");
        }

        Logger.e("EsdBluetoothGattServerCallback.onServiceAdded leaving");
    }

    /**
     * After this, every relaying callback takes its no-callback branch and only logs.
     */
    void clearGattServerCallback() {
        listener = null;
    }

    /**
     * listener may be null; every relaying method checks it before calling.
     */
    GattServerCallbackAdapter(DeviceScanListener listener) {
        this.listener = listener;
    }
}
