package app.bluetooth;

import android.util.Log;

import app.bytes.BytesReader;
import app.util.CommonUtils;

import crypto.Crc16;

import java.util.Locale;

/**
 * The reader log, written to the system log, plus the checks made on every frame received. log
 * writes when logging is on; e carries the detailed callback traces and also needs verbose
 * logging.
 */
final class Logger {
    private static final String TAG = "BluetoothReader";
    private static final byte[] DEVICE_ID = new byte[]{0x05, 0x20, 0x16};
    private static volatile boolean loggingEnabled = false;
    private static volatile boolean verboseLoggingEnabled = false;

    private Logger() {}

    static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    static void setVerboseLoggingEnabled(boolean enabled) {
        verboseLoggingEnabled = enabled;
    }

    static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * True when the verbose traces are written.
     */
    static boolean isEnabled() {
        return loggingEnabled && verboseLoggingEnabled;
    }

    static void log(String message) {
        if (loggingEnabled) {
            Log.i(TAG, message);
        }
    }

    static void e(String message) {
        if (isEnabled()) {
            Log.v(TAG, message);
        }
    }

    static String commandName(int command) {
        switch (command) {
            case 0:
                return "None";
            case 1:
                return "Handshake";
            case 7:
                return "Error";
            case 10:
                return "Management Card";
            case 40:
                return "Cycle Price";
            case 42:
                return "Start Machine";
            default:
                return String.format(Locale.US, "%d", command);
        }
    }

    /**
     * The frame is as long as its length byte (offset 10) says: 14 bytes of framing plus the
     * payload.
     */
    static boolean isCompleteMessage(byte[] frame) {
        return frame.length >= 14 && frame.length == CommonUtils.toUnsignedInt(frame[10]) + 14;
    }

    /**
     * Both addresses carry the reader's id 05 20 16 after their key byte.
     */
    static boolean hasValidDeviceId(byte[] frame) {
        return CommonUtils.regionMatches(frame, 2, DEVICE_ID, 0, DEVICE_ID.length)
                && CommonUtils.regionMatches(frame, 6, DEVICE_ID, 0, DEVICE_ID.length);
    }

    /**
     * The CRC before the end byte covers the command, length and payload bytes.
     */
    static boolean hasValidCrc(byte[] frame) {
        byte[] covered = new byte[frame.length - 12];
        System.arraycopy(frame, 9, covered, 0, covered.length);
        return (Crc16.crc16(covered) & 0xFFFF) == BytesReader.readShort(frame, frame.length - 3);
    }
}
