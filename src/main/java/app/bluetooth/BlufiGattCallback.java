/*
 * Receives Android's BluetoothGattCallback events and logs each one, forwarding only two kinds to
 * a GattConnectionListener: connect and disconnect transitions reported with GATT_SUCCESS, and
 * successful RSSI reads. Unlike BlufiCallbackBridge, handlers run on the thread that delivers the
 * event. A listener call happens while holding lock, so close() blocks until any forwarding in
 * progress returns. Unexpected connection states and status codes are recorded to Crashlytics as
 * non-fatal exceptions rather than passed on. After close(), events are still logged but reach no
 * listener.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import bluetooth.callbacks.GattConnectionListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Public, but the constructor and close() are package-private, so only code in app.bluetooth can
 * create or close an instance.
 */
public class BlufiGattCallback extends BluetoothGattCallback {
    /**
     * Guards callback between close() and the two forwarding handlers; it is held for the whole
     * listener call.
     */
    private final Object lock = new Object();
    /**
     * Set by the constructor and cleared by close(). Nothing assigns a new listener, so a closed
     * instance stays silent for good.
     */
    private GattConnectionListener callback;

    /***
     * Creates the gatt callback that forwards events to the given listener.
     */
    BlufiGattCallback(GattConnectionListener callback){
        // A null listener is accepted and behaves like a closed instance.
        this.callback = callback;
    }

    /***
     * Closes the callbacks associated with this {@link BlufiGattCallback}.
     */
    void close(){
        Logger.e("BluetoothBlufiBluetoothGattCallback.close entering");

        synchronized (lock) {
            callback = null;
        }

        Logger.e("BluetoothBlufiBluetoothGattCallback.close leaving");
    }

