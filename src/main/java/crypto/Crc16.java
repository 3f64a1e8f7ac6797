/*
 * Computes a 16-bit CRC one bit at a time, low bit first; the result stays within 0..0xFFFF and an
 * empty array gives 0.
 */
package crypto;

public abstract class Crc16 {
    // CRC-16 with the reflected polynomial 0xA001 and initial value 0
    public static int crc16(byte[] buffer) {
        int crc = 0;
        for (int i = 0; i < buffer.length; i++) {
            byte b = buffer[i];
            for (int c = 0; c < 8; c++) {
                byte bit = (byte) ((b ^ crc) & 0x01);
                crc >>= 1;
                if (bit != 0) {
                    crc ^= 0xA001;
                }
                b >>= 1;
            }
        }
        return crc;
    }
}
