/*
 * Manages one connection from this app to a device over Bluetooth, using either the Blufi client
 * or the Microchip profiles: an RFCOMM socket for a bonded device, or BLE GATT alongside a local
 * GATT server. connect runs a blocking sequence of requests. Each request is followed by a wait on
 * a BooleanLatch that a GATT client, GATT server or Blufi callback opens from another thread.
 * deviceState, guarded by stateLock, tells those callbacks which step is waiting. Once the state
 * is READY, writeData routes by profile, received data reaches the CharacteristicListener, and
 * startReadingRssi runs a polling thread. disconnect calls close, which only acts after a
 * completed connect; a failed connect undoes its own work.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import sync.StateLock;
import app.laundry.BluetoothNames;
import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ExceptionMonitor;
import app.util.ObjectHolder;
import ble.gatt.GattConnection;
import bluetooth.ReaderConfig;
import bluetooth.callbacks.CharacteristicListener;
import bluetooth.callbacks.DeviceScanListener;
import bluetooth.callbacks.GattConnectionListener;
import bluetooth.callbacks.GattOperationListener;
import bluetooth.callbacks.HandshakeListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The four listener interfaces route the GATT client, GATT server and Blufi callbacks into this
 * one object. Those callbacks arrive on other threads and talk to the blocked connect and write
 * calls only through the latches, the result flags and deviceState.
 */
