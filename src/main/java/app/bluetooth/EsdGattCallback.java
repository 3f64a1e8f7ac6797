/*
 * Adapts Android GATT client callbacks into calls on a GattOperationListener, logging the entry to
 * and exit from each callback. Connection-state, write, descriptor-write, MTU, RSSI, notification
 * and service-discovery events become the listener's narrower methods. Read, PHY and
 * reliable-write results are only logged. Every listener call is made while holding one lock, and
 * only if the listener reference is still set, so close() can detach the listener from any thread.
 * Service discovery picks a write and a notify characteristic from one of two known services and
 * reports them as a pair, or reports that none were found.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import bluetooth.callbacks.GattOperationListener;

final class EsdGattCallback extends BluetoothGattCallback {
    /**
     * Guards gattCallback. The clearing in close() and every check that leads to a listener call
     * synchronize on this object, so close() cannot run between a null check and the call that
     * follows it.
     */
    private final Object lock = new Object();

    /**
     * Receives the translated events and becomes null after close(), after which every callback
     * only logs. In this class it is set only by the constructor and cleared only by close().
     */
    private GattOperationListener gattCallback;

    /**
     * No null check is made here; a null listener behaves exactly as if close() had already run.
     */
    EsdGattCallback(GattOperationListener gattCallback) {
        this.gattCallback = gattCallback;
    }

    /**
     * Because close() takes the same lock as the callbacks, it waits for a listener call already
     * in progress to return, and once it returns no further listener call starts. A listener that
     * calls close() from inside a callback does not deadlock, since Java monitors are reentrant.
     */
    void close() {
        Logger.e("EsdBluetoothGattCallback.close entering");
        synchronized (lock) {
            gattCallback = null;
        }
        Logger.e("EsdBluetoothGattCallback.close leaving");
    }

    /**
     * Earlier Android versions call this overload, and the value is taken from the characteristic.
     * Android 13 and later call the overload with the value parameter below. Both forward to
     * onGattDataReadFromCharacteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) entering");
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) - Characteristic UUID: %s", characteristic.getUuid().toString()));
        synchronized (lock) {
            if (gattCallback != null) {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) - calling IGattCallback.onGattDataReadFromCharacteristic");
                // This overload has no value parameter, so the bytes are taken from the
                // characteristic object as it stands when the callback runs.
                gattCallback.onGattDataReadFromCharacteristic(characteristic.getValue());
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) - finished calling IGattCallback.onGattDataReadFromCharacteristic");
            } else {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) - no gatt callback");
            }
        }
        Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic) leaving");
    }

    /**
     * The read result is logged with its status and never passed to the listener, so a
     * characteristic read produces no listener event.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status) entering (UUID: %s, Status: %d)", characteristic.getUuid().toString(), status));

        Logger.e("EsdBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status) leaving");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.e("EsdBluetoothGattCallback.onCharacteristicWrite entering");
        synchronized (lock) {
            if (gattCallback != null) {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicWrite - calling IGattCallback.onGattCharacteristicWrote");
                // Any non-zero status, for example 133 or 257, becomes
                // onGattCharacteristicWrote(false); the status value itself is not passed on.
                gattCallback.onGattCharacteristicWrote(status == 0);
                Logger.e("EsdBluetoothGattCallback.onCharacteristicWrite - finished calling IGattCallback.onGattCharacteristicWrote");
            } else {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicWrite - no gatt callback");
            }
        }
        Logger.e("EsdBluetoothGattCallback.onCharacteristicWrite leaving");
    }

    /**
     * A state change reaches the listener with status 0 or 133, and a disconnect also with status 19
     * or an unlisted status. Status 257 is only recorded and the listener is not told. Unlisted
     * statuses are also recorded to Crashlytics with both values.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onConnectionStateChange entering (Status: %d, State: %d)", status, newState));
        // Branches on status first and on newState second. Only status 0 distinguishes all four
        // states; the other statuses react at most to newState 0.
        if (status == 0) {// GATT_SUCCESS
            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - Gatt success");
            synchronized (lock) {
                if (gattCallback != null) {
                    switch (newState) {
                        // Reaching the connected state is forwarded as onGattConnected(), not
                        // as a separate connect event.
                        case 2:    // connected
                            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - calling IGattCallback.onGattConnected");
                            gattCallback.onGattConnected();
                            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - finished calling IGattCallback.onGattConnected");
                            break;
                        // Reaching the disconnected state with status 0 is forwarded as
                        // onGattDisconnected().
                        case 0:    // disconnected
                            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - calling IGattCallback.onGattDisconnected");
                            gattCallback.onGattDisconnected();
                            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - finished calling IGattCallback.onGattDisconnected");
                            break;
                        // Transitional states are ignored, so the listener hears only about
                        // reaching connected or disconnected.
                        case 1:    // connecting
                        case 3:    // disconnecting
                            break;
                        default:
                            // This record sits inside the listener null check, so after close() an
                            // unknown state with status 0 is not recorded at all.
                            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(
                                    Locale.US,
                                    "EsdBluetoothGattCallback.onConnectionStateChange - Gatt success, but unknown state " +
                                            "(State: %d)",
                                    newState)));
                            break;
                    }
                } else {
                    Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - no gatt callback");
                }
            }

        } else if (status == 257) {  // GATT_FAILURE
            // Status 257 takes no lock and does not examine newState, so even a disconnect with
            // this status never reaches onGattDisconnected().
            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - Gatt failure (Time to restart the application)");
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(
                    Locale.US, "EsdBluetoothGattCallback.onConnectionStateChange - Gatt failure (State: %d)", newState)));
        } else if (status == 19) {
            // A disconnect with status 19 is forwarded as onGattDisconnected().
            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - Gatt generic error code 19 (disconnected by device)");
            // With status 19, any newState other than 0 is only logged.
            if (newState == 0) {    // disconnected
                notifyDisconnected();
            }
        } else if (status == 133) {
            Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - Gatt generic error code 133");

            // Status 133 is passed on as onGattError() with no arguments.
            synchronized (lock) {
                // newState is ignored here. For example, status 133 with newState 0 and status 133
                // with newState 2 both give one onGattError() and no onGattDisconnected().
                if (gattCallback != null) {
                    Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - calling IGattCallback.onGattError");
                    gattCallback.onGattError();
                    Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - finished calling IGattCallback.onGattError");
                } else {
                    Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - no gatt callback");
                }
            }
        } else {
            // Unlisted statuses are recorded even when the listener is gone, unlike the status-0
            // unknown-state record. For example, a status of 5 with newState 0 is recorded and
            // then onGattDisconnected() is called, while a status of 5 with newState 2 is only
            // recorded.
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(
                    Locale.US,
                    "EsdBluetoothGattCallback.onConnectionStateChange - Unknown error code (Status: %d, State: %d)",
                    status,
                    newState)));
            if (newState == 0) {    // disconnected
                notifyDisconnected();
            }
        }
        Logger.e("EsdBluetoothGattCallback.onConnectionStateChange leaving");
    }

    /**
     * Called only from the status-19 and unlisted-status branches, which is why its log lines
     * carry the onConnectionStateChange name. It performs the same lock-and-check as the status-0
     * disconnect case.
     */
    private void notifyDisconnected() {
        synchronized (lock) {
            if (gattCallback != null) {
                Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - calling IGattCallback.onGattDisconnected");
                gattCallback.onGattDisconnected();
                Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - finished calling IGattCallback.onGattDisconnected");
            } else {
                Logger.e("EsdBluetoothGattCallback.onConnectionStateChange - no gatt callback");
            }
        }
    }

    /**
     * Descriptor reads are logged with their status and never reach the listener.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status) entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));

        Logger.e("EsdBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status) leaving");
    }

    /**
     * Forwards the result of every descriptor write, whatever its UUID. Status 0 gives
     * onGattDescriptorWrote(true), and anything else gives false.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onDescriptorWrite entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));
        synchronized (lock) {
            if (gattCallback != null) {
                Logger.e("EsdBluetoothGattCallback.onGattDescriptorWrite - calling IGattCallback.onDescriptorWrote");
                gattCallback.onGattDescriptorWrote(status == 0);
                Logger.e("EsdBluetoothGattCallback.onGattDescriptorWrite - finished calling IGattCallback.onDescriptorWrote");
            } else {
                Logger.e("EsdBluetoothGattCallback.onGattDescriptorWrite - no gatt callback");
            }
        }
        Logger.e("EsdBluetoothGattCallback.onDescriptorWrite leaving");
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onMtuChanged entering (Mtu: %d, Status: %d)", mtu, status));
        // The negotiated mtu value is not passed on. Success calls onGattMtuChanged() and any
        // other status calls onGattMtuNotChanged().
        synchronized (lock) {
            if (gattCallback != null) {
                // BluetoothGatt.GATT_SUCCESS is 0, the same value the other callbacks compare
                // against literally.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.e("EsdBluetoothGattCallback.onMtuChanged - calling IGattCallback.onGattMtuChanged");
                    gattCallback.onGattMtuChanged();
                    Logger.e("EsdBluetoothGattCallback.onMtuChanged - finished calling IGattCallback.onGattMtuChanged");
                } else {
                    Logger.e("EsdBluetoothGattCallback.onMtuChanged - calling IGattCallback.onGattMtuNotChanged");
                    gattCallback.onGattMtuNotChanged();
                    Logger.e("EsdBluetoothGattCallback.onMtuChanged - finished calling IGattCallback.onGattMtuNotChanged");
                }
            } else {
                Logger.e("EsdBluetoothGattCallback.onMtuChanged - no gatt callback");
            }
        }

        Logger.e("EsdBluetoothGattCallback.onMtuChanged leaving");
    }

    /**
     * PHY read results are only logged.
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onPhyRead entering (txPhy: %d, rxPhy: %d, Status: %d)", txPhy, rxPhy, status));

        Logger.e("EsdBluetoothGattCallback.onPhyRead entering");
    }

    /**
     * PHY updates are only logged; the listener is not told about the new PHY values.
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onPhyUpdate entering (txPhy: %d, rxPhy: %d, Status: %d)", txPhy, rxPhy, status));

        Logger.e("EsdBluetoothGattCallback.onPhyUpdate entering");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onReadRemoteRssi entering (RSSI: %d, Status: %d)", rssi, status));
        synchronized (lock) {
            if (gattCallback != null) {
                // A failed RSSI read reaches no listener method at all. Writes and MTU changes, by
                // contrast, report failure as false or as onGattMtuNotChanged().
                if (status == 0) {
                    Logger.e("EsdBluetoothGattCallback.onReadRemoteRssi - calling IGattCallback.onGattReadRssi");
                    gattCallback.onGattReadRssi(rssi);
                    Logger.e("EsdBluetoothGattCallback.onReadRemoteRssi - finished calling IGattCallback.onGattReadRssi");
                }
            } else {
                Logger.e("EsdBluetoothGattCallback.onReadRemoteRssi - no gatt callback");
            }
        }

        Logger.e("EsdBluetoothGattCallback.onReadRemoteRssi entering");
    }

    /**
     * Reliable-write completion is only logged, whatever its status.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onReliableWriteCompleted entering (Status: %d)", status));

        Logger.e("EsdBluetoothGattCallback.onReliableWriteCompleted entering");
    }

    /**
     * With a non-success status the listener is told that no usable characteristics were found.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onServicesDiscovered entering (Status: %d)", status));
        BluetoothGattCharacteristic writeCharacteristic = null;
        BluetoothGattCharacteristic notifyCharacteristic = null;

        // With a failure status no service is scanned, so nothing counts as discovered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // All services are walked without stopping at a match, so if both known services are
            // present the one listed later overwrites earlier picks. With the main service first
            // and the second service after it, both locals end on the second service's
            // characteristic. With the second service first, the main service replaces the write
            // characteristic, and replaces the notify one only if enabling notification succeeds.
            for (BluetoothGattService service : gatt.getServices()) {
                Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.OnServicesDiscovered - Service UUID: %s", service.getUuid().toString()));
                // Characteristics of every service are logged, including services that are not
                // matched below.
                for (BluetoothGattCharacteristic curCharacteristic : service.getCharacteristics()) {
                    Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onServicesDiscovered - Characteristic UUID: %s", curCharacteristic.getUuid().toString()));
                }
                // UUID.compareTo returns 0 exactly when the two UUIDs are equal, so this is an
                // equality test.
                if (service.getUuid().compareTo(BluetoothUuids.esdServiceUuid) == 0) {
                    for (BluetoothGattCharacteristic curCharacteristic : service.getCharacteristics()) {
                        for (BluetoothGattDescriptor curDescriptor : curCharacteristic.getDescriptors())
                            Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onServicesDiscovered - Descriptor UUID: %s", curDescriptor.getUuid().toString()));

                        // A characteristic counts as the notify one only if
                        // setCharacteristicNotification returns true, so a refused enable leaves
                        // notifyCharacteristic null and leads to the none-discovered branch. That
                        // call enables notification on the local side only; this method writes no
                        // descriptor.
                        if (curCharacteristic.getUuid().compareTo(BluetoothUuids.esdWriteCharacteristicUuid) == 0) {
                            writeCharacteristic = curCharacteristic;
                        } else if (curCharacteristic.getUuid().compareTo(BluetoothUuids.esdNotifyCharacteristicUuid) == 0)
                            if (gatt.setCharacteristicNotification(curCharacteristic, true))
                                notifyCharacteristic = curCharacteristic;
                    }
                } else if (service.getUuid().compareTo(BluetoothUuids.esdSecondServiceUuid) == 0) {
                    // The second service's characteristic is assigned to both locals without
                    // calling setCharacteristicNotification here.
                    for (BluetoothGattCharacteristic curCharacteristic : service.getCharacteristics()) {
                        for (BluetoothGattDescriptor curDescriptor : curCharacteristic.getDescriptors())
                            Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onServicesDiscovered - Descriptor UUID: %s", curDescriptor.getUuid().toString()));
                        // this service uses one characteristic for both writing and notifications
                        if (curCharacteristic.getUuid().compareTo(BluetoothUuids.esdSecondServiceCharacteristicUuid) == 0)
                            writeCharacteristic = notifyCharacteristic = curCharacteristic;
                    }
                }
            }
        }
        // A write characteristic without a notify characteristic, or the reverse, counts as
        // nothing discovered. For example, a main service whose notification enable is refused
        // ends in onGattCharacteristicsNoneDiscovered().
        if (writeCharacteristic != null && notifyCharacteristic != null) {
            Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - characteristics discovered");
            synchronized (lock) {
                if (gattCallback != null) {
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - calling IGattCallback.onGattCharacteristicsDiscovered");
                    gattCallback.onGattCharacteristicsDiscovered(writeCharacteristic, notifyCharacteristic);
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - finished calling IGattCallback.onGattCharacteristicsDiscovered");
                } else {
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - no gatt callback");
                }
            }
        } else {
            Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - no characteristics discovered");
            synchronized (lock) {
                if (gattCallback != null) {
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - calling IGattCallback.onGattCharacteristicsNoneDiscovered");
                    gattCallback.onGattCharacteristicsNoneDiscovered();
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - finished calling IGattCallback.onGattCharacteristicsNoneDiscovered");
                } else {
                    Logger.e("EsdBluetoothGattCallback.onServicesDiscovered - no gatt callback");
                }
            }
        }

        Logger.e("EsdBluetoothGattCallback.onServicesDiscovered leaving");
    }

    /**
     * The delivered value is ignored; like the older overload, this only logs the UUID and status.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, value, status) entering (UUID: %s, Status: %d)", characteristic.getUuid().toString(), status));

        Logger.e("EsdBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, value, status) leaving");
    }

    /**
     * The delivered descriptor value is ignored and only the UUID and status are logged.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status, value) entering (UUID: %s, Status: %d)", descriptor.getUuid().toString(), status));

        Logger.e("EsdBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status, value) leaving");
    }

    /**
     * Passes the value parameter directly rather than reading it back from the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) entering");
        Logger.e(String.format(Locale.US, "EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) - Characteristic UUID: %s", characteristic.getUuid().toString()));
        synchronized (lock) {
            if (gattCallback != null) {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) - calling IGattCallback.onGattDataReadFromCharacteristic");
                gattCallback.onGattDataReadFromCharacteristic(value);
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) - finished calling IGattCallback.onGattDataReadFromCharacteristic");
            } else {
                Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) - no gatt callback");
            }
        }

        Logger.e("EsdBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic, value) leaving");
    }
}
