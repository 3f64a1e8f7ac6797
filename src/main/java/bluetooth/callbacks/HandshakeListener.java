package bluetooth.callbacks;

public interface HandshakeListener {
    void onConnectionChanged(boolean z);

    void onDataReceived(byte[] bArr);

    void onEnabled(boolean z);

    /**
     * Reports the handshake outcome as a success flag plus accompanying text.
     */
    void onResult(boolean z, String str);

    void onSuccess();
}
