/*
 * Callbacks for Blufi results: connection, security negotiation, device version, and custom data
 * sent or received.
 */
package bluetooth.callbacks;

public interface HandshakeListener {
    void onBlufiPostCustomData(boolean success);

    void onBlufiReceiveCustomData(byte[] data);

    void onBlufiSecurityNegotiated(boolean success);

    void onBlufiDeviceVersion(boolean success, String version);

    void onBlufiConnected();
}
