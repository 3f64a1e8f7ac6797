/*
 * Holds the payload bytes MessageDecoder copies out of type-4 messages.
 */
package app.bluetooth;

final class RawPayload {
    private final byte[] data;

    byte[] getData() {
        return data;
    }

    RawPayload(byte[] data) {
        this.data = data;
    }
}
