/*
 * Accumulates appended bytes in a growable stream alongside four counters that callers set and
 * read; appending never changes the counters.
 */
package ble.gatt;

import java.io.ByteArrayOutputStream;

class PacketBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int total;
    private int received;
    private int expected;
    private int flags;

    void append(byte[] data, int offset) {
        // Copies from offset to the end of data, so offset must lie between 0 and data.length;
        // offset 2 on a 20-byte array appends 18 bytes.
        buffer.write(data, offset, data.length - offset);
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }

    int getReceived() {
        return received;
    }

    int getExpected() {
        return expected;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setReceived(int received) {
        this.received = received;
    }

    void setExpected(int expected) {
        this.expected = expected;
    }

    void setTotal(int total) {
        this.total = total;
    }
}
