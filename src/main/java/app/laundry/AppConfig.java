/*
 * Fixed build settings: every flag method returns a constant, and newScanData returns a new
 * BluetoothScanData on each call.
 */
package app.laundry;

import com.rentedex.laundrylink.defs.BluetoothScanData;

public abstract class AppConfig {

    public static boolean isSandbox(){ return false; }
    public static boolean isVerbose() { return false; }
    public static boolean isDeveloperBuild(){ return false; }
    public static boolean isAnalyticsEnabled() { return true; }
    public static boolean isLegacyMode() { return false; }
    public static BluetoothScanData newScanData(){ return new BluetoothScanData(); }
    public static void resetScanData(final BluetoothScanData d){ }
    /**
     * Returns the same fixed privacy-policy address on every call.
     */
    public static String getPrivacyPolicyUrl(){ return "https://vendor.example/privacy-policy/"; }
}
