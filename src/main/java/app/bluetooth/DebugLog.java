/*
 * Logging helpers for the Bluetooth scanners: messages go straight to Logger.log, and ScanCallback
 * failure codes are turned into readable text before they are logged.
 */
package app.bluetooth;

import android.bluetooth.le.ScanCallback;

import java.util.Locale;

/**
 * Log lines of the scanners. They go to the reader log.
 */
final class DebugLog {
    /**
     * Private constructor; the class has only static methods and is not meant to be instantiated.
     */
    private DebugLog() {}

    static void write(String message) {
        Logger.log(message);
    }

    /**
     * Names a ScanCallback.onScanFailed error code; an unknown code keeps its number.
     */
    static String describeScanError(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "Scan Failed Already Started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "Scan Failed Application Registration Failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "Scan Failed Internal Error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "Scan Failed Feature Unsupported";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "Scan Failed Out Of Hardware Resources";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "Scan Failed Scanning Too Frequently";
            default:
                // Locale.US keeps the digits ASCII whatever the device locale, so code 42 becomes
                // "Unknown Error Code (42)".
                return String.format(Locale.US, "Unknown Error Code (%d)", errorCode);
        }
    }
}
