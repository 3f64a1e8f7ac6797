/*
 * Turns events from a GattConnection into calls on a HandshakeListener. A connection-prepared
 * event becomes onBlufiConnected, and the security, custom-data and version results become
 * listener calls whose success flag is status == 0. Scan results, errors, notifications and device
 * status responses are only logged. The listener field is read and cleared only while holding
 * lock, so listener calls never overlap and close() waits for any call in progress before clearing
 * it. After close() returns, handler threads that start later find no listener and only log.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

import ble.gatt.GattConnection;
import ble.gatt.GattEventListener;
import bluetooth.callbacks.HandshakeListener;
import gattmodel.ReadResult;
import gattmodel.WriteResult;

import java.util.List;
import java.util.Locale;

/**
 * Adapts the callbacks of GattEventListener to a HandshakeListener. Each callback starts a new thread and
 * returns at once, so listener calls can arrive in a different order from the events that caused
 * them.
 */
final class BlufiCallbackBridge extends GattEventListener
{


    /**
     * Not final because close() sets it to null. Every read and write happens inside synchronized
     * (lock), so a handler thread checks and uses the one value it saw.
     */
    private HandshakeListener callback;
    /**
     * Private monitor for callback. The listener is called while this is held, so a slow listener
     * delays close() and every other forwarding handler.
     */
    private final Object lock = new Object();

    /**
     * A null listener is accepted; handlers then log "no blufi callback" and forward nothing.
     */
    public BlufiCallbackBridge(HandshakeListener callback)
    {
        super();

        this.callback = callback;
    }

    /**
     * Gets a string representation of the status code.
     * @param status The api defined status code.
     * @return The representation.
     */
    private String statusText(int status){
        // Maps the api's numeric status to log text only; no decision depends on these strings. A
        // code not listed falls to the default, so -5 becomes "Unknown Status (-5)", and Locale.US
        // keeps the digits ASCII.
        switch (status){
            case -1000:
                return "Invalid Notification";
            case -1001:
                return "Catch Exception";
            case -1003:
                return "Invalid Data";
            case -1002:
                return "Write Data Failed";
            case -2000:
                return "Post Failed";
            case -2001:
                return "Error Dev Key";
            case -2002:
                return "Error Security";
            case -2003:
                return "Error Set Security";
            case -3000:
                return "Config Invalid Opmode";
            case -3001:
                return "Config Error Set Opmode";
            case -3002:
                return "Error Post STA";
            case -3003:
                return "Error Post SoftAP";
            case -4000:
                return "Gatt Write Timeout";
            case 0:
                return "Success";
            default:
                return String.format(Locale.US, "Unknown Status (%d)", status);
        }
    }


