/*
 * Callbacks for data read, connection loss and RSSI read retries.
 */
package bluetooth.callbacks;

public interface CharacteristicListener {
    void onDataRead(byte[] data);
    void onConnectionLost();
    void onReadRssi(int retryCount);
}
