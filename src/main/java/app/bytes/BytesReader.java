package app.bytes;

/**
 * Reads and writes the multi-byte fields of reader frames. All fields are little-endian, as the
 * reader's error codes are.
 */
public abstract class BytesReader {

    /**
     * The signed 32-bit value at offset; bytes missing past the end of the array count as 0.
     */
    public static int read(byte[] data, int offset) {
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (offset + i < data.length ? data[offset + i] & 0xFF : 0);
        }
        return value;
    }

    /**
     * The unsigned 16-bit value at offset.
     */
    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