final class DeviceConnection implements GattOperationListener, DeviceScanListener, HandshakeListener,
        GattConnectionListener {

    /**
     * Size of the reused buffer in processReadSocketInputStream. One read takes at most this many
     * bytes, so a longer burst reaches the listener as several onDataRead calls.
     */
    private static final int BLUETOOTH_SOCKET_INPUT_STREAM_MAXIMUM_READ_BYTES = 300;
    /**
     * Poll period of the socket read loop. Each pass waits this long on socketStopEvent, so a stop
     * request is seen within about 50 ms, and available() is checked at most about 20 times a
     * second.
     */
    private static final long BLUETOOTH_SOCKET_THREAD_IDLE_WAIT_MILLISECONDS = 50L;
    /**
     * MTU requested from the peripheral with gatt.requestMtu on the BLE path. The outcome comes
     * back through onGattMtuChanged or onGattMtuNotChanged.
     */
    private static final int CUSTOM_CHARACTERISTIC_MTU = 280;
    /**
     * Passed unchanged to the Blufi client's setTimeout in connectBlufi. The per-write waits do
     * not use it; they use the writeTimeoutMs argument.
     */
    private static final long DATA_WRITE_TIMEOUT_MS = -1L;
    /**
     * This is the notification payload size used until onGattServerMtuChanged reports the negotiated MTU.
     */
    private static final int DEFAULT_MTU = 20;
    /**
     * Passed to the Blufi client's setMtu in connectBlufi, before the client makes its first
     * connection call.
     */
    private static final int MAXIMUM_BYTES_TO_POST = 128;
    /**
     * Subtracted from the MTU that onGattServerMtuChanged reports, to get the payload bytes per
     * notification; this matches the 3-byte ATT notification header. For example, 247 gives 244.
     */
    private static final int MTU_FIELD_OFFSET = 3;
    /**
     * Sleep between bond-state checks in removeBond. With a 1000 ms RemoveBondTimeoutMs, the loop
     * checks about 20 times before giving up.
     */
    private static final long WAIT_FOR_REMOVE_BOND_MS = 50L;

    /**
     * Error value handed back to the caller through connect's ObjectHolder. Each failing step
     * stores a new instance whose errorCode names that step; nothing in this class reads errorCode
     * back.
     */
    static class ConnectionError {
        static final int ADD_DESCRIPTOR_ERROR = 3;
        static final int ADD_SERVICE_ERROR = 5;
        static final int BLUFI_CONNECT_TIMED_OUT = 15;
        static final int BLUFI_NEGOTIATE_SECURITY_TIMED_OUT = 16;
        static final int CALL_FAILURE = 2;
        static final int CHANGE_MTU_CALL_FAILED = 11;
        static final int CONNECT_CALL_FAILED = 7;
        static final int CONNECT_FAILED = 8;
        static final int DISCOVER_SERVICES_CALL_FAILED = 9;
        static final int DISCOVER_SERVICES_NO_MATCHES = 10;
        static final int ENABLE_CUSTOM_SERIAL_CHAT_NOTIFICATION_FAILED_EXCEPTION = 12;
        static final int ENABLE_TRANSPARENT_UART_NOTIFICATION_FAILED_EXCEPTION = 13;
        static final int OPEN_GATT_SERVER_EXCEPTION = 1;
        static final int SERVICE_ADD_FAILURE = 4;
        static final int WAIT_FOR_SERVICE_ADDED_TIMED_OUT = 6;

        final int errorCode;

        ConnectionError(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Used only to find the board type in connect. The GATT and socket calls all go through
     * device.
     */
    private final String address;
    /**
     * Set at construction and cleared by close after its bond is removed. getAddress, the socket
     * path and the bonded-name check in onGattDisconnected read it, so they need a live
     * connection.
     */
    private BluetoothDevice device;
    /**
     * Set by connect, and cleared by close or by a failed connect. getBluetoothManager, the GATT
     * server, the Blufi client and the broadcast receiver all need it.
     */
    private Context context;
    /**
     * Listener that receives data, RSSI and connection-loss reports. Each dispatch copies it into
     * a local first, so a concurrent setCallback cannot change it between the null check and the
     * call.
     */
    private CharacteristicListener callback = null;
    /**
     * GATT client opened by connectToGatt on the Microchip path. The Blufi path never sets it, so
     * close skips closeGatt for a Blufi connection.
     */
    private BluetoothGatt gatt = null;
    /**
     * Peer characteristic that this side writes to on the transparent UART path. It is set
     * together with transmitCharacteristic by setCharacteristicsDiscovered.
     */
    private BluetoothGattCharacteristic receiveCharacteristic = null;
    /**
     * Peer characteristic that carries notifications. In connectMicrochip, its UUID decides
     * between the custom characteristic profile and the transparent UART profile.
     */
    private BluetoothGattCharacteristic transmitCharacteristic = null;
    /**
     * RFCOMM socket, created only when the device reports BOND_BONDED after the GATT connect. Null
     * on every other path.
     */
    private BluetoothSocket socket = null;
    private EsdGattCallback gattCallback = null;
    /**
     * Current step of the connection. The callbacks read and replace it under stateLock, so each
     * check and its transition happen as one step. DeviceState objects are never changed, only
     * replaced.
     */
    private DeviceState deviceState = new DeviceState(DeviceState.NOT_CONNECTED);
    /**
     * Guards deviceState in the callbacks, setDeviceState, startReadingRssi and the RSSI loop.
     * After a close that does its teardown, it is null.
     */
    private StateLock stateLock = new StateLock();
    /**
     * Opened by onGattConnected or onBlufiConnected when the state moves from CONNECTING to
     * CONNECTED. onGattDisconnected also opens it when a bonded device with the same name exists.
     */
    private BooleanLatch connectedEvent = new BooleanLatch(false);
    /**
     * Opened when a disconnect callback arrives in the DISCONNECTING state. closeGatt polls it in
     * 50 ms steps.
     */
    private BooleanLatch gattDisconnectedEvent = new BooleanLatch(false);
    /**
     * Opened by setCharacteristicsDiscovered, either with the found pair or with nulls on failure
     * or disconnect.
     */
    private BooleanLatch discoverEvent = new BooleanLatch(false);
    /**
     * Opened only through setMtuChanged. connectMicrochip waits on it with no timeout.
     */
    private BooleanLatch mtuEvent = new BooleanLatch(false);
    /**
     * Opened by onGattCharacteristicWrote and onGattServerNotificationSent whatever their success
     * flag. Each write step closes it before sending.
     */
    private BooleanLatch writeEvent = new BooleanLatch(false);
    /**
     * Stop signal for the socket read loop. Once it is opened, the loop ends within one poll
     * period.
     */
    private BooleanLatch socketStopEvent = new BooleanLatch(false);
    /**
     * Opened by setDescriptorWrote, after descriptorWrote has been stored.
     */
    private BooleanLatch descriptorEvent = new BooleanLatch(false);
    /**
     * Opened by onGattServerServiceAdded whatever that callback's success flag says.
     */
    private BooleanLatch serviceAddedEvent = new BooleanLatch(false);
    /**
     * Stop signal for the RSSI loop. The loop also uses its timed wait as the pause between RSSI
     * reads.
     */
    private BooleanLatch rssiStopEvent = new BooleanLatch(false);
    /**
     * Opened when the peer writes the enable-notification value to this app's server descriptor
     * and a response is sent.
     */
    private BooleanLatch peripheralSubscribeEvent = new BooleanLatch(false);
    private Thread socketReadThread = null;
    /**
     * Holds the latest listener dispatch thread. Each new dispatch first joins the previous one,
     * so chunks reach the listener in order and one at a time.
     */
    private Thread dataReadThread = null;
    /**
     * Thread that reports a connection loss to the listener. close joins the most recent one
     * before tearing down.
     */
    private Thread connectionLostThread = null;
    /**
     * Null when no RSSI loop runs; startReadingRssi uses this to refuse to start a second loop.
     */
    private Thread rssiThread = null;
    /**
     * Started by onGattDisconnected during CONNECTING. connectMicrochip joins it both after the
     * connect wait succeeds and before teardown on a timeout.
     */
    private Thread reconnectThread = null;
    /**
     * Local GATT server objects for the Microchip path. They are created before the client
     * connects and destroyed on every Microchip teardown.
     */
    private GattServerData gattServerData = null;
    /**
     * Blufi client and its latches. The object exists only between connectBlufi and the Blufi
     * teardown.
     */
    private BlufiData blufiData = null;
    /**
     * Set only when a connect reaches its last step. While the value is NOT_CONNECTED, close does
     * nothing.
     */
    private ProfileType profile = new ProfileType(ProfileType.NOT_CONNECTED);
    /**
     * Created in connect from the context. Every timeout used by the connect, close and RSSI steps
     * comes from its getBluetoothTimeouts().
     */
    private ReaderConfig timeoutSettings;
    /**
     * Set by the disconnect callbacks, by a failed gatt.disconnect and by each exit of the
     * closeGatt wait. The connect steps check it after each request and signal their own latch
     * themselves when it is already set.
     */
    private boolean gattDisconnected = false;
    /**
     * Outcome of the MTU request. connectMicrochip reads it after mtuEvent opens.
     */
    private boolean mtuChanged = false;
    /**
     * Outcome of the last descriptor write or server notification. The notification-enable steps
     * read it after descriptorEvent opens.
     */
    private boolean descriptorWrote = false;
    /**
     * Registered in connect to watch the adapter state, and unregistered by close or by a failed
     * connect.
     */
    private BroadcastReceiver stateReceiver = null;
    /**
     * Set by the receiver when the adapter reports STATE_OFF or STATE_TURNING_OFF. closeGatt then
     * stops waiting for a disconnect callback.
     */
    private boolean bluetoothTurnedOff = false;
    /**
     * Cleared at the start of connect and set by onGattError only while CONNECTING. connect copies
     * it into the caller's holder at the end.
     */
    private boolean blufiError = false;

    /**
     * Only stores the address and the device. No Bluetooth call happens until connect.
     */
    DeviceConnection(String address, BluetoothDevice device) {
        this.address = address;
        this.device = device;
    }

    /**
     * Sends one fragment as a notification from the local GATT server on API 33 and later. A
     * SUCCESS status is followed by a wait of up to writeTimeoutMs for writeEvent. Every other
     * status returns false at once without waiting. An exception is recorded and also gives false.
     */
    private boolean writeCustomSerialSdk33(byte[] data, int writeTimeoutMs) {
        int result;
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 entering");

        // Closed before the send, so a latch left open by an earlier write cannot end this wait
        // early.
        writeEvent.close();

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Notifying the gatt server that a caracteristic has changed");

        try {
            // Passing false sends a notification, not an indication. The wait below ends when
            // onGattServerNotificationSent or onGattCharacteristicWrote opens writeEvent.
            result = gattServerData.server.notifyCharacteristicChanged(device, gattServerData.characteristic, false, data);

            // Only SUCCESS falls through to the wait. Each error status returns false directly, so
            // the final "leaving" log line is skipped for those cases.
            switch (result) {
                case BluetoothStatusCodes.SUCCESS:
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Notify characteristic changed was successful");
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Wait for the wrote characteristic event to be signaled");

                    if (writeEvent.awaitTimeout(writeTimeoutMs)) {
                        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Successfully waited for the gatt characteristic to write the data");
                        returnValue = true;
                    } else {
                        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Timed out waiting for the gatt characteristic to write the data");
                    }
                    break;
                case BluetoothStatusCodes.ERROR_UNKNOWN:
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 leaving (Unknown error)");
                    return false;
                case BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND:
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 leaving (Profile service not bound)");
                    return false;
                case BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION:
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 leaving (Missing bluetooth connect permission)");
                    return false;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.writeDataCustomSerialChatSDK33 leaving (Unknown Error Code: %d)", result));
                    return false;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 - Write data exception: %s", e));
        }

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK33 leaving");

        return returnValue;
    }

    /**
     * Writes the whole buffer to the RFCOMM socket's output stream in one call. On an IOException
     * it starts the connection-lost thread, which calls the listener's onConnectionLost, and
     * returns false.
     */
    private boolean writeSerialPortProfile(byte[] data, int writeTimeoutMs) {
        boolean returnValue = true;

        Logger.log("EsdBluetoothDevice.writeDataSerialPortProfile entering");

        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.writeDataSerialPortProfile - Write socket exception: %s", e));
            startConnectionLostThread();
            returnValue = false;
        }

        Logger.log("EsdBluetoothDevice.writeDataSerialPortProfile leaving");

        return returnValue;
    }

    /**
     * Picks the API 33 or the older write call. Both variants send the whole buffer to
     * receiveCharacteristic in one write, with no fragmenting.
     */
    private boolean writeTransparentUart(byte[] data, int writeTimeoutMs) {
        boolean returnValue;

        Logger.log("EsdBluetoothDevice.writeDataTransparentUart entering");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            returnValue = writeTransparentUartSdk33(data, writeTimeoutMs);
        } else {
            returnValue = writeTransparentUartSdk32(data, writeTimeoutMs);
        }

        Logger.log("EsdBluetoothDevice.writeDataTransparentUart leaving");

        return returnValue;
    }

    /**
     * Older API path: the value is first stored on the characteristic object and then written. A
     * false from either call returns false without waiting, and the latch result becomes the
     * return value otherwise.
     */
    private boolean writeTransparentUartSdk32(byte[] data, int writeTimeoutMs) {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK32 entering");

        // Closed first, so only the callback for this write can open it.
        writeEvent.close();

        try {
            if (receiveCharacteristic.setValue(data)) {
                // This overload writes with whatever write type receiveCharacteristic already has.
                // The result comes from onGattCharacteristicWrote opening writeEvent.
                if (gatt.writeCharacteristic(receiveCharacteristic)) {
                    returnValue = writeEvent.awaitTimeout(writeTimeoutMs);
                } else {
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK32 - Write data failed");
                }
            } else {
                Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK32 - Write data failed");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.writeDataTransparentUartSDK32 - Write data exception: %s", e));
        }

        Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK32 leaving");

        return returnValue;
    }

    /**
     * API 33 path: the value travels in the call itself. Only SUCCESS leads to the wait. Every
     * other status, including a busy write queue, is logged and leaves the result false.
     */
    private boolean writeTransparentUartSdk33(byte[] data, int writeTimeoutMs) {
        boolean returnValue = false;
        int result;

        Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 entering");

        writeEvent.close();

        try {
            // The write uses WRITE_TYPE_NO_RESPONSE, yet the method still waits for onGattCharacteristicWrote
            // to open writeEvent.
            result = gatt.writeCharacteristic(receiveCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            switch (result) {
                case BluetoothStatusCodes.SUCCESS:
                    returnValue = writeEvent.awaitTimeout(writeTimeoutMs);
                    break;
                case BluetoothStatusCodes.ERROR_UNKNOWN:
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Unknown error)");
                    break;
                case BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND:
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Profile service not bound)");
                    break;
                case BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION:
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Missing bluetooth connect permission)");
                    break;
                case BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED:
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Gatt write not allowed)");
                    break;
                case BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY:
                    Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Gatt write request busy)");
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving (Unknown Error Code: %d)", result));
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.writeDataTransparentUartSDK33 - Write data exception: %s", e));
        }

        Logger.log("EsdBluetoothDevice.writeDataTransparentUartSDK33 leaving");

        return returnValue;
    }

    /**
     * Tears down what connect built, keyed on profile. It stops the background threads first, then
     * the profile's transport, the GATT client, the bond, the local GATT server and the receiver.
     * state is passed to closeGatt, where CONNECTION_LOST skips the disconnect wait. With profile
     * NOT_CONNECTED it returns at once, which is why each failed connect path cleans up for
     * itself.
     */
    private void close(int state) {
        ProfileType prevProfile;
        BluetoothDevice currentDevice;

        // device is cached because the field is set to null below, once its bond has been removed.
        currentDevice = device;

        Logger.log("EsdBluetoothDevice.close entering");

        if (profile.profile != ProfileType.NOT_CONNECTED) {
            // The RSSI thread reads gatt and blufiData, and both are cleared further down, so the
            // thread is stopped before them.
            stopRefreshRssiThread();
            stopConnectionLostThread();

            prevProfile = profile;
            switch (prevProfile.profile) {
                case ProfileType.DEVICE_BONDED:
                    // The read thread is joined before the socket and its streams are closed
                    // beneath it.
                    stopSocketInputStreamThread();
                    closeBluetoothSocket();
                    break;
                case ProfileType.TRANSPARENT_UART_PROFILE:
                case ProfileType.CUSTOM_CHARACTERISTIC_PROFILE:
                    break;
                case ProfileType.BLUFI_PROFILE:
                    disconnectBlufi();
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.close - Unknown bluetooth profile (%s)", prevProfile));
                    break;
            }

            // gatt is null on the Blufi path, so this only runs for the Microchip profiles.
            if (gatt != null) {
                closeGatt(state);
            }

            if (currentDevice != null) {
                // RemoveBondTimeoutMs caps how long removeBond waits for the bond state to become
                // BOND_NONE.
                removeBond(currentDevice, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                device = null;
            }

            prevProfile = profile;

            // The local GATT server exists on all three Microchip profiles, including the socket
            // one, so it is destroyed for each of them. Blufi never creates one.
            switch (prevProfile.profile) {
                case ProfileType.CUSTOM_CHARACTERISTIC_PROFILE:
                case ProfileType.TRANSPARENT_UART_PROFILE:
                case ProfileType.DEVICE_BONDED:
                    destroyGattServerCustomSerialChat();
                    break;
                case ProfileType.BLUFI_PROFILE:
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.close - Unknown bluetooth profile (%s)", prevProfile));
                    break;
            }

            Logger.log("EsdBluetoothDevice.close - Unregistering bluetooth state broadcast receiver");
            // The receiver is unregistered only after closeGatt, because closeGatt reads
            // bluetoothTurnedOff, which the receiver sets.
            context.unregisterReceiver(stateReceiver);

            // After these assignments the latches and stateLock are null, so the connect steps
            // that use them cannot run again on this instance.
            receiveCharacteristic = null;
            transmitCharacteristic = null;
            gattCallback = null;
            stateLock = null;
            connectedEvent = null;
            gattDisconnectedEvent = null;
            discoverEvent = null;
            mtuEvent = null;
            writeEvent = null;
            socketStopEvent = null;
            descriptorEvent = null;
            serviceAddedEvent = null;
            rssiStopEvent = null;
            peripheralSubscribeEvent = null;
            dataReadThread = null;
            context = null;
            stateReceiver = null;
            bluetoothTurnedOff = false;

            // Resetting profile turns a second close into a no-op.
            profile = new ProfileType(ProfileType.NOT_CONNECTED);
        } else {
            Logger.log("EsdBluetoothDevice.close leaving (no connection)");
            return;
        }

        Logger.log("EsdBluetoothDevice.close leaving");
    }

    /**
     * Closes the input stream, the output stream and then the socket, each in its own try, so one
     * IOException does not skip the rest. It first sleeps for one second; an interrupt only
     * shortens that pause. It does nothing when there is no socket.
     */
    private void closeBluetoothSocket() {
        Logger.log("EsdBluetoothDevice.closeBluetoothSocket entering");

        if (socket != null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.closeBluetoothSocket - Exception while sleeping. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                if (socket.getInputStream() != null) {
                    socket.getInputStream().close();
                }
            } catch (IOException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.closeBluetoothSocket - Exception while closing input stream. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                if (socket.getOutputStream() != null) {
                    socket.getOutputStream().close();
                }
            } catch (IOException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.closeBluetoothSocket - Exception while closing output stream. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                socket.close();
            } catch (IOException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.closeBluetoothSocket - Exception while closing bluetooth socket. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            socket = null;
        }

        Logger.log("EsdBluetoothDevice.closeBluetoothSocket leaving");
    }

    /**
     * Calls gatt.disconnect, then polls in 50 ms steps until gattDisconnected is true, before
     * closing the callback and the gatt. The callbacks that open gattDisconnectedEvent set
     * gattDisconnected first, so the loop ends through the flag. The other exits are: the passed
     * or current state is CONNECTION_LOST, the adapter turned off, CloseGattTimeoutMs ran out, or
     * the ExceptionMonitor check reports an android.os.DeadObjectException.
     */
    private void closeGatt(int state) {
        EsdGattCallback prevGattCallback;
        long currentTime;
        long startTime;
        Date dateNow;
        ExceptionMonitor monitor;
        BooleanHolder deadObjectDetected;

        prevGattCallback = gattCallback;
        dateNow = new Date();
        deadObjectDetected = new BooleanHolder();
        monitor = new ExceptionMonitor();

        Logger.log("EsdBluetoothDevice.closeGatt entering");

        try {
            Logger.log("EsdBluetoothDevice.closeGatt - Calling BluetoothGatt.disconnect()");
            gatt.disconnect();
            Logger.log("EsdBluetoothDevice.closeGatt - Finished calling BluetoothGatt.disconnect()");
        } catch (Exception e) {
            Logger.log(String.format("EsdBluetoothDevice.closeGatt - Failed to disconnect the gatt exception: %s", e));
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed disconnect call marks the link as gone, so the wait below is skipped
            // entirely.
            gattDisconnected = true;
        }

        Logger.log("EsdBluetoothDevice.closeGatt - Waiting for gatt disconnected event to be signaled or the device state to change");

        startTime = System.currentTimeMillis();

        while (!gattDisconnected) {
            // A caller state of CONNECTION_LOST means the link was lost before disconnect was
            // called, so there is nothing to wait for.
            if (state == DeviceState.CONNECTION_LOST) {
                Logger.log("EsdBluetoothDevice.closeGatt - Connection lost before calling BluetoothGatt.disconnect()");
                gattDisconnected = true;
            } else if (deviceState.state == DeviceState.CONNECTION_LOST) {
                Logger.log("EsdBluetoothDevice.closeGatt - Connection lost");
                gattDisconnected = true;
            } else {
                if (gattDisconnectedEvent.awaitTimeout(50)) {
                    Logger.log("EsdBluetoothDevice.closeGatt - Gatt disconnected event signaled");
                } else {
                    if (bluetoothTurnedOff) {
                        Logger.log("EsdBluetoothDevice.closeGatt - Bluetooth was turned off");
                        gattDisconnected = true;
                    } else {
                        currentTime = System.currentTimeMillis();

                        // A zero result from subtractClamped, given the configured timeout and the
                        // elapsed time, is treated as expiry and ends the wait.
                        if (CommonUtils.subtractClamped(timeoutSettings.getBluetoothTimeouts().CloseGattTimeoutMs, currentTime - startTime) == 0) {
                            Logger.log("EsdBluetoothDevice.closeGatt - Timed out while waiting for the gatt to disconnect");
                            gattDisconnected = true;
                        } else {
                            // Reached only after a poll timed out and neither the adapter state
                            // nor the timeout has ended the wait. dateNow was taken when this
                            // method began.
                            monitor.check(new String[]{"android.os.DeadObjectException"}, dateNow, deadObjectDetected);
                            if (deadObjectDetected.getValue()) {
                                Logger.log("EsdBluetoothDevice.closeGatt - Dead Object detected assuming bluetooth manually turned off");
                                gattDisconnected = true;
                            }
                        }
                    }
                }
            }
        }

        Logger.log("EsdBluetoothDevice.closeGatt - Gatt device disconnected");

        // The saved callback is closed before gatt.close, and the field is cleared so the callback
        // object is not reused.
        if (prevGattCallback != null) {
            Logger.log("EsdBluetoothDevice.closeGatt - Closing the esd bluetooth gatt callback");
            prevGattCallback.close();
            gattCallback = null;
        }

        if (gatt != null) {
            Logger.log("EsdBluetoothDevice.closeGatt - Calling BluetoothGatt.close()");
            gatt.close();
            Logger.log("EsdBluetoothDevice.closeGatt - Finished calling BluetoothGatt.close()");
            gatt = null;
        }

        Logger.log("EsdBluetoothDevice.closeGatt leaving");
    }

    /**
     * Blufi connection sequence. It builds a fresh BlufiData and wires its callback bridge and
     * gatt callback into the client. It then waits up to timeoutMs for connectedEvent, then up to
     * BlufiNegotiateSecurityTimeoutMs for the negotiation, then up to BlufiDeviceVersionTimeoutMs
     * for the version. Only the first two waits can fail the connect; a missing version is only
     * logged. profile becomes BLUFI_PROFILE just before READY.
     */
    private boolean connectBlufi(int timeoutMs, ObjectHolder connectionError) {
        long beforeTicks;

        Logger.log("EsdBluetoothDevice.connectBlufi entering.");

        // New latches on every attempt keep signals from an earlier attempt from ending these
        // waits.
        blufiData = new BlufiData();

        blufiData.client = new GattConnection(context, device);
        blufiData.blufiCallback = new BlufiCallbackBridge(this);
        blufiData.blufiGattCallback = new BlufiGattCallback(DeviceConnection.this);
        blufiData.blufiNegotiatedEvent = new BooleanLatch(false);
        blufiData.blufiVersionEvent = new BooleanLatch(false);
        blufiData.blufiPostEvent = new BooleanLatch(false);

        blufiData.client.setListener(blufiData.blufiCallback);
        blufiData.client.setCallback(blufiData.blufiGattCallback);

        // Client notifications are turned on only while logging is enabled.
        if (Logger.isEnabled()) {
            blufiData.client.setNotifyEnabled(true);
        }

        Logger.log("EsdBluetoothDevice.connectBlufi - Set post package length limit.");

        blufiData.client.setMtu(MAXIMUM_BYTES_TO_POST);
        blufiData.client.setTimeout(DATA_WRITE_TIMEOUT_MS);

        Logger.log("EsdBluetoothDevice.connectBlufi - Attempting to connect.");

        // From here on the client's callbacks arrive on other threads. onBlufiConnected only acts
        // in the CONNECTING state, which connect set beforehand.
        blufiData.client.disconnect();

        // beforeTicks is taken just before the wait, so the time passed in is timeoutMs minus the
        // few milliseconds between the two clock reads.
        beforeTicks = System.currentTimeMillis();

        // connectedEvent is opened by onBlufiConnected, and only while the state is CONNECTING.
        if (connectedEvent.awaitTimeout(CommonUtils.subtractClamped(timeoutMs, System.currentTimeMillis() - beforeTicks))) {
            Logger.log("EsdBluetoothDevice.connectBlufi - Connection established.");
        } else {
            Logger.log("EsdBluetoothDevice.connectBlufi - Timed out while trying to connect.");
            connectionError.setValue(new ConnectionError(ConnectionError.BLUFI_CONNECT_TIMED_OUT));
            // The failure path runs the same sequence as disconnectBlufi, inline, because profile
            // is not set yet and close would skip it.
            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
            blufiData.client.requestReset();
            blufiData.client.connect();
            blufiData.blufiCallback.close();
            blufiData.blufiGattCallback.close();
            blufiData = null;
            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
            return false;
        }

        Logger.log("EsdBluetoothDevice.connectBlufi - Attempting to negotiate security.");

        // The negotiation step starts with client.close(); its result is reported through
        // onBlufiSecurityNegotiated.
        blufiData.client.close();

        Logger.log("EsdBluetoothDevice.connectBlufi - Wait for the negotiate security event to be signaled");

        // Only onBlufiSecurityNegotiated with success opens this latch, so a failed negotiation surfaces as
        // BLUFI_NEGOTIATE_SECURITY_TIMED_OUT after the full timeout.
        if (blufiData.blufiNegotiatedEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().BlufiNegotiateSecurityTimeoutMs)) {
            Logger.log("EsdBluetoothDevice.connectBlufi - Negotiate security event signaled");

            Logger.log("EsdBluetoothDevice.connectBlufi - Attempting to request device version.");

            // The version request; the reply comes back through onBlufiDeviceVersion.
            blufiData.client.requestBond();

            if (blufiData.blufiVersionEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().BlufiDeviceVersionTimeoutMs)) {
                Logger.log("EsdBluetoothDevice.connectBlufi - Device version event signaled");
            } else {
                Logger.log("EsdBluetoothDevice.connectBlufi - Device version event timed out");
            }

            // profile is set before READY, so that writeData and close dispatch to the Blufi
            // branch as soon as the state allows writes.
            profile = new ProfileType(ProfileType.BLUFI_PROFILE);

            Logger.log("EsdBluetoothDevice.connectBlufi - Connection established to the device.");

            setDeviceState(new DeviceState(DeviceState.READY));

            Logger.log("EsdBluetoothDevice.connectBlufi leaving.");

            return true;
        } else {
            Logger.log("EsdBluetoothDevice.connectBlufi - Negotiate security event timed out");
            connectionError.setValue(new ConnectionError(ConnectionError.BLUFI_NEGOTIATE_SECURITY_TIMED_OUT));
            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
            blufiData.client.requestReset();
            blufiData.client.connect();
            blufiData.blufiCallback.close();
            blufiData.blufiGattCallback.close();
            blufiData = null;
            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
            return false;
        }
    }

    /**
     * Microchip connection sequence. It opens the local GATT server, connects the GATT client and
     * waits for connectedEvent. A bonded device then gets an RFCOMM socket and the DEVICE_BONDED
     * profile. Otherwise it discovers characteristics, requests a 280-byte MTU and enables
     * notifications, picking the custom characteristic or the transparent UART profile by the
     * transmit characteristic's UUID. Each failure after the server opens disconnects, removes the
     * bond and destroys the server before returning false.
     */
    private boolean connectMicrochip(int timeoutMs, ObjectHolder connectionError) {
        long beforeTicks;
        long timeoutMSLong;

        Logger.log("EsdBluetoothDevice.connectMicrochip entering.");

        // On failure, any partly built server has already been destroyed inside
        // createGattServerCustomSerialChat, so only the state is reset here.
        if (!createGattServerCustomSerialChat(connectionError)) {
            Logger.log("EsdBluetoothDevice.connectMicrochip leaving (failed to create the Custom Serial Chat server");
            deviceState = new DeviceState(DeviceState.NOT_CONNECTED);
            return false;
        }

        connectToGatt();

        beforeTicks = System.currentTimeMillis();

        timeoutMSLong = timeoutMs;

        // connectedEvent is opened by onGattConnected while CONNECTING, or by
        // onGattDisconnected when a bonded device with the same name is found.
        if (connectedEvent.awaitTimeout(CommonUtils.subtractClamped(timeoutMSLong, System.currentTimeMillis() - beforeTicks))) {
            // Any reconnect attempt started by onGattDisconnected is joined here before the
            // connection is used.
            stopReconnectThread();

            // The bond state is read after the GATT connect. BOND_BONDED switches the transport to
            // an RFCOMM socket on the serial port profile UUID.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.log("EsdBluetoothDevice.connectMicrochip - Device connected through bonding");

                try {
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Creating the bluetooth socket");
                    socket = device.createRfcommSocketToServiceRecord(BluetoothUuids.serialPortProfileUuid);

                    Logger.log("EsdBluetoothDevice.connectMicrochip - Cancelling discovery on the bluetooth adapter");

                    BluetoothAdapter adapter;

                    adapter = getBluetoothAdapter();

                    if (adapter != null) {
                        // Adapter discovery is cancelled before socket.connect. A missing adapter
                        // is only logged, and the socket connect still runs.
                        adapter.cancelDiscovery();
                    } else {
                        Logger.log("EsdBluetoothDevice.connectMicrochip - Could not get the default bluetooth adapter");
                    }

                    Logger.log("EsdBluetoothDevice.connectMicrochip - Connecting to the bluetooth socket");
                    socket.connect();
                } catch (IOException e) {
                    Logger.log(String.format("EsdBluetoothDevice.connectMicrochip - Failed to connect to the device's socket exception: %s", e));
                    FirebaseCrashlytics.getInstance().recordException(e);
                    connectionError.setValue(new ConnectionError(ConnectionError.CONNECT_FAILED));
                    // Socket-path teardown order: close the socket, close the gatt, remove the
                    // bond, destroy the server. closeGatt receives NOT_CONNECTED, so it waits for
                    // the disconnect callback or its timeout.
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
                    closeBluetoothSocket();
                    closeGatt(DeviceState.NOT_CONNECTED);
                    removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                    destroyGattServerCustomSerialChat();
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
                    return false;
                }

                // The read thread starts before the state becomes READY, so data that arrives
                // first is dispatched while the state is still CONNECTED.
                startSocketInputStreamThread();

                profile = new ProfileType(ProfileType.DEVICE_BONDED);

                setDeviceState(new DeviceState(DeviceState.READY));

                Logger.log("EsdBluetoothDevice.connectMicrochip leaving (Device ready for use)");

                return true;
            } else {
                Logger.log("EsdBluetoothDevice.connectMicrochip - Device connected through ble, discovering the characteristics");

                // On failure, discoverCharacteristics has already torn everything down, so this
                // path only returns.
                if (!discoverCharacteristics(connectionError)) {
                    Logger.log("EsdBluetoothDevice.connectMicrochip leaving (Could not discover characteristics)");
                    return false;
                }

                Logger.log("EsdBluetoothDevice.connectMicrochip - Device connected, changing device MTU");

                // In this state, a disconnect makes onGattDisconnected call setMtuChanged(false),
                // which ends the unbounded MTU wait.
                setDeviceState(new DeviceState(DeviceState.CHANGING_MTU));

                // A false here means the request was not sent and no MTU callback will follow, so
                // the failure is handled at once.
                if (!gatt.requestMtu(CUSTOM_CHARACTERISTIC_MTU)) {
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Could not change the device's MTU while connecting to a device.");
                    connectionError.setValue(new ConnectionError(ConnectionError.CHANGE_MTU_CALL_FAILED));
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
                    // CHANGING_MTU is not CONNECTION_LOST, so closeGatt still waits for the
                    // disconnect callback or its timeout.
                    closeGatt(DeviceState.CHANGING_MTU);
                    removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                    destroyGattServerCustomSerialChat();
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
                    return false;
                }

                if (gattDisconnected) {
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Connection lost before change MTU");
                    setMtuChanged(false);
                }

                Logger.log("EsdBluetoothDevice.connectMicrochip - Wait for the change mtu event to be signaled");

                // This wait has no timeout. It ends only through setMtuChanged, which is called
                // from onGattMtuChanged, onGattMtuNotChanged, or a disconnect while the
                // state is CHANGING_MTU. The gattDisconnected check above covers a disconnect that
                // arrived before the request was issued.
                mtuEvent.await();

                Logger.log("EsdBluetoothDevice.connectMicrochip - Change mtu event signaled");

                if (mtuChanged) {
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Device connected, device MTU changed");
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Enabling notification on the characteristic");

                    // A transmit characteristic whose UUID equals the one this app's own server
                    // offers selects the custom characteristic profile. Any other UUID selects
                    // transparent UART.
                    if (transmitCharacteristic.getUuid().compareTo(BluetoothUuids.esdSecondServiceCharacteristicUuid) == 0) {
                        if (!enableCharacteristicNotification()) {
                            Logger.log("EsdBluetoothDevice.connectMicrochip - Could not enable characteristic notification for the custom serial chat.");
                            connectionError.setValue(new ConnectionError(ConnectionError.ENABLE_CUSTOM_SERIAL_CHAT_NOTIFICATION_FAILED_EXCEPTION));
                            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
                            closeGatt(DeviceState.WRITING_DESCRIPTOR);
                            removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                            destroyGattServerCustomSerialChat();
                            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
                            return false;
                        }

                        // profile is set before the subscribe wait. A timeout on that wait is only
                        // logged and does not fail the connect.
                        profile = new ProfileType(ProfileType.CUSTOM_CHARACTERISTIC_PROFILE);

                        Logger.log("EsdBluetoothDevice.connectMicrochip - Waiting for the peripheral to subscribe.");

                        // peripheralSubscribeEvent is opened by onGattServerDescriptorWriteRequest once the
                        // peripheral writes the enable-notification value to this app's server
                        // descriptor.
                        if (peripheralSubscribeEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().WaitForPeripheralToSubscribeMs)) {
                            Logger.log("EsdBluetoothDevice.connectMicrochip - Peripheral has subscribed.");
                        } else {
                            Logger.log("EsdBluetoothDevice.connectMicrochip - Timed out waiting for the peripheral to subscribe.");
                        }
                    } else {
                        if (!enableTransparentUartNotification()) {
                            Logger.log("EsdBluetoothDevice.connectMicrochip - Could not enable characteristic notification for the transparent uart.");
                            connectionError.setValue(new ConnectionError(ConnectionError.ENABLE_TRANSPARENT_UART_NOTIFICATION_FAILED_EXCEPTION));
                            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
                            closeGatt(DeviceState.WRITING_DESCRIPTOR);
                            removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                            destroyGattServerCustomSerialChat();
                            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
                            return false;
                        }

                        profile = new ProfileType(ProfileType.TRANSPARENT_UART_PROFILE);
                    }

                    Logger.log("EsdBluetoothDevice.connectMicrochip - Connection established to the device.");

                    setDeviceState(new DeviceState(DeviceState.READY));

                    Logger.log("EsdBluetoothDevice.connectMicrochip leaving.");

                    return true;
                } else {
                    Logger.log("EsdBluetoothDevice.connectMicrochip - Device connected, could not change the device MTU");
                    connectionError.setValue(new ConnectionError(ConnectionError.CHANGE_MTU_CALL_FAILED));
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
                    closeGatt(DeviceState.CHANGING_MTU);
                    removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
                    destroyGattServerCustomSerialChat();
                    setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
                    return false;
                }
            }
        } else {
            Logger.log("EsdBluetoothDevice.connectMicrochip - Timed out while trying to connect to the device through the gatt.");
            // The reconnect thread is joined before closeGatt, so its gatt.connect call has
            // finished before the gatt is closed.
            stopReconnectThread();
            connectionError.setValue(new ConnectionError(ConnectionError.CONNECT_CALL_FAILED));
            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));

            closeGatt(DeviceState.NOT_CONNECTED);
            removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
            destroyGattServerCustomSerialChat();
            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));

            return false;
        }
    }

    /**
     * Opens the GATT client with autoConnect false. It scans the device's public methods for the
     * overload that takes a transport; when it is found, it asks for TRANSPORT_LE, and otherwise
     * it calls the three-argument overload. The callback object is created first and passed in, so
     * the connection callbacks reach this instance.
     */
    private void connectToGatt() {
        boolean newMethod = false;
        Method[] methods;

        Logger.log("EsdBluetoothDevice.connectToGatt entering");

        methods = device.getClass().getMethods();

        // Look for the connectGatt(Context, boolean, BluetoothGattCallback, int) overload that takes a transport
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase("connectGatt")) {
                Class<?>[] parameters = method.getParameterTypes();

                if (parameters.length == 4) {
                    if (parameters[0].getName().equalsIgnoreCase("android.content.Context")) {
                        if (parameters[1].getName().equalsIgnoreCase("boolean")) {
                            if (parameters[2].getName().equalsIgnoreCase("android.bluetooth.BluetoothGattCallback")) {
                                if (parameters[3].getName().equalsIgnoreCase("int")) {
                                    newMethod = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        gattCallback = new EsdGattCallback(this);

        if (newMethod) {
            Logger.log("EsdBluetoothDevice.connectToGatt - Using new method");
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            Logger.log("EsdBluetoothDevice.connectToGatt - Using old method");
            gatt = device.connectGatt(context, false, gattCallback);
        }

        Logger.log("EsdBluetoothDevice.connectToGatt leaving");
    }

    /**
     * Opens a local GATT server offering one primary service with one notify characteristic and
     * its client characteristic configuration descriptor. It then waits up to AddServiceTimeoutMs
     * for onGattServerServiceAdded. Each failure stores its own error code, except a null
     * BluetoothManager, which returns false and leaves connectionError unchanged. It returns true
     * only after the service-added callback, with the payload size reset.
     */
    private boolean createGattServerCustomSerialChat(ObjectHolder connectionError) {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat entering");

        BluetoothManager manager = getBluetoothManager();

        if (manager != null) {
            gattServerData = new GattServerData();

            Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Creating the BluetoothGattServerCallback");
            gattServerData.callback = new GattServerCallbackAdapter(DeviceConnection.this);

            try {
                Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Calling openGattServer");

                // If this call throws, the callback adapter is cleared, gattServerData is dropped,
                // and OPEN_GATT_SERVER_EXCEPTION is reported.
                gattServerData.server = manager.openGattServer(context.getApplicationContext(), gattServerData.callback);

                Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Finished calling openGattServer");
            } catch (Exception e) {
                connectionError.setValue(new ConnectionError(ConnectionError.OPEN_GATT_SERVER_EXCEPTION));
                gattServerData.callback.clearGattServerCallback();
                gattServerData.callback = null;
                gattServerData = null;

                FirebaseCrashlytics.getInstance().recordException(e);

                Logger.log(String.format("EsdBluetoothDevice.createGattServerCustomSerialChat - openGattServer Exception (%s)", e));

                return returnValue;
            }

            if (gattServerData != null) {
                if (gattServerData.server != null) {
                    gattServerData.service = new BluetoothGattService(BluetoothUuids.esdSecondServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    // The characteristic only notifies; the peer receives its data by subscribing
                    // through the descriptor below.
                    gattServerData.characteristic = new BluetoothGattCharacteristic(BluetoothUuids.esdSecondServiceCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

                    // The descriptor must be writable, because the peer subscribes by writing the
                    // enable-notification value to it, which onGattServerDescriptorWriteRequest
                    // checks.
                    BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(BluetoothUuids.clientCharacteristicConfigUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

                    Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Adding descriptor to the characteristic");

                    if (gattServerData.characteristic.addDescriptor(descriptor)) {
                        Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Adding characteristic to the service");

                        if (gattServerData.service.addCharacteristic(gattServerData.characteristic)) {
                            Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Resetting the add service event");
                            // serviceAddedEvent is closed before addService so a quick
                            // onGattServerServiceAdded callback is not lost.
                            serviceAddedEvent.close();

                            Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Adding service to the server");

                            if (gattServerData.server.addService(gattServerData.service)) {
                                Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Waiting for the service to be added to the server event");

                                // onGattServerServiceAdded opens the latch whatever its success
                                // flag says, so the callback's arrival alone counts as success
                                // here.
                                if (serviceAddedEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().AddServiceTimeoutMs)) {
                                    Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat - Service added to the server successful");
                                    // The payload size is reset to DEFAULT_MTU for every new
                                    // server until onGattServerMtuChanged reports a negotiated value.
                                    gattServerData.mtu = DEFAULT_MTU;
                                    returnValue = true;
                                    Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving");
                                } else {
                                    connectionError.setValue(new ConnectionError(ConnectionError.WAIT_FOR_SERVICE_ADDED_TIMED_OUT));
                                    destroyGattServerCustomSerialChat();
                                    Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Timed out waiting for the service to be added to the server event)");
                                }
                            } else {
                                connectionError.setValue(new ConnectionError(ConnectionError.ADD_SERVICE_ERROR));
                                destroyGattServerCustomSerialChat();
                                Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Service failed to be added to the server)");
                            }
                        } else {
                            connectionError.setValue(new ConnectionError(ConnectionError.SERVICE_ADD_FAILURE));
                            destroyGattServerCustomSerialChat();
                            Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Characteristic failed to be added to the service)");
                        }
                    } else {
                        connectionError.setValue(new ConnectionError(ConnectionError.ADD_DESCRIPTOR_ERROR));
                        destroyGattServerCustomSerialChat();
                        Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Descriptor failed to be added to the characteristic)");
                    }
                } else {
                    // openGattServer returned null, so only the callback adapter has to be
                    // released here.
                    connectionError.setValue(new ConnectionError(ConnectionError.CALL_FAILURE));
                    gattServerData.callback.clearGattServerCallback();
                    gattServerData.callback = null;
                    gattServerData = null;
                    Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (GattServerCallback is null)");
                }
            } else {
                connectionError.setValue(new ConnectionError(ConnectionError.CALL_FAILURE));
                Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Custom Serial Chat Data is null)");
            }
        } else {
            Logger.log("EsdBluetoothDevice.createGattServerCustomSerialChat leaving (Bluetooth Manager is null)");
        }

        return returnValue;
    }

    /**
     * Clears the server's services, closes the server, releases the callback adapter and drops
     * gattServerData. Only the close call is wrapped in a try. A second call finds gattServerData
     * null and only logs.
     */
    private void destroyGattServerCustomSerialChat() {
        Logger.log("EsdBluetoothDevice.destroyGattServerCustomSerialChat entering");

        if (gattServerData != null) {
            if (gattServerData.server != null) {
                Logger.log("EsdBluetoothDevice.destroyGattServerCustomSerialChat - Clearing the services of the bluetooth gatt server");
                gattServerData.server.clearServices();
                Logger.log("EsdBluetoothDevice.destroyGattServerCustomSerialChat - Closing the bluetooth gatt server");
                try {
                    gattServerData.server.close();
                } catch (Exception e) {
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.destroyGattServerCustomSerialChat - Exception closing the gatt server. (%s)", e));
                }
            }

            if (gattServerData.callback != null) {
                gattServerData.callback.clearGattServerCallback();
            }

            gattServerData.callback = null;
            gattServerData.server = null;
            gattServerData.service = null;
            gattServerData.characteristic = null;
            gattServerData = null;
        } else {
            Logger.log("EsdBluetoothDevice.destroyGattServerCustomSerialChat leaving (Custom Serial Chat Data is null)");
            return;
        }

        Logger.log("EsdBluetoothDevice.destroyGattServerCustomSerialChat leaving");
    }

    /**
     * Blufi teardown called from close. Between setting DISCONNECTING and DISCONNECTED, it calls
     * requestReset and connect on the client, closes both callback objects and drops blufiData.
     */
    private void disconnectBlufi() {
        Logger.log("EsdBluetoothDevice.disconnectBlufi entering");

        setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
        blufiData.client.requestReset();
        blufiData.client.connect();
        blufiData.blufiCallback.close();
        blufiData.blufiGattCallback.close();
        blufiData = null;
        setDeviceState(new DeviceState(DeviceState.DISCONNECTED));

        Logger.log("EsdBluetoothDevice.disconnectBlufi leaving");
    }

    /**
     * Starts service discovery and waits for the receive and transmit characteristics. Success
     * needs both to be non-null after the wait. On any failure it tears down the GATT client, the
     * bond and the server itself, sets DISCONNECTED, and returns false.
     */
    private boolean discoverCharacteristics(ObjectHolder connectionError) {
        Logger.log("EsdBluetoothDevice.discoverCharacteristics - entering");

        // Setting this state before discoverServices lets onGattDisconnected end the wait with a
        // null pair.
        setDeviceState(new DeviceState(DeviceState.DISCOVERING_CHARACTERISTICS));

        Logger.log("EsdBluetoothDevice.discoverCharacteristics - Resetting discovering characteristic event");
        // Closed before the request, so only this discovery's result can open it.
        discoverEvent.close();

        Logger.log("EsdBluetoothDevice.discoverCharacteristics - Attempting to discover the services");

        if (gatt.discoverServices()) {
            Logger.log("EsdBluetoothDevice.discoverCharacteristics - Discovering the services");

            // A disconnect flagged earlier, in a state where onGattDisconnected does not touch
            // discoverEvent, is turned into a null result here so the wait ends at once.
            if (gattDisconnected) {
                Logger.log("EsdBluetoothDevice.discoverCharacteristics - Connection lost before discover characteristics");
                setCharacteristicsDiscovered(null, null);
            }

            Logger.log("EsdBluetoothDevice.discoverCharacteristics - Wait for the discovering characteristics event to be signaled");

            // A discovery timeout is only logged. Success depends on both characteristics being
            // set afterwards by onGattCharacteristicsDiscovered.
            if (discoverEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().DiscoverCharacteristicsTimeoutMs)) {
                Logger.log("EsdBluetoothDevice.discoverCharacteristics - Discovering characteristics event signaled");
            } else {
                Logger.log("EsdBluetoothDevice.discoverCharacteristics - Discovering characteristics event timed out");
            }

            if (receiveCharacteristic != null) {
                if (transmitCharacteristic != null) {
                    Logger.log("EsdBluetoothDevice.discoverCharacteristics - leaving");
                    return true;
                }
            }

            Logger.log("EsdBluetoothDevice.discoverCharacteristics - No services found");
            connectionError.setValue(new ConnectionError(ConnectionError.DISCOVER_SERVICES_NO_MATCHES));
            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
            closeGatt(DeviceState.DISCOVERING_CHARACTERISTICS);
            removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
            destroyGattServerCustomSerialChat();
            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
            Logger.log("EsdBluetoothDevice.discoverCharacteristics - leaving (Discover services no matches.)");
            return false;
        } else {
            Logger.log("EsdBluetoothDevice.discoverCharacteristics - Discover services call failed");
            connectionError.setValue(new ConnectionError(ConnectionError.DISCOVER_SERVICES_CALL_FAILED));
            setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
            closeGatt(DeviceState.DISCOVERING_CHARACTERISTICS);
            removeBond(device, timeoutSettings.getBluetoothTimeouts().RemoveBondTimeoutMs);
            destroyGattServerCustomSerialChat();
            setDeviceState(new DeviceState(DeviceState.DISCONNECTED));
            Logger.log("EsdBluetoothDevice.discoverCharacteristics - leaving (Discover services call failed.)");
            return false;
        }
    }

    /**
     * Enables notifications on the transmit characteristic for the custom characteristic profile.
     * The API 32 and API 33 variants differ in the order of the calls and in how the descriptor
     * write reports its status.
     */
    private boolean enableCharacteristicNotification() {
        boolean returnValue;

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChat entering");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            returnValue = enableCharacteristicNotificationSdk33();
        } else {
            returnValue = enableCharacteristicNotificationSdk32();
        }

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChat leaving");

        return returnValue;
    }

    /**
     * Older API order: store the enable value on the descriptor, write it to the peer, and wait up
     * to WaitForWriteDescriptorTimeoutMs for descriptorEvent. Only if descriptorWrote is then true
     * does it turn on local delivery with setCharacteristicNotification. Any false or exception
     * returns false.
     */
    private boolean enableCharacteristicNotificationSdk32() {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 entering");

        // In this state, a disconnect makes onGattDisconnected call setDescriptorWrote(false),
        // which ends the descriptor wait early.
        setDeviceState(new DeviceState(DeviceState.WRITING_DESCRIPTOR));

        try {
            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Retrieving the client characteristic configuration descriptor from the transmit characteristic");

            BluetoothGattDescriptor descriptor = transmitCharacteristic.getDescriptor(BluetoothUuids.clientCharacteristicConfigUuid);

            if (descriptor != null) {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Setting descriptor's locally stored value to the enable notification value for the transmit characteristic");

                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Set descriptor's locally stored value to the enable notification value for the transmit characteristic");
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Resetting the wrote descriptor event");
                    // Closed before the write, so only this write's callback ends the wait.
                    descriptorEvent.close();
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Writing value of the descriptor for the transmit characteristic to the remote device");

                    if (gatt.writeDescriptor(descriptor)) {
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Wrote value of the descriptor for the transmit characteristic to the remote device");

                        // A disconnect flagged earlier, in a state that does not signal this
                        // latch, is turned into a failed write here.
                        if (gattDisconnected) {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Connection lost before write descriptor");
                            setDescriptorWrote(false);
                        }

                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Wait for the wrote descriptor event to be signaled");

                        // A timeout is only logged; the outcome rests on descriptorWrote.
                        if (descriptorEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().WaitForWriteDescriptorTimeoutMs)) {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Wrote descriptor event signaled");
                        } else {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Timed out waiting for the descriptor event to be signaled");
                        }

                        if (descriptorWrote) {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Enabling notifications/indications for the transmit characteristic");

                            if (gatt.setCharacteristicNotification(transmitCharacteristic, true)) {
                                returnValue = true;
                                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Enabled notifications/indications for the transmit characteristic");
                            } else {
                                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - leaving (Could not enable notifications/indications for the transmit characteristic)");
                                return false;
                            }

                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - Finished enabling notifications/indications for the transmit characteristic");
                        } else {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - leaving (Wrote descriptor for the transmit characteristic failed)");
                            return false;
                        }
                    } else {
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - leaving (Could not write value of the descriptor for the transmit characteristic to the remote device)");
                        return false;
                    }
                } else {
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - leaving (Descriptor locally stored value could not be set for the transmit characteristic)");
                    return false;
                }
            } else {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 - leaving (Descriptor not found for the transmit characteristic)");
                return false;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 leaving (Exception: %s)", e));
            return false;
        }

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK32 leaving");

        return returnValue;
    }

    /**
     * API 33 order: turn on local delivery first, then write the enable value with the
     * writeDescriptor call that returns a status. Only SUCCESS leads to the wait on
     * descriptorEvent, and descriptorWrote then decides the result. Every other status returns
     * false.
     */
    private boolean enableCharacteristicNotificationSdk33() {
        boolean returnValue = false;
        int result;

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 entering");

        setDeviceState(new DeviceState(DeviceState.WRITING_DESCRIPTOR));

        try {
            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Enabling notifications/indications for the transmit characteristic of the central device");

            if (gatt.setCharacteristicNotification(transmitCharacteristic, true)) {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Enabled notifications/indications for the transmit characteristic of the central device");
            } else {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Failed to enable notifications/indications for the transmit characteristic of the central device");
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Could not enable notifications/indications for the transmit characteristic of the central device)");
                return false;
            }

            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Retrieving the client characteristic configuration descriptor from the transmit characteristic of the central device");

            BluetoothGattDescriptor descriptor = transmitCharacteristic.getDescriptor(BluetoothUuids.clientCharacteristicConfigUuid);

            if (descriptor != null) {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Writing \"Enable Notification Value\" to the descriptor for the transmit characteristic of the central device");

                result = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                switch (result) {
                    case BluetoothStatusCodes.SUCCESS:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Write descriptor was successful");
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Wait for the wrote descriptor event to be signaled");

                        // The timeout is only logged here too; descriptorWrote decides the result.
                        if (descriptorEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().WaitForWriteDescriptorTimeoutMs)) {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Wrote descriptor event signaled");
                        } else {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 - Timed out waiting for the descriptor event to be signaled");
                        }

                        if (descriptorWrote) {
                            returnValue = true;
                        } else {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Descriptor could not be written to)");
                            return false;
                        }
                        break;
                    case BluetoothStatusCodes.ERROR_UNKNOWN:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Unknown error)");
                        return false;
                    case BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Profile service not bound)");
                        return false;
                    case BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Missing bluetooth connect permission)");
                        return false;
                    case BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Gatt write not allowed)");
                        return false;
                    case BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY:
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Gatt write request busy)");
                        return false;
                    default:
                        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Unknown error code: %d)", result));
                        return false;
                }
            } else {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Descriptor not found for the transmit characteristic of the central device)");
                return false;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving (Exception: %s)", e));
            return false;
        }

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForCustomSerialChatSDK33 leaving");

        return returnValue;
    }

    /**
     * Sets WRITING_DESCRIPTOR first, so that a disconnect signals descriptorEvent with false, then
     * picks the variant by SDK level.
     */
    private boolean enableTransparentUartNotification() {
        boolean returnValue;

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUart entering");

        setDeviceState(new DeviceState(DeviceState.WRITING_DESCRIPTOR));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            returnValue = enableTransparentUartNotificationSdk33();
        } else {
            returnValue = enableTransparentUartNotificationSdk32();
        }

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUart leaving");

        return returnValue;
    }

    /**
     * Writes the enable value to the transmit characteristic's descriptor and waits for the
     * outcome. This path does not call setCharacteristicNotification.
     */
    private boolean enableTransparentUartNotificationSdk32() {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 entering");

        try {
            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Retrieving the client characteristic configuration descriptor");

            BluetoothGattDescriptor descriptor = transmitCharacteristic.getDescriptor(BluetoothUuids.clientCharacteristicConfigUuid);

            if (descriptor != null) {
                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Resetting the wrote descriptor event");
                    descriptorEvent.close();
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Writing value of the descriptor to the remote device");

                    if (gatt.writeDescriptor(descriptor)) {
                        if (gattDisconnected) {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Connection lost before write descriptor");
                            setDescriptorWrote(false);
                        }

                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Wait for the wrote descriptor event to be signaled");

                        // This wait has no timeout. It ends only through setDescriptorWrote, which
                        // is called from onGattDescriptorWrote, from onGattServerNotificationSent,
                        // from onGattDisconnected while WRITING_DESCRIPTOR, or from the
                        // gattDisconnected check above.
                        descriptorEvent.await();

                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - Wrote descriptor event signaled");

                        if (descriptorWrote) {
                            returnValue = true;
                        } else {
                            Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - leaving (Wrote descriptor for the transmit characteristic failed)");
                            return false;
                        }
                    } else {
                        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - leaving (Could not write value of the descriptor to the remote device)");
                        return false;
                    }
                } else {
                    Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - leaving (Descriptor locally stored value could not be set)");
                    return false;
                }
            } else {
                Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 - leaving (Descriptor not found)");
                return false;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 leaving (Exception: %s)", e));
            return false;
        }

        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK32 leaving");

        return returnValue;
    }

    private boolean enableTransparentUartNotificationSdk33() {
        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK33 entering");
        Logger.log("EsdBluetoothDevice.enableCharacteristicNotificationForTransparentUartSDK33 leaving");
        return true;
    }

    /**
     * Body of the connection-lost thread. It reports the loss to the listener once, on its own
     * thread, so the code that detected the loss does not wait on the listener.
     */
    private void runConnectionLost() {
        CharacteristicListener delegate;

        // Read once into a local, so the null check and the call see the same listener.
        delegate = callback;

        Logger.log("EsdBluetoothDevice.executeConnectionLostThread entering");

        if (delegate != null) {
            Logger.log("EsdBluetoothDevice.executeConnectionLostThread - calling IDeviceCallback.onConnectionLost");
            delegate.onConnectionLost();
            Logger.log("EsdBluetoothDevice.executeConnectionLostThread - finished calling IDeviceCallback.onConnectionLost");
        } else {
            Logger.log("EsdBluetoothDevice.executeConnectionLostThread - No delegate for the IDeviceCallback interface");
        }

        Logger.log("EsdBluetoothDevice.executeConnectionLostThread leaving");
    }

    /**
     * Passes one received chunk to the listener's onDataRead. For GATT and socket data it runs on
     * a dispatch thread; for Blufi data it runs directly on the callback thread.
     */
    private void runDataRead(byte[] data) {
        CharacteristicListener delegate;

        delegate = callback;

        Logger.log("EsdBluetoothDevice.executeDataReadThread entering");

        if (delegate != null) {
            Logger.log("EsdBluetoothDevice.executeDataReadThread - calling IDeviceCallback.onDataRead");
            delegate.onDataRead(data);
            Logger.log("EsdBluetoothDevice.executeDataReadThread - finished calling IDeviceCallback.onDataRead");
        } else {
            Logger.log("EsdBluetoothDevice.executeDataReadThread - No delegate for the IDeviceCallback interface");
        }

        Logger.log("EsdBluetoothDevice.executeDataReadThread leaving");
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter returnValue = null;
        BluetoothManager manager;

        manager = getBluetoothManager();

        if (manager != null) {
            returnValue = manager.getAdapter();
        }

        return returnValue;
    }

    /**
     * Socket read loop. Every 50 ms, unless stopped, it reads what the socket has buffered, up to
     * 300 bytes, copies exactly the bytes read, and hands them to a new dispatch thread after
     * joining the previous one. For example, 450 waiting bytes may arrive as a 300-byte chunk and
     * then, on a later pass, a 150-byte chunk.
     */
    private void processReadSocketInputStream() {
        int bytesRead;
        byte[] data;
        byte[] buffer = new byte[BLUETOOTH_SOCKET_INPUT_STREAM_MAXIMUM_READ_BYTES];

        Logger.log("EsdBluetoothDevice.processReadSocketInputStream entering");

        while (!socketStopEvent.awaitTimeout(BLUETOOTH_SOCKET_THREAD_IDLE_WAIT_MILLISECONDS)) {
            try {
                // Reading only when available() is positive keeps the loop from blocking in read,
                // so socketStopEvent is checked on every pass.
                if (socket.getInputStream().available() > 0) {
                    bytesRead = socket.getInputStream().read(buffer);
                    data = Arrays.copyOf(buffer, bytesRead);
                    // Joining the previous dispatch keeps chunks in order, with one listener call
                    // at a time; a slow listener therefore delays the next read.
                    stopDataReadThread();
                    startDataReadThread(data);
                }
            } catch (IOException e) {
                // A read error is logged, the connection is reported as lost and the loop ends.
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.processReadSocketInputStream - Reading socket exception. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
                setDeviceState(new DeviceState(DeviceState.CONNECTION_LOST));
                startConnectionLostThread();
                break;
            }
        }

        Logger.log("EsdBluetoothDevice.processReadSocketInputStream leaving");
    }

    /**
     * Reconnect thread body. It calls gatt.connect() for every defined profile value; during
     * CONNECTING the value is NOT_CONNECTED. The call's return value is only logged, and
     * connectMicrochip keeps waiting on connectedEvent.
     */
    private void processReconnect() {
        Logger.log("EsdBluetoothDevice.processReconnectThread entering");

        switch (profile.profile) {
            case ProfileType.NOT_CONNECTED:
            case ProfileType.CUSTOM_CHARACTERISTIC_PROFILE:
            case ProfileType.TRANSPARENT_UART_PROFILE:
            case ProfileType.DEVICE_BONDED:
            case ProfileType.BLUFI_PROFILE:
                if (gatt.connect()) {
                    Logger.log("EsdBluetoothDevice.processReconnectThread - Connect was successful");
                } else {
                    Logger.log("EsdBluetoothDevice.processReconnectThread - Connect failed");
                }
                break;
            default:
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.processReconnectThread - Unknown bluetooth profile (%s)", profile));
                break;
        }

        Logger.log("EsdBluetoothDevice.processReconnectThread leaving");
    }

    /**
     * RSSI loop. Every ReadRssiTimeoutMs it asks the active link for its RSSI, but only while the
     * state is READY. It ends when stopRefreshRssiThread opens rssiStopEvent.
     */
    private void processRefreshRssi() {
        boolean isDeviceReady = false;

        Logger.log("EsdBluetoothDevice.processRefreshRssi entering");

        while (!rssiStopEvent.awaitTimeout(timeoutSettings.getBluetoothTimeouts().ReadRssiTimeoutMs)) {
            // The state is read under the lock, and readRemoteRssi is called outside it. The
            // result arrives via onGattReadRssi, or via onBlufiGattReadRssi on the Blufi path.
            CommonUtils.lock(stateLock);

            try {
                if (deviceState.state == DeviceState.READY) {
                    isDeviceReady = true;
                } else {
                    isDeviceReady = false;
                }
            } finally {
                stateLock.unlock();
            }

            if (isDeviceReady) {
                // profile is read without the lock. It only changes during connect and close, and
                // close stops this thread before changing it.
                switch (profile.profile) {
                    case ProfileType.CUSTOM_CHARACTERISTIC_PROFILE:
                    case ProfileType.TRANSPARENT_UART_PROFILE:
                    case ProfileType.DEVICE_BONDED:
                        gatt.readRemoteRssi();
                        break;
                    case ProfileType.BLUFI_PROFILE:
                        // blufiGatt is assigned only in onBlufiGattConnected.
                        blufiData.blufiGatt.readRemoteRssi();
                        break;
                    default:
                        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.processRefreshRssi - Unknown bluetooth profile (%s)", profile));
                        break;
                }
            }
        }

        Logger.log("EsdBluetoothDevice.processRefreshRssi leaving");
    }

    /**
     * Asks the system to drop the bond through the removeBond method looked up by reflection. It
     * then polls every 50 ms until the bond state is BOND_NONE or removeBondTimeout ms have
     * passed. Reflection failures are printed and ignored, so the poll still runs and, if the bond
     * stays, lasts the full timeout.
     */
    private void removeBond(BluetoothDevice currentDevice, int removeBondTimeout) {
        Logger.log("EsdBluetoothDevice.removeBond entering");

        if (currentDevice != null) {
            if (currentDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                Logger.log("Starting to remove the device bond");

                Method removeBondMethod = null;

                try {
                    removeBondMethod = currentDevice.getClass().getMethod("removeBond", (Class[]) null);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                if (removeBondMethod != null) {
                    try {
                        removeBondMethod.invoke(currentDevice, (Object[]) null);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }

                long startTime = System.currentTimeMillis();

                // Example: with a 1000 ms timeout and a bond that never clears, the loop sleeps
                // about 20 times for 50 ms before giving up.
                while (currentDevice.getBondState() != BluetoothDevice.BOND_NONE &&
                        CommonUtils.subtractClamped(removeBondTimeout, System.currentTimeMillis() - startTime) > 0) {
                    try {
                        Thread.sleep(WAIT_FOR_REMOVE_BOND_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Logger.log("EsdBluetoothDevice.removeBond - Finished removing the device bond");
            } else {
                Logger.log("EsdBluetoothDevice.removeBond - Device not bonded");
            }
        } else {
            Logger.log("EsdBluetoothDevice.removeBond leaving (bluetooth device is null)");
            return;
        }

        Logger.log("EsdBluetoothDevice.removeBond leaving");
    }

    /**
     * Stores both characteristics and then opens discoverEvent, so the waiter sees them set.
     * Passing nulls makes discoverCharacteristics fail.
     */
    private void setCharacteristicsDiscovered(BluetoothGattCharacteristic receiveCharacteristic, BluetoothGattCharacteristic transmitCharacteristic) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.setCharacteristicsDiscovered entering (Receive Characteristic: %s, Transmit Characteristic: %s)", receiveCharacteristic, transmitCharacteristic));

        this.receiveCharacteristic = receiveCharacteristic;
        this.transmitCharacteristic = transmitCharacteristic;
        discoverEvent.open();

        Logger.log("EsdBluetoothDevice.setCharacteristicsDiscovered leaving");
    }

    /**
     * Stores the result before opening descriptorEvent, so the waiting step reads this value and
     * not an older one.
     */
    private void setDescriptorWrote(boolean wrote) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.setDescriptorWrote entering (Wrote: %s)", wrote));

        this.descriptorWrote = wrote;
        descriptorEvent.open();

        Logger.log("EsdBluetoothDevice.setDescriptorWrote leaving");
    }

    /**
     * Replaces deviceState under stateLock, so callbacks that check and set it do not interleave
     * with this change.
     */
    private void setDeviceState(DeviceState newDeviceState) {
        Logger.log("EsdBluetoothDevice.setDeviceState entering");

        CommonUtils.lock(stateLock);

        try {
            deviceState = newDeviceState;
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.setDeviceState leaving");
    }

    /**
     * Stores the result and then opens mtuEvent. This is the only way the unbounded MTU wait in
     * connectMicrochip ends.
     */
    private void setMtuChanged(boolean changed) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.setMtuChanged entering (Changed: %s)", changed));

        mtuChanged = changed;
        mtuEvent.open();

        Logger.log("EsdBluetoothDevice.setMtuChanged leaving");
    }

    /**
     * Starts the socket read loop on its own named thread. stopSocketInputStreamThread ends and
     * joins it.
     */
    private void startSocketInputStreamThread() {
        Logger.log("EsdBluetoothDevice.startBluetoothSocketInputStreamThread entering");

        socketReadThread = new Thread() {
            @Override
            public void run() {
                processReadSocketInputStream();
            }
        };

        socketReadThread.setName("Bluetooth Socket Read Input Stream Thread");
        socketReadThread.start();

        Logger.log("EsdBluetoothDevice.startBluetoothSocketInputStreamThread leaving");
    }

    /**
     * Each call starts a new thread and overwrites connectionLostThread, so close joins only the
     * most recent one.
     */
    private void startConnectionLostThread() {
        Logger.log("EsdBluetoothDevice.startConnectionLostThread entering");

        connectionLostThread = new Thread("Bluetooth Connection Lost Thread") {
            @Override
            public void run() {
                runConnectionLost();
            }
        };

        connectionLostThread.start();

        Logger.log("EsdBluetoothDevice.startConnectionLostThread leaving");
    }

    /**
     * The thread captures data. Callers join the previous dispatch thread before calling this.
     */
    private void startDataReadThread(byte[] data) {
        Logger.log("EsdBluetoothDevice.startDataReadThread entering");

        dataReadThread = new Thread("Bluetooth Device Data Read Thread") {
            @Override
            public void run() {
                runDataRead(data);
            }
        };

        dataReadThread.start();

        Logger.log("EsdBluetoothDevice.startDataReadThread leaving");
    }

    /**
     * The reconnect runs on its own thread, so onGattDisconnected, which holds stateLock when it
     * calls this, returns without waiting on gatt.connect.
     */
    private void startReconnectThread() {
        Logger.log("EsdBluetoothDevice.startReconnectThread entering");

        reconnectThread = new Thread() {
            @Override
            public void run() {
                processReconnect();
            }
        };

        reconnectThread.setName("Bluetooth Reconnect Thread");
        reconnectThread.start();

        Logger.log("EsdBluetoothDevice.startReconnectThread leaving");
    }

    /**
     * Called only from startReadingRssi, under stateLock, once the state is READY.
     */
    private void startRefreshRssiThread() {
        Logger.log("EsdBluetoothDevice.startRefreshRssiThread entering");

        rssiThread = new Thread() {
            @Override
            public void run() {
                processRefreshRssi();
            }
        };

        rssiThread.setName("Bluetooth Refresh RSSI Thread");
        rssiThread.start();

        Logger.log("EsdBluetoothDevice.startRefreshRssiThread leaving");
    }

    /**
     * Opens the stop latch before joining, so the loop ends within one poll and the join can
     * return. An interrupt only cuts the join short.
     */
    private void stopSocketInputStreamThread() {
        Logger.log("EsdBluetoothDevice.stopBluetoothSocketInputStreamThread entering");

        socketStopEvent.open();

        if (socketReadThread != null) {
            Logger.log("EsdBluetoothDevice.stopBluetoothSocketInputStreamThread - Waiting for the thread to end");

            try {
                socketReadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger.log("EsdBluetoothDevice.stopBluetoothSocketInputStreamThread - Thread has ended");
            socketReadThread = null;
        } else {
            Logger.log("EsdBluetoothDevice.stopBluetoothSocketInputStreamThread - Thread is null");
        }

        Logger.log("EsdBluetoothDevice.stopBluetoothSocketInputStreamThread leaving");
    }

    /**
     * Only joins: the thread makes one listener call and then ends by itself.
     */
    private void stopConnectionLostThread() {
        Logger.log("EsdBluetoothDevice.stopConnectionLostThread entering");

        if (connectionLostThread != null) {
            Logger.log("EsdBluetoothDevice.stopConnectionLostThread - Waiting for the thread to end");

            try {
                connectionLostThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger.log("EsdBluetoothDevice.stopConnectionLostThread - Thread has ended");
            connectionLostThread = null;
        } else {
            Logger.log("EsdBluetoothDevice.stopConnectionLostThread - Thread is null");
        }

        Logger.log("EsdBluetoothDevice.stopConnectionLostThread leaving");
    }

    /**
     * Blocks for as long as the listener's current onDataRead call takes.
     */
    private void stopDataReadThread() {
        Logger.log("EsdBluetoothDevice.stopDataReadThread entering");

        if (dataReadThread != null) {
            Logger.log("EsdBluetoothDevice.stopDataReadThread - Waiting for the dispatch data read thread to end");

            try {
                dataReadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger.log("EsdBluetoothDevice.stopDataReadThread - Dispatch data read thread has ended");
            dataReadThread = null;
        } else {
            Logger.log("EsdBluetoothDevice.stopDataReadThread - Thread is null");
        }

        Logger.log("EsdBluetoothDevice.stopDataReadThread leaving");
    }

    private void stopReconnectThread() {
        Logger.log("EsdBluetoothDevice.stopReconnectThread entering");

        if (reconnectThread != null) {
            Logger.log("EsdBluetoothDevice.stopReconnectThread - Waiting for the thread to end");

            try {
                reconnectThread.join();
            } catch (InterruptedException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.stopReconnectThread - Exception while waiting for thread to end. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            Logger.log("EsdBluetoothDevice.stopReconnectThread - Thread has ended");
            reconnectThread = null;
        } else {
            Logger.log("EsdBluetoothDevice.stopReconnectThread - Thread is null");
        }

        Logger.log("EsdBluetoothDevice.stopReconnectThread leaving");
    }

    /**
     * Opens the stop latch, which ends the loop's current wait, and then joins the thread.
     */
    private void stopRefreshRssiThread() {
        Logger.log("EsdBluetoothDevice.stopRefreshRssiThread entering");

        rssiStopEvent.open();

        if (rssiThread != null) {
            Logger.log("EsdBluetoothDevice.stopRefreshRssiThread - Waiting for the thread to end");

            try {
                rssiThread.join();
            } catch (InterruptedException e) {
                Logger.log(String.format(Locale.US, "EsdBluetoothDevice.stopRefreshRssiThread - Exception waiting for thread to end. (%s)", e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            Logger.log("EsdBluetoothDevice.stopRefreshRssiThread - Thread has ended");
            rssiThread = null;
        } else {
            Logger.log("EsdBluetoothDevice.stopRefreshRssiThread - Thread is null");
        }

        Logger.log("EsdBluetoothDevice.stopRefreshRssiThread leaving");
    }

    /**
     * Posts the whole buffer through the Blufi client and waits up to writeTimeoutMs for
     * onBlufiPostCustomData. There is no fragmenting here.
     */
    private boolean writeDataBlufi(byte[] data, int writeTimeoutMs) {
        boolean returnValue;

        Logger.log("EsdBluetoothDevice.writeDataBlufi entering");

        // Only onBlufiPostCustomData with success opens this latch, so a failed post ends as a timeout
        // returning false.
        blufiData.blufiPostEvent.close();
        blufiData.client.write(data);
        returnValue = blufiData.blufiPostEvent.awaitTimeout(writeTimeoutMs);

        Logger.log("EsdBluetoothDevice.writeDataBlufi leaving");

        return returnValue;
    }

    /**
     * Splits data into fragments of at most gattServerData.mtu bytes and sends them one after
     * another, stopping at the first failed fragment. Example: 45 bytes with the 20-byte default
     * go out as 20, 20 and 5. With a reported MTU of 247 (payload 244), 600 bytes go out as 244,
     * 244 and 112. Empty data sends nothing and returns true.
     */
    private boolean writeDataCustomSerialChat(byte[] data, int writeTimeoutMs) {
        boolean returnValue = true;
        int fragmentCount = 1;
        int maxBytes;
        int fragmentSize;
        byte[] fragment;

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChat entering");

        // maxBytes counts the bytes already sent, and so is the offset of the next fragment.
        maxBytes = 0;

        // Split the data into fragments that fit the negotiated MTU
        while ((maxBytes < data.length) && returnValue) {
            fragmentSize = data.length - maxBytes;

            // gattServerData.mtu is the payload size per notification: DEFAULT_MTU until
            // onGattServerMtuChanged reports the negotiated MTU minus 3.
            if (fragmentSize > gattServerData.mtu) {
                fragmentSize = gattServerData.mtu;
            }

            fragment = new byte[fragmentSize];

            System.arraycopy(data, maxBytes, fragment, 0, fragmentSize);

            Logger.log(String.format(Locale.US, "EsdBluetoothDevice.writeDataCustomSerialChat - Writing fragment #%d", fragmentCount));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                returnValue = writeCustomSerialSdk33(fragment, writeTimeoutMs);
            } else {
                returnValue = writeDataCustomSerialChatSdk32(fragment, writeTimeoutMs);
            }

            // The offset still advances after a failed fragment, but the loop condition stops on a
            // false returnValue.
            maxBytes += fragmentSize;
            fragmentCount++;
        }

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChat leaving");

        return returnValue;
    }

    /**
     * Older API: sets the fragment as the server characteristic's value and sends it to device as
     * a notification, then waits up to writeTimeoutMs for writeEvent. A false from either call
     * returns false without waiting.
     */
    private boolean writeDataCustomSerialChatSdk32(byte[] data, int writeTimeoutMs) {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 entering");

        writeEvent.close();

        try {
            Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Setting the value of the gatt characteristic");

            if (gattServerData.characteristic.setValue(data)) {
                Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Notifying the gatt characteristic has changed");

                if (gattServerData.server.notifyCharacteristicChanged(device, gattServerData.characteristic, false)) {
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Waiting for the gatt characteristic to write the data");

                    if (writeEvent.awaitTimeout(writeTimeoutMs)) {
                        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Successfully waited for the gatt characteristic to write the data");
                        returnValue = true;
                    } else {
                        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Timed out waiting for the gatt characteristic to write the data");
                    }
                } else {
                    Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Notifying the gatt characteristic has changed has failed");
                }
            } else {
                Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Setting the value of the gatt characteristic has failed");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 - Write data exception: %s", e));
        }

        Logger.log("EsdBluetoothDevice.writeDataCustomSerialChatSDK32 leaving");

        return returnValue;
    }

    /**
     * Connection entry point. It loads the timeouts, registers an adapter-state receiver, then
     * runs the Blufi or Microchip sequence chosen from the board type parsed from address. It
     * returns true only when the chosen sequence reached READY. Error codes arrive in
     * connectionError, and blufiError reports an onGattError seen while connecting.
     */
    boolean connect(int timeoutMs, Context context, ObjectHolder connectionError, BooleanHolder blufiError) {
        boolean connected = false;
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        Logger.log("EsdBluetoothDevice.connect entering");

        timeoutSettings = new ReaderConfig(context);
        this.context = context;
        // CONNECTING is set before the receiver and any Bluetooth call, because the connect
        // callbacks only act in that state.
        deviceState = new DeviceState(DeviceState.CONNECTING);
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Logger.log("EsdBluetoothDevice.BroadcastReceiver.onReceive entering");

                if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra reads as STATE_OFF, which also counts as the adapter turning
                    // off.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.BroadcastReceiver.onReceive - Bluetooth Adapter State: %d", state));

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            bluetoothTurnedOff = true;
                            break;
                    }
                }

                Logger.log("EsdBluetoothDevice.BroadcastReceiver.onReceive leaving");
            }
        };
        this.blufiError = false;

        Logger.log("EsdBluetoothDevice.connect - Registering broadcast receiver");

        // On API 33 and later the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(stateReceiver, bluetoothStateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(stateReceiver, bluetoothStateFilter);
        }

        int deviceType = BluetoothNames.parseBoardType(address).code;

        // Board type 2 talks Blufi, every other board uses the Microchip profiles
        if (deviceType != 2) {
            connected = connectMicrochip(timeoutMs, connectionError);
        } else {
            connected = connectBlufi(timeoutMs, connectionError);
        }

        // blufiError is set by onGattError while CONNECTING, and only reaches the caller
        // through this holder.
        blufiError.setValue(this.blufiError);

        if (connected) {
            Logger.log("EsdBluetoothDevice.connect - Connection established to the device.");
        } else {
            Logger.log("EsdBluetoothDevice.connect - Connection could not be established to the device.");
            // On failure the receiver and context are released here, since close will skip its
            // work while profile is NOT_CONNECTED.
            this.context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            this.context = null;
        }

        Logger.log("EsdBluetoothDevice.connect leaving.");

        return connected;
    }

    /**
     * Ends the connection: it marks DISCONNECTING, runs close with the state seen before that, and
     * then marks DISCONNECTED.
     */
    void disconnect() {
        // close passes the state before DISCONNECTING to closeGatt, where CONNECTION_LOST skips the
        // disconnect wait.
        int stateBeforeDisconnect = deviceState.state;

        Logger.log("EsdBluetoothDevice.disconnect entering");

        // The state must be DISCONNECTING before close runs. The disconnect callbacks only open
        // gattDisconnectedEvent in that state, and closeGatt waits on that latch.
        setDeviceState(new DeviceState(DeviceState.DISCONNECTING));
        close(stateBeforeDisconnect);
        // After a close that did its teardown, stateLock is null and setDeviceState would fail on
        // unlock, so the state is assigned directly.
        deviceState = new DeviceState(DeviceState.DISCONNECTED);

        Logger.log("EsdBluetoothDevice.disconnect leaving.");
    }

    String getAddress() {
        // This reads device, which close sets to null.
        return device.getAddress();
    }

    /**
     * Under stateLock, moves CONNECTING to CONNECTED and opens connectedEvent. In any other state,
     * such as DISCONNECTING after a timed-out connect, it changes nothing.
     */
    @Override
    public void onBlufiConnected() {
        Logger.log("EsdBluetoothDevice.onBlufiConnected entering");

        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onBlufiConnected - Current Device State: %s", deviceState.toString()));

            if (deviceState.state == DeviceState.CONNECTING) {
                deviceState = new DeviceState(DeviceState.CONNECTED);
                connectedEvent.open();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.onBlufiConnected - Connected exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onBlufiConnected leaving");
    }

    /**
     * Same check-and-set as onBlufiConnected, for the GATT client. The lock makes the check and
     * the transition one step against the disconnect callbacks.
     */
    @Override
    public void onGattConnected() {
        Logger.log("EsdBluetoothDevice.onGattConnected entering");

        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onGattConnected - Current Device State: %s", deviceState.toString()));

            if (deviceState.state == DeviceState.CONNECTING) {
                deviceState = new DeviceState(DeviceState.CONNECTED);
                connectedEvent.open();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.onGattConnected - Connected exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onGattConnected leaving");
    }

    /**
     * Needs context, which connect sets and close or a failed connect clears.
     */
    BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Reports a rejected MTU request; connectMicrochip then fails with CHANGE_MTU_CALL_FAILED.
     */
    @Override
    public void onGattMtuNotChanged() {
        Logger.log("EsdBluetoothDevice.onGattMtuNotChanged entering");
        setMtuChanged(false);
        Logger.log("EsdBluetoothDevice.onGattMtuNotChanged leaving");
    }

    /**
     * Blufi link-loss handler. It flags gattDisconnected, then acts by state: nothing while
     * CONNECTING, where the connect wait times out instead; completes a requested disconnect in
     * DISCONNECTING; and turns a drop while READY into CONNECTION_LOST with a report to the
     * listener.
     */
    @Override
    public void onBlufiGattDisconnected() {
        Logger.log("EsdBluetoothDevice.onBlufiGattDisconnected entering");

        gattDisconnected = true;

        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onBlufiGattDisconnected - Current Device State: %s", deviceState.toString()));

            switch (deviceState.state) {
                case DeviceState.CONNECTING:
                    break;
                case DeviceState.DISCONNECTING:
                    deviceState = new DeviceState(DeviceState.DISCONNECTED);
                    gattDisconnectedEvent.open();
                    break;
                case DeviceState.READY:
                    Logger.log("EsdBluetoothDevice.onBlufiGattDisconnected - Connection lost");

                    deviceState = new DeviceState(DeviceState.CONNECTION_LOST);

                    startConnectionLostThread();
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onBlufiGattDisconnected - **** Unknown device state (%s) ****", deviceState));
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.onBlufiGattDisconnected - Disconnected exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onBlufiGattDisconnected leaving");
    }

    /**
     * The peer left this app's GATT server. In DISCONNECTING this completes the disconnect only if
     * the client side has not already done so. A drop while READY is reported as a loss. Other
     * states are ignored.
     */
    @Override
    public void onGattServerDisconnected(BluetoothDevice connectedDevice) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDisconnected entering (Bluetooth Device: %s)", connectedDevice));

        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onGattServerDisconnected - Current Device State: %s", deviceState.toString()));

            switch (deviceState.state) {
                case DeviceState.DISCONNECTING:
                    if (!gattDisconnected) {
                        deviceState = new DeviceState(DeviceState.DISCONNECTED);
                        gattDisconnected = true;
                        gattDisconnectedEvent.open();
                    }
                    break;
                case DeviceState.READY:
                    Logger.log("EsdBluetoothDevice.onGattServerDisconnected - Connection lost");

                    deviceState = new DeviceState(DeviceState.CONNECTION_LOST);

                    startConnectionLostThread();
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.onGattServerDisconnected - Disconnected exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onGattServerDisconnected leaving");
    }

    /**
     * Example: a reported MTU of 23 gives the 20-byte default again, and 280 gives 277 bytes per
     * fragment. The call is ignored when no server exists.
     */
    @Override
    public void onGattServerMtuChanged(BluetoothDevice bondedDevice, int mtu) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerMtuChanged entering (Bluetooth Device: %s, MTU: %d)", bondedDevice, mtu));

        if (gattServerData != null) {
            gattServerData.mtu = mtu - MTU_FIELD_OFFSET;
        }

        Logger.log("EsdBluetoothDevice.onGattServerMtuChanged leaving");
    }

    /**
     * Opens writeEvent whatever the outcome, and also passes success into descriptorWrote through
     * setDescriptorWrote, which opens descriptorEvent.
     */
    @Override
    public void onGattServerNotificationSent(BluetoothDevice nameChangedDevice, boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerNotificationSent entering (Bluetooth Device: %s, Success: %s)", nameChangedDevice, success));

        writeEvent.open();
        setDescriptorWrote(success);

        Logger.log("EsdBluetoothDevice.onGattServerNotificationSent leaving");
    }

    /**
     * The first argument is the receive characteristic and the second the transmit one, in the
     * order setCharacteristicsDiscovered expects.
     */
    @Override
    public void onGattCharacteristicsDiscovered(BluetoothGattCharacteristic characteristic, BluetoothGattCharacteristic characteristic1) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattCharacteristicsDiscovered entering (Receive Charactertic: %s, Transmit Characteristic: %s)", characteristic, characteristic1));
        setCharacteristicsDiscovered(characteristic, characteristic1);
        Logger.log("EsdBluetoothDevice.onGattCharacteristicsDiscovered leaving");
    }

    /**
     * Recognises the peer subscribing to this app's server characteristic. The write must cover
     * the 2-byte ENABLE_NOTIFICATION_VALUE from offset, target the client characteristic
     * configuration descriptor, and match those bytes. Then, if a response is needed and the write
     * is not prepared, it sends GATT_SUCCESS echoing the value. It opens peripheralSubscribeEvent
     * even when sendResponse returns false.
     */
    @Override
    public void onGattServerDescriptorWriteRequest(BluetoothDevice requestingDevice, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDescriptorWriteRequest entering (Bluetooth Device: %s, Request Id: %d, Bluetooth Gatt Descriptor: %s)", requestingDevice, requestId, descriptor));

        // Example: value {0x01, 0x00} at offset 0 passes every check; {0x00, 0x00} reaches the
        // byte comparison and is logged as unsupported; a 3-byte value fails the length check.
        if (offset < value.length) {
            if (offset < BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length) {
                // Both sides subtract the same offset, so this amounts to value.length equal to
                // the enable value's length. Offset 1 with a 2-byte value compares only the second
                // byte.
                if ((value.length - offset) == (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length - offset)) {
                    if (BluetoothUuids.clientCharacteristicConfigUuid.equals(descriptor.getUuid())) {
                        if (CommonUtils.regionMatches(value, offset, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, offset, (value.length - offset))) {
                            Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - \"Enable Notification Value\" received");

                            if (responseNeeded) {
                                Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - Response is needed immediately");

                                if (!preparedWrite) {
                                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDescriptorWriteRequest - Calling BluetoothGattServer.sendResponse (Request Id: %d)", requestId));

                                    try {
                                        if (gattServerData.server.sendResponse(requestingDevice, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)) {
                                            Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDescriptorWriteRequest - BluetoothGattServer.sendResponse was successful (Request Id: %d)", requestId));
                                        } else {
                                            Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDescriptorWriteRequest - BluetoothGattServer.sendResponse has failed (Request Id: %d)", requestId));
                                        }

                                        Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - Signalling the peripheral subscribe event");
                                        peripheralSubscribeEvent.open();
                                    } catch (Exception e) {
                                        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerDescriptorWriteRequest - BluetoothGattServer.sendResponse Exception (%s, Request Id: %d)", e, requestId));
                                        e.printStackTrace();
                                    }
                                } else {
                                    Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - Response is not needed immediately");
                                }
                            } else {
                                Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - No response is needed");
                            }
                        } else {
                            Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest - Unsupported value received");
                        }
                    } else {
                        Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest leaving (unsupported descriptor");
                        return;
                    }
                } else {
                    Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest leaving (value length different than the ENABLE_NOTIFICATION_VALUE length");
                    return;
                }
            } else {
                Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest leaving (offset beyond ENABLE_NOTIFICATION_VALUE length");
                return;
            }
        } else {
            Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest leaving (offset beyond value length");
            return;
        }

        Logger.log("EsdBluetoothDevice.onGattServerDescriptorWriteRequest leaving");
    }

    /**
     * The listener can be replaced at any time; each dispatch reads the field once.
     */
    void setCallback(CharacteristicListener reader) {
        callback = reader;
    }

    /**
     * Records a GATT error only while CONNECTING; connect copies it to the caller.
     */
    @Override
    public void onGattError() {
        Logger.log("EsdBluetoothDevice.onGattError entering");

        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onGattError - Current Device State: %s", deviceState.toString()));

            if (deviceState.state == DeviceState.CONNECTING) {
                blufiError = true;
            }
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onGattError leaving");
    }

    @Override
    public void onGattServerServiceAdded(BluetoothGattService service, boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerServiceAdded entering (Bluetooth Gatt Service: %s, Success: %s)", service, success));

        serviceAddedEvent.open();

        Logger.log("EsdBluetoothDevice.onGattServerServiceAdded leaving");
    }

    /**
     * No matching characteristics: the null pair makes discoverCharacteristics fail with
     * DISCOVER_SERVICES_NO_MATCHES.
     */
    @Override
    public void onGattCharacteristicsNoneDiscovered() {
        Logger.log("EsdBluetoothDevice.onGattCharacteristicsNoneDiscovered entering");
        setCharacteristicsDiscovered(null, null);
        Logger.log("EsdBluetoothDevice.onGattCharacteristicsNoneDiscovered leaving");
    }

    /**
     * Joins the previous dispatch thread before starting a new one, so this callback's thread
     * waits while the listener handles the previous chunk.
     */
    @Override
    public void onGattDataReadFromCharacteristic(byte[] data) {
        Logger.log("EsdBluetoothDevice.onGattDataReadFromCharacteristic entering");

        stopDataReadThread();
        startDataReadThread(data);

        Logger.log("EsdBluetoothDevice.onGattDataReadFromCharacteristic leaving");
    }

    /**
     * Only a successful version opens the latch. A failure shows up as the version wait timing
     * out, which connectBlufi only logs.
     */
    @Override
    public void onBlufiDeviceVersion(boolean success, String version) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onBlufiDeviceVersion entering (Success: %s, Version: %s)", success, version));

        if (success) {
            blufiData.blufiVersionEvent.open();
        }

        Logger.log("EsdBluetoothDevice.onBlufiDeviceVersion leaving");
    }

    @Override
    public void onBlufiSecurityNegotiated(boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onBlufiSecurityNegotiated entering (Success: %s)", success));

        if (success) {
            blufiData.blufiNegotiatedEvent.open();
        }

        Logger.log("EsdBluetoothDevice.onBlufiSecurityNegotiated leaving");
    }

    /**
     * Starts the RSSI loop only when the state is READY and no loop is running, and returns
     * whether it started one. The check and the start happen under stateLock, so a state change
     * cannot slip between them.
     */
    boolean startReadingRssi() {
        boolean returnValue = false;

        Logger.log("EsdBluetoothDevice.startReadingRssi - entering");

        CommonUtils.lock(stateLock);

        try {
            if (deviceState.state == DeviceState.READY) {
                if (rssiThread == null) {
                    startRefreshRssiThread();
                    returnValue = true;
                } else {
                    Logger.log("EsdBluetoothDevice.startReadingRssi - Device State is not ready or refresh RSSI thread already running");
                }
            } else {
                Logger.log("EsdBluetoothDevice.startReadingRssi - Device State is not ready or refresh RSSI thread already running");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.startReadingRssi - Start reading rssi exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.startReadingRssi - leaving");

        return returnValue;
    }

    /**
     * RSSI result read through the Blufi gatt, passed straight to the listener.
     */
    @Override
    public void onBlufiGattReadRssi(int newRssi) {
        CharacteristicListener delegate;

        delegate = callback;

        Logger.log("EsdBluetoothDevice.onBlufiGattReadRssi entering");

        if (delegate != null) {
            Logger.log("EsdBluetoothDevice.onBlufiGattReadRssi - calling IDeviceCallback.onReadRssi");
            delegate.onReadRssi(newRssi);
            Logger.log("EsdBluetoothDevice.onBlufiGattReadRssi - finished calling IDeviceCallback.onReadRssi");
        }

        Logger.log("EsdBluetoothDevice.onBlufiGattReadRssi entering");
    }

    /**
     * Blufi data goes to the listener on the calling thread, without the dispatch thread used for
     * GATT and socket data.
     */
    @Override
    public void onBlufiReceiveCustomData(byte[] data) {
        Logger.log("EsdBluetoothDevice.onBlufiReceiveCustomData entering");
        runDataRead(data);
        Logger.log("EsdBluetoothDevice.onBlufiReceiveCustomData leaving");
    }

    /**
     * Keeps the Blufi client's gatt, so the RSSI loop can call readRemoteRssi on it.
     */
    @Override
    public void onBlufiGattConnected(BluetoothGatt connectedGatt) {
        Logger.log("EsdBluetoothDevice.onBlufiGattConnected entering");
        blufiData.blufiGatt = connectedGatt;
        Logger.log("EsdBluetoothDevice.onBlufiGattConnected leaving");
    }

    @Override
    public void onGattReadRssi(int newRssi) {
        CharacteristicListener delegate;

        delegate = callback;

        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattReadRssi entering (RSSI: %d)", newRssi));

        if (delegate != null) {
            Logger.log("EsdBluetoothDevice.onReadRssi - calling IDeviceCallback.onReadRssi");
            delegate.onReadRssi(newRssi);
            Logger.log("EsdBluetoothDevice.onReadRssi - finished calling IDeviceCallback.onReadRssi");
        }

        Logger.log("EsdBluetoothDevice.onGattReadRssi leaving");
    }

    /**
     * Records the outcome of the descriptor write and opens descriptorEvent for the
     * notification-enable steps.
     */
    @Override
    public void onGattDescriptorWrote(boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattDescriptorWrote entering (Success: %s)", success));

        setDescriptorWrote(success);

        Logger.log("EsdBluetoothDevice.onGattDescriptorWrote leaving");
    }

    /**
     * GATT client link loss. It sets gattDisconnected first, then, under stateLock, signals
     * whichever step waits in the current state with a failed result. While CONNECTING, it checks
     * for a bonded device with the same name and either treats the link as connected or starts a
     * reconnect. In READY it reports CONNECTION_LOST.
     */
    @Override
    public void onGattDisconnected() {
        Logger.log("EsdBluetoothDevice.onGattDisconnected entering");

        gattDisconnected = true;
        CommonUtils.lock(stateLock);

        try {
            Logger.log(String.format("EsdBluetoothDevice.onGattDisconnected - Current Device State: %s", deviceState.toString()));

            switch (deviceState.state) {
                case DeviceState.CHANGING_MTU:
                    setMtuChanged(false);
                    break;
                case DeviceState.CONNECTING:
                    Logger.log("EsdBluetoothDevice.onGattDisconnected - Checking if the device has been bonded");

                    boolean isDeviceBonded = false;
                    BluetoothAdapter adapter = getBluetoothAdapter();

                    if (adapter != null) {
                        Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();

                        while (iterator.hasNext()) {
                            BluetoothDevice blDevice = iterator.next();

                            // Matching is by name, not address, so any bonded device with this
                            // name counts.
                            if (device.getName().equalsIgnoreCase(blDevice.getName())) {
                                Logger.log("EsdBluetoothDevice.onGattDisconnected - Device is bonded");

                                deviceState = new DeviceState(DeviceState.CONNECTED);
                                connectedEvent.open();
                                isDeviceBonded = true;

                                break;
                            }
                        }
                    } else {
                        Logger.log("EsdBluetoothDevice.onGattDisconnected - Could not get the default bluetooth adapter");
                    }

                    if (isDeviceBonded) {
                        Logger.log("EsdBluetoothDevice.onGattDisconnected leaving (device bonded)");
                        // Returning inside the try still runs the finally block, so stateLock is
                        // released.
                        return;
                    }

                    Logger.log("EsdBluetoothDevice.onGattDisconnected - Device has not been bonded");
                    Logger.log("EsdBluetoothDevice.onGattDisconnected - Attempting to re-connect the device");
                    // The reconnect runs on its own thread; connectMicrochip keeps waiting on
                    // connectedEvent with its remaining time.
                    startReconnectThread();
                    break;
                case DeviceState.DISCONNECTING:
                    deviceState = new DeviceState(DeviceState.DISCONNECTED);
                    gattDisconnectedEvent.open();
                    break;
                case DeviceState.DISCOVERING_CHARACTERISTICS:
                    setCharacteristicsDiscovered(null, null);
                    break;
                case DeviceState.READY:
                    Logger.log("EsdBluetoothDevice.onGattDisconnected - Connection lost");

                    deviceState = new DeviceState(DeviceState.CONNECTION_LOST);

                    startConnectionLostThread();
                    break;
                case DeviceState.WRITING_DESCRIPTOR:
                    setDescriptorWrote(false);
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattDisconnected - **** Unknown device state (%s) ****", deviceState));
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothDevice.onGattDisconnected - Disconnected exception: %s", e));
        } finally {
            stateLock.unlock();
        }

        Logger.log("EsdBluetoothDevice.onGattDisconnected leaving");
    }

    @Override
    public void onBlufiPostCustomData(boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onBlufiPostCustomData entering (Success: %s)", success));

        if (success) {
            blufiData.blufiPostEvent.open();
        }

        Logger.log("EsdBluetoothDevice.onBlufiPostCustomData leaving");
    }

    /**
     * Server connects are only logged; the state moves only through the client-side and
     * server-disconnect callbacks.
     */
    @Override
    public void onGattServerConnected(BluetoothDevice pluggedDevice) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattServerConnected entering (Bluetooth Device: %s)", pluggedDevice));
        Logger.log("EsdBluetoothDevice.onGattServerConnected leaving");
    }

    /**
     * Sends data over the active profile, but only in the READY state. In any other state, or with
     * an unknown profile, it returns false without sending. writeTimeoutMs bounds each
     * confirmation wait, and on the custom characteristic path that applies to each fragment.
     */
    boolean writeData(byte[] data, int writeTimeoutMs) {
        boolean dataWasWritten = false;

        Logger.log("EsdBluetoothDevice.writeData entering");

        if (deviceState.state == DeviceState.READY) {
            switch (profile.profile) {
                case ProfileType.TRANSPARENT_UART_PROFILE:
                    dataWasWritten = writeTransparentUart(data, writeTimeoutMs);
                    break;
                case ProfileType.CUSTOM_CHARACTERISTIC_PROFILE:
                    dataWasWritten = writeDataCustomSerialChat(data, writeTimeoutMs);
                    break;
                case ProfileType.DEVICE_BONDED:
                    dataWasWritten = writeSerialPortProfile(data, writeTimeoutMs);
                    break;
                case ProfileType.BLUFI_PROFILE:
                    dataWasWritten = writeDataBlufi(data, writeTimeoutMs);
                    break;
                default:
                    Logger.log(String.format(Locale.US, "EsdBluetoothDevice.writeData - Unknown bluetooth profile (%s)", profile));
                    break;
            }
        }

        Logger.log("EsdBluetoothDevice.writeData leaving");

        return dataWasWritten;
    }

    /**
     * MTU accepted; connectMicrochip goes on to enable notifications.
     */
    @Override
    public void onGattMtuChanged() {
        Logger.log("EsdBluetoothDevice.onGattMtuChanged entering");
        setMtuChanged(true);
        Logger.log("EsdBluetoothDevice.onGattMtuChanged leaving");
    }

    /**
     * Opens writeEvent whatever success says, so a write wait reports that this callback arrived.
     */
    @Override
    public void onGattCharacteristicWrote(boolean success) {
        Logger.log(String.format(Locale.US, "EsdBluetoothDevice.onGattCharacteristicWrote entering (Success: %s)", success));

        writeEvent.open();

        Logger.log("EsdBluetoothDevice.onGattCharacteristicWrote leaving");
    }

    /**
     * Per-attempt Blufi objects, created together in connectBlufi and dropped in one step on
     * teardown. blufiGatt arrives later, through onBlufiGattConnected.
     */
    private final static class BlufiData {
        GattConnection client;
        BlufiCallbackBridge blufiCallback;
        BlufiGattCallback blufiGattCallback;
        BooleanLatch blufiNegotiatedEvent;
        BooleanLatch blufiVersionEvent;
        BooleanLatch blufiPostEvent;
        BluetoothGatt blufiGatt;
    }

    /**
     * Immutable state value; transitions replace the object. The Microchip BLE order is
     * CONNECTING, CONNECTED, DISCOVERING_CHARACTERISTICS, CHANGING_MTU, WRITING_DESCRIPTOR, READY.
     * The socket and Blufi paths go from CONNECTED straight to READY.
     */
    private static class DeviceState {
        static final int NOT_CONNECTED = 0;
        static final int CONNECTING = 1;
        static final int CONNECTED = 2;
        static final int DISCOVERING_CHARACTERISTICS = 3;
        static final int CHANGING_MTU = 4;
        static final int WRITING_DESCRIPTOR = 5;
        static final int READY = 6;
        static final int DISCONNECTING = 7;
        static final int DISCONNECTED = 8;
        static final int CONNECTION_LOST = 9;

        final int state;

        DeviceState(int state) {
            this.state = state;
        }

        @Override
        public String toString() {
            switch (state) {
                case NOT_CONNECTED:
                    return "Not Connected";
                case CONNECTING:
                    return "Connecting";
                case CONNECTED:
                    return "Connected";
                case DISCOVERING_CHARACTERISTICS:
                    return "Discovering Characteristics";
                case CHANGING_MTU:
                    return "Changing MTU";
                case WRITING_DESCRIPTOR:
                    return "WritingDescriptor";
                case READY:
                    return "Ready";
                case DISCONNECTING:
                    return "Disconnecting";
                case DISCONNECTED:
                    return "Disconnected";
                case CONNECTION_LOST:
                    return "Connection Lost";
            }

            // Any value outside the named states prints as its number.
            return String.format(Locale.US, "%d", state);
        }
    }

    /**
     * Local GATT server objects. mtu holds the payload bytes per notification, not the raw MTU.
     */
    private final static class GattServerData {
        GattServerCallbackAdapter callback;
        BluetoothGattServer server;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        int mtu;
    }

    /**
     * The profile is set only once a connect reaches its final step. close, writeData and the
     * RSSI thread dispatch on it.
     */
    private static class ProfileType {
        /**
         * These values are compared by number in close, writeData, processReconnect and the RSSI
         * loop.
         */
        static final int NOT_CONNECTED = 0;
        /**
         * The RFCOMM socket transport. It still keeps the local GATT server and the GATT client
         * open until close.
         */
        static final int DEVICE_BONDED = 1;
        static final int TRANSPARENT_UART_PROFILE = 2;
        static final int CUSTOM_CHARACTERISTIC_PROFILE = 3;
        static final int BLUFI_PROFILE = 4;

        final int profile;

        ProfileType(int profile) {
            this.profile = profile;
        }
    }
}
