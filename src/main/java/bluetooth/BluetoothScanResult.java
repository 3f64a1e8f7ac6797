package bluetooth;

/**
 * One device seen by a name scan: its advertised name and the RSSI of its first sighting.
 */
public class BluetoothScanResult {

    private final String name;
    private final int rssi;

    public BluetoothScanResult(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    /**
     * The advertised name, which identifies the reader (and with it the location).
     */
    public String getIdentifier() {
        return name;
    }
}
