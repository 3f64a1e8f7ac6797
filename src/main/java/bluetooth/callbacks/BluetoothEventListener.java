/*
 * Declares the callbacks for scanning for and connecting to a Bluetooth device, plus two small
 * value types that turn the int codes passed with failures into readable text. GattError names
 * every code from 1 to 42 and RestartMode names 1, 2 and 3; any other value prints as its plain
 * decimal number. Both keep their int public and final, so an implementer can still branch on the
 * raw value.
 */
package bluetooth.callbacks;

import java.util.Locale;

public interface BluetoothEventListener {
    /**
     * Wraps one failure code; toString is its only behaviour, and the code never changes after
     * construction.
     */
    class GattError {
        public final int code;

        public GattError(int i) {
            this.code = i;
        }

        @Override
        public String toString() {
            // Each test compares against a different constant, so the order of the checks does not
            // change the result; a new code needs its own branch here.
            if (this.code == 37) {
                return "Discover Characteristics Failed";
            }
            if (this.code == 38) {
                return "Blufi Connect Failed";
            }
            if (this.code == 10) {
                return "Discover Services No Matches";
            }
            if (this.code == 9) {
                return "Discover Services Failed";
            }
            if (this.code == 7) {
                return "Connect Through Gatt Timeout";
            }
            if (this.code == 8) {
                return "Connect Through Socket Failed";
            }
            if (this.code == 11) {
                return "Change MTU Failed";
            }
            if (this.code == 1) {
                return "Open Gatt Server Failed";
            }
            if (this.code == 5) {
                return "Adding Service Failed";
            }
            if (this.code == 6) {
                return "Adding Service Timeout";
            }
            if (this.code == 3) {
                return "Adding Descriptor Failed";
            }
            if (this.code == 4) {
                return "Adding Characteristic Failed";
            }
            if (this.code == 39) {
                return "Blufi Connect Negotiate Security Failed";
            }
            if (this.code == 40) {
                return "Encryption Key Missing";
            }
            if (this.code == 12) {
                return "Enable Characteristic Notification Custom Serial Chat Failed";
            }
            if (this.code == 13) {
                return "Enable Characteristic Notification Transparent UART Failed";
            }
            if (this.code == 2) {
                return "Gatt Server Callback Null";
            }
            // Codes 18 to 24 are the firmware-version result texts, with 14 as that step's general
            // failure.
            if (this.code == 18) {
                return "Handshake Get Firmware Version Result Nack Received";
            }
            if (this.code == 19) {
                return "Handshake Get Firmware Version Result No Ack Nack Received";
            }
            if (this.code == 23) {
                return "Handshake Get Firmware Version Result No Data";
            }
            if (this.code == 24) {
                return "Handshake Get Firmware Version Result Bad Data";
            }
            if (this.code == 20) {
                return "Handshake Get Firmware Version Result No Connection";
            }
            if (this.code == 21) {
                return "Handshake Get Firmware Version Result Busy";
            }
            if (this.code == 22) {
                return "Handshake Get Firmware Version Result Unknown Error";
            }
            if (this.code == 14) {
                return "Handshake Get Firmware Version Failed";
            }
            // Key-status result texts use 25 to 31 plus 42, with 15 as the general failure; 17
            // reports differing keys.
            if (this.code == 42) {
                return "Handshake Get Key Status Result Encryption Key Invalid";
            }
            if (this.code == 25) {
                return "Handshake Get Key Status Result Nack Received";
            }
            if (this.code == 26) {
                return "Handshake Get Key Status Result No Ack Nack Received";
            }
            if (this.code == 30) {
                return "Handshake Get Key Status Result No Data";
            }
            if (this.code == 31) {
                return "Handshake Get Key Status Result Bad Data";
            }
            if (this.code == 27) {
                return "Handshake Get Key Status Result No Connection";
            }
            if (this.code == 28) {
                return "Handshake Get Key Status Result Busy";
            }
            if (this.code == 29) {
                return "Handshake Get Key Status Result Unknown Error";
            }
            if (this.code == 15) {
                return "Handshake Get Key Status Failed";
            }
            if (this.code == 17) {
                return "Handshake Keys Different";
            }
            if (this.code == 41) {
                return "Encryption Key Invalid";
            }
            // Update-keys result texts use 32 to 36, with 16 as the general failure.
            if (this.code == 32) {
                return "Handshake Update Keys Result Nack Received";
            }
            if (this.code == 33) {
                return "Handshake Update Keys Result No Ack Nack Received";
            }
            if (this.code == 34) {
                return "Handshake Update Keys Result No Connection";
            }
            if (this.code == 35) {
                return "Handshake Update Keys Result Busy";
            }
            if (this.code == 36) {
                return "Handshake Update Keys Result Unknown Error";
            }
            if (this.code == 16) {
                return "Handshake Update Keys Failed";
            }
            // Any code without a branch, e.g. 0 or 43, becomes its digits; Locale.US keeps them
            // ASCII whatever the default locale is.
            return String.format(Locale.US, "%d", Integer.valueOf(this.code));
        }
    }

    /**
     * Wraps the restart choice passed with a scanning error; like GattError it only adds readable
     * text.
     */
    class RestartMode {
        public final int mode;

        public RestartMode(int i) {
            this.mode = i;
        }

        @Override
        public String toString() {
            if (this.mode == 3) {
                return "Automatically Restart Bluetooth (Programatically)";
            }
            if (this.mode == 2) {
                return "Manually Restart Bluetooth (User Intervention)";
            }
            // Mode 1 prints as Unknown, and any other unnamed mode, e.g. 0 or 4, as its number.
            return this.mode == 1 ? "Unknown" : String.format(Locale.US, "%d", Integer.valueOf(this.mode));
        }
    }

    void onConnectionScanningDeviceNotFound();

    void onConnectionDeviceFound(int rssi, String name);

    /**
     * Gets the failure as a GattError, so its text comes from toString and the raw value from
     * code.
     */
    void onConnectionFailed(GattError gattError);

    void onConnectionRSSI(int signalStrength);

    /**
     * Gets a RestartMode, whose mode field holds the raw value.
     */
    void onConnectionScanningError(RestartMode restartMode);

    void onConnectionLost();

    void onConnectionScanning();
}