    /**
     * Both onCharacteristicChanged overloads are overridden, and each only logs the UUID; the
     * changed value is neither read nor passed on.
     */
    @Override
    public void	onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) entering (Characteristic UUID: %s)", characteristic.getUuid().toString()));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) leaving");
    }

    /**
     * Read results are only logged; the characteristic's value is not used here.
     */
    @Override
    public void	onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status) entering (UUID: %s, Status: %d)", characteristic.getUuid().toString(), status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status) leaving");
    }

    /**
     * The write status is only logged; a failed write causes no listener call or retry.
     */
    @Override
    public void	onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onCharacteristicWrite entering (UUID: %s, Status: %d)", characteristic.getUuid().toString(), status));

        // This is called after writing to a characteristic. If the status code is 0, the write succeeded.

        Logger.e("BluetoothBlufiBluetoothGattCallback.onCharacteristicWrite leaving");
    }

    @Override
    public void	onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onConnectionStateChange entering (Status: %d, State: %d)", status, newState));

        // Only a GATT_SUCCESS status reaches the listener. A disconnect reported with any other
        // status, such as 19 or 133, is logged or recorded, but onBlufiGattDisconnected is not
        // called.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            synchronized (lock) {
                if (callback != null) {
                    // Of the four BluetoothProfile states, two are forwarded and the two
                    // transitional ones are dropped without a log line.
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - calling IBlufiGattCallback.onBlufiGattConnected");
                            // The BluetoothGatt handed in by the system is passed on unchanged, so
                            // the listener gets the handle for this connection.
                            callback.onBlufiGattConnected(gatt);
                            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - finished calling IBlufiGattCallback.onBlufiGattConnected");

                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            //We dont currently support this.

                            break;

                        case BluetoothProfile.STATE_DISCONNECTED:
                            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - calling IBlufiGattCallback.onBlufiGattDisconnected");
                            callback.onBlufiGattDisconnected();
                            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - finished calling IBlufiGattCallback.onBlufiGattDisconnected");

                            break;

                        case BluetoothProfile.STATE_DISCONNECTING:
                            //We dont currently support this.

                            break;
                        // Reached only for a newState outside the four BluetoothProfile states; it
                        // is recorded with the state value and the listener hears nothing.
                        default:
                            FirebaseCrashlytics.getInstance().recordException(new Exception(
                                    String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - Gatt success, but unknown state (State: %d)", newState)));

                            break;
                    }
                } else {
                    Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - no bluefi gatt callback");
                }
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            // GATT_FAILURE is both logged and recorded, with the new state in the exception
            // message.
            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - Gatt failure (Time to restart the application)");
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US, "EsdBluetoothGattCallback.onConnectionStateChange - Gatt failure (State: %d)", newState)));

        } else if (status == 19) {
            // Codes 19 and 133 are only logged and, unlike other non-success codes, are not sent
            // to Crashlytics.
            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - Gatt generic error code 19 (disconnected by device)");

        } else if (status == 133) {
            Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - Gatt generic error code 133");

        } else {
            // Every other status lands here with both status and state in the message, so unlisted
            // codes show up in crash reports.
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onConnectionStateChange - Unknown error code (Status: %d, State: %d)", status, newState)));

        }

        Logger.e("BluetoothBlufiBluetoothGattCallback.onConnectionStateChange leaving");
    }

    @Override
    public void	onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status) entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status) leaving");
    }

    @Override
    public void	onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onDescriptorWrite entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onDescriptorWrite leaving");
    }

    /**
     * The new MTU is only logged; nothing here stores it or tells the listener.
     */
    @Override
    public void	onMtuChanged(BluetoothGatt gatt, int mtu, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onMtuChanged entering (Mtu: %d, Status: %d)", mtu, status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onMtuChanged leaving");
    }

    @Override
    public void	onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onPhyRead entering (txPhy: %d, rxPhy: %d, Status: %d)", txPhy, rxPhy, status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onPhyRead entering");
    }

    @Override
    public void	onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onPhyUpdate entering (txPhy: %d, rxPhy: %d, Status: %d)", txPhy, rxPhy, status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onPhyUpdate entering");
    }

    @Override
    public void	onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onReadRemoteRssi entering (RSSI: %d, Status: %d)", rssi, status));

        // The listener is called while holding lock, so close() cannot clear it between the check
        // and the call.
        synchronized (lock) {
            if (callback != null) {
                // The null check comes before the status check, so "no blufi gatt callback" is
                // logged even for a failed read. A failed read with a listener present is dropped,
                // and its status appears only in the entry log.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.e("BluetoothBlufiBluetoothGattCallback.onReadRemoteRssi - calling IBlufiGattCallback.onBlufiGattReadRssi");
                    callback.onBlufiGattReadRssi(rssi);
                    Logger.e("BluetoothBlufiBluetoothGattCallback.onReadRemoteRssi - finished calling IBlufiGattCallback.onBlufiGattReadRssi");
                }
            } else {
                Logger.e("BluetoothBlufiBluetoothGattCallback.onReadRemoteRssi - no blufi gatt callback");
            }
        }

        Logger.e("BluetoothBlufiBluetoothGattCallback.onReadRemoteRssi entering");
    }

    @Override
    public void	onReliableWriteCompleted(BluetoothGatt gatt, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onReliableWriteCompleted entering (Status: %d)", status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onReliableWriteCompleted entering");
    }

    @Override
    public void	onServicesDiscovered(BluetoothGatt gatt, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onServicesDiscovered entering (Status: %d)", status));

        // Discovery is only listed in the log; nothing here tells the listener that services are
        // ready.
        if(status == BluetoothGatt.GATT_SUCCESS){
            // Services are read only after success. The nested loops log one line per service,
            // followed by one line for each of its characteristics.
            for(BluetoothGattService service : gatt.getServices()){
                Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.OnServicesDiscovered - Service UUID: %s", service.getUuid().toString()));

                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()){
                    Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onServicesDiscovered - Characteristic UUID: %s", characteristic.getUuid().toString()));
                }
            }
        }

        Logger.e("BluetoothBlufiBluetoothGattCallback.onServicesDiscovered leaving");
    }

    /**
     * The byte array is not read; only the characteristic UUID is logged.
     */
    @Override
    public void	onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) entering (Characteristic UUID: %s)", characteristic.getUuid().toString()));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) leaving");
    }

    /**
     * The read value is ignored, as in the other onCharacteristicRead overload.
     */
    @Override
    public void	onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, value, status) entering (UUID: %s, Status: %d)", characteristic.getUuid().toString(), status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, value, status) leaving");
    }

    /**
     * Only the descriptor UUID and status are logged; the value is not used.
     */
    @Override
    public void	onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] data){
        Logger.e(String.format(Locale.US, "BluetoothBlufiBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status, value) entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));

        Logger.e("BluetoothBlufiBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status, value) leaving");
    }
}
