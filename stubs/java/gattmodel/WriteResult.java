/*
 * Stand-in for Espressif's Blufi library (lib-blufi-android), which no registry here serves: the
 * device version reply. Not a rebuild of the library; a plain stand-in that lets the project's
 * code run.
 */
package gattmodel;

import java.util.Locale;

public class WriteResult {
    private final int major;
    private final int minor;

    public WriteResult(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * The version as "major.minor".
     */
    public String getVersion() {
        return String.format(Locale.US, "%d.%d", major, minor);
    }
}
