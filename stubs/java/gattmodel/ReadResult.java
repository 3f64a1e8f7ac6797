/*
 * Stand-in for Espressif's Blufi library (lib-blufi-android), which no registry here serves: the
 * device status reply. Not a rebuild of the library; a plain stand-in that lets the project's
 * code run.
 */
package gattmodel;

import java.util.Locale;

public class ReadResult {
    private final byte[] data;

    public ReadResult(byte[] data) {
        this.data = data;
    }

    /**
     * The reply's bytes in hex, for the log.
     */
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format(Locale.US, "%02X", b));
        }
        return text.toString();
    }
}