    /**
     * Only the status is logged; the client and the device list are not used, and nothing reaches
     * the listener.
     */
    @Override
    public void onDeviceScanResult(final GattConnection client, final int status, List list)
    {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onDeviceScanResult entering (Status: %s", statusText(status)));

                Logger.e("BluetoothBlufiCallback.onDeviceScanResult leaving");
            }
        }.start();
    }

    /***
     * Logs the error code reported by the api.
     * @param status The error code returned by the api.
     */
    @Override
    public void onError(final GattConnection client, final int status)
    {
        // The error is only logged through statusText; this class does not pass it on to the
        // listener.
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onError entering (Error Code: %s)", statusText(status)));

                Logger.e("BluetoothBlufiCallback.onError leaving");
            }
        }.start();
    }



    @Override
    public boolean onGattNotification(final GattConnection client, int type, int subType, byte[] data)
    {

        // Type and sub type are logged but the data bytes are never read.
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e("BluetoothBlufiCallback.onGattNotification entering");

                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onGattNotification - Package Type: %d, Sub Type: %d", type, subType));
                Logger.e("BluetoothBlufiCallback.onGattNotification leaving");
            }
        }.start();

        // This value is returned before the logging thread has run, so it cannot depend on the
        // notification, and every notification gets false.
        return false;
    }

    @Override
    public void onGattPrepared(final GattConnection client, int status, BluetoothGatt gatt)
    {
        // Neither status nor gatt is inspected, so any prepared event leads to onBlufiConnected.
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(("BluetoothBlufiCallback.onGattPrepared entering"));

                Logger.e("BluetoothBlufiCallback.onGattPrepared - found service and characteristics");

                // The null check and the call sit in one synchronized block, so close() cannot
                // clear the listener between them.
                synchronized (lock) {
                    if (callback != null) {
                        Logger.e("BluetoothBlufiCallback.onGattPrepared - calling IBlufiCallback.onBlufiConnected");

                        //The api does not return the state of the connection, but assumes it is successful
                        callback.onBlufiConnected();

                        Logger.e("BluetoothBlufiCallback.onGattPrepared - finished calling IBlufiCallback.onBlufiConnected");
                    } else {
                        Logger.e("BluetoothBlufiCallback.onGattPrepared - no blufi callback");
                    }
                }

                Logger.e("BluetoothBlufiCallback.onGattPrepared leaving");
            }
        }.start();
    }

    /***
     * Handler for negotiating the security for the api.
     * @param status The status code returned by the api for security negotiation.
     */
    @Override
    public void onNegotiateSecurityResult(final GattConnection client, int status)
    {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onNegotiateSecurityResult entering (Status: %s)", statusText(status)));

                synchronized (lock) {
                    if (callback != null) {
                        Logger.e("BluetoothBlufiCallback.onNegotiateSecurityResult - calling IBlufiCallback.onBlufiSecurityNegotiated");
                        // Collapses the code to a boolean: 0 gives true and any other value, for
                        // example -2002 ("Error Security"), gives false. The exact code survives
                        // only in the entry log line.
                        callback.onBlufiSecurityNegotiated(status == 0);
                        Logger.e("BluetoothBlufiCallback.onNegotiateSecurityResult - finished calling IBlufiCallback.onBlufiSecurityNegotiated");
                    } else {
                        Logger.e("BluetoothBlufiCallback.onNegotiateSecurityResult - no blufi callback");
                    }
                }

                Logger.e("BluetoothBlufiCallback.onNegotiateSecurityResult leaving");
            }
        }.start();
    }

    /***
     * Handler for the result of posting custom data to the api.
     * @param status The status code returned by the api for the post.
     */
    @Override
    public void onPostCustomDataResult(final GattConnection client, int status, byte[] data)
    {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onPostCustomDataResult entering (Status: %s)", statusText(status)));

                synchronized (lock) {
                    if (callback != null) {
                        Logger.e("BluetoothBlufiCallback.onPostCustomDataResult - calling IBlufiCallback.onBlufiPostCustomData");
                        // Same collapse as security negotiation, true only for status 0; the data
                        // argument is not used.
                        callback.onBlufiPostCustomData(status == 0);
                        Logger.e("BluetoothBlufiCallback.onPostCustomDataResult - finished calling IBlufiCallback.onBlufiPostCustomData");
                    } else {
                        Logger.e("BluetoothBlufiCallback.onPostCustomDataResult - no blufi callback");
                    }
                }

                Logger.e("BluetoothBlufiCallback.onPostCustomDataResult leaving");
            }
        }.start();
    }


    @Override
    public void onReceiveCustomData(final GattConnection client, int status, byte[] data)
    {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onReceiveCustomData entering (Status: %s)", statusText(status)));

                synchronized (lock){
                    if(callback != null){
                        // On a non-zero status the data is dropped with no listener call and no
                        // log line of its own; only the entry line records the status.
                        if(status == 0) {
                            Logger.e("BluetoothBlufiCallback.onReceiveCustomData - calling IBlufiCallback.onBlufiPostCustomData");
                            callback.onBlufiReceiveCustomData(data);
                            Logger.e("BluetoothBlufiCallback.onReceiveCustomData - finished calling IBlufiCallback.onBlufiPostCustomData");
                        }
                    }
                    else{
                        Logger.e("BluetoothBlufiCallback.onReceiveCustomData - no blufi callback");
                    }
                }

                Logger.e("BluetoothBlufiCallback.onReceiveCustomData leaving");
            }
        }.start();
    }

    @Override
    public void onDeviceStatusResponse(final GattConnection client, int status, final ReadResult response) {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                // describe() is called only on success, so on failure the response object is not
                // read; nothing here reaches the listener.
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onDeviceStatusResponse entering (Status: %s, Status Response: %s)", statusText(status), (status == 0) ? response.describe() : ""));

                Logger.e("BluetoothBlufiCallback.onDeviceStatusResponse leaving");
            }
        }.start();
    }

    @Override
    public void onDeviceVersionResponse(final GattConnection client, int status, final WriteResult response)
    {
        new Thread("Blufi Callback Thread") {
            @Override
            public void run() {
                // response.getVersion() is read only when status is 0; otherwise an empty string is logged
                // and passed on.
                Logger.e(String.format(Locale.US, "BluetoothBlufiCallback.onDeviceVersionResponse entering (Status: %s, Version Response: %s)", statusText(status), (status == 0) ? response.getVersion() : ""));

                synchronized (lock) {
                    if (callback != null) {
                        Logger.e("BluetoothBlufiCallback.onDeviceVersionResponse - calling IBlufiCallback.onBlufiDeviceVersion");
                        // The flag and the string come from the same status test, so true always
                        // arrives with getVersion() and false always with "".
                        callback.onBlufiDeviceVersion(status == 0, (status == 0) ? response.getVersion() : "");
                        Logger.e("BluetoothBlufiCallback.onDeviceVersionResponse - finished calling IBlufiCallback.onBlufiDeviceVersion");
                    } else {
                        Logger.e("BluetoothBlufiCallback.onDeviceVersionResponse - no blufi callback");
                    }
                }

                Logger.e("BluetoothBlufiCallback.onDeviceVersionResponse leaving");
            }
        }.start();
    }

    /***
     * Releases the callback so no further events are forwarded.
     */
    void close(){
        Logger.e("BluetoothBlufiCallback.close entering");

        synchronized (lock) {
            // Threads already started but not yet inside the lock see null after this and only
            // log. A listener call already running finishes before this assignment, because it
            // holds the same lock.
            this.callback = null;
        }

        Logger.e("BluetoothBlufiCallback.close leaving");
    }
}
