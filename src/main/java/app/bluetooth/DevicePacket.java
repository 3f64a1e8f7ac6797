/*
 * Parses one device record from a byte array in the constructor and fills the fields the getters
 * expose. valid becomes true only when the type byte is 0x2F and every byte the layout needs is
 * present. Otherwise parsing stops early, and any fields already read keep their values.
 */
package app.bluetooth;

import app.util.CommonUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class DevicePacket {
    private final int[] values = new int[10];
    private int sequence;
    private String name;
    private String address;
    private boolean enabled;
    private boolean valid;

    int getSequence() {
        return sequence;
    }

    boolean isValid() {
        return valid;
    }

    String getName() {
        return name;
    }

    int[] getValues() {
        return values;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getAddress() {
        return address;
    }

    DevicePacket(byte[] data) {
        StringBuilder sb = new StringBuilder();

        if (data.length != 0) {
            int type = CommonUtils.toUnsignedInt(data[0]);

            // Layout: type, 4-byte LE sequence, 16-byte name, 6-byte address, flag, 10 big-endian 16-bit values
            if (type == 0x2F) {
                // Below 28 bytes nothing is read, so name and address stay null and valid stays
                // false.
                if (data.length < 28) return;

                ByteBuffer bb = ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN);

                sequence = bb.getInt();

                for (int i = 0; i < 16; ++i) {
                    int ch = (int) data[5 + i];

                    ch &= 0xff;

                    // Bytes outside 0x20..0x7f become a space, so the name is always 16
                    // characters.
                    if (ch >= 0x20 && ch <= 0x7f) {
                        sb.append((char) ch);
                    } else {
                        sb.append(" ");
                    }
                }

                name = sb.toString();

                sb.setLength(0);

                for (int i = 0; i < 6; ++i) {
                    // Each byte gives two lowercase hex digits with no separator, so the address
                    // is 12 characters.
                    sb.append(String.format("%02x", data[21 + i]));
                }

                address = sb.toString();

                sb.setLength(0);

                // data[27] is a signed byte, so 0x80..0xFF count as not enabled and values stay
                // zero.
                enabled = data[27] > 0;

                if (enabled) {
                    // An enabled record needs 48 bytes. A shorter one leaves valid false even
                    // though name and address are already set.
                    if (data.length < 28 + values.length * 2) return;

                    for (int i = 0; i < values.length; ++i) {
                        sb.setLength(0);
                        // The two bytes are joined as four hex digits and parsed as an unsigned
                        // big-endian value, e.g. 0x01,0x2C gives "012c" = 300.
                        sb.append(String.format("%02x", data[28 + i * 2]));
                        sb.append(String.format("%02x", data[29 + i * 2]));

                        try {
                            values[i] = Integer.parseInt(sb.toString(), 16);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();

                            return;
                        }
                    }
                }

                valid = true;
            }
        }
    }
}
