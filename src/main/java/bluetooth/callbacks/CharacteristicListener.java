package bluetooth.callbacks;

public interface CharacteristicListener {
    void onBytesReceived(byte[] data);
    void onNotificationEnabled();
    /**
     * Receives the current retry count each time a retry happens.
     */
    void onRetry(int retryCount);
}
