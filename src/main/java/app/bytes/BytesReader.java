package app.bytes;

/**
 * Reads and writes the multi-byte fields of reader frames: the frame CRC, the amounts of a cycle
 * price or start machine reply and the management card error code. All are big-endian, as every
 * amount the app writes into a frame and the key CRCs of the handshake reply are; the fields the
 * code reads little-endian (year, coin count, error frame code) do not come through here.
 */
public abstract class BytesReader {

    /**
     * The signed 32-bit value at offset; bytes missing past the end of the array count as 0.
     */
    public static int read(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (offset + i < data.length ? data[offset + i] & 0xFF : 0);
        }
        return value;
    }

    /**
     * The unsigned 16-bit value at offset.
     */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
