package app.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.CommonUtils;

final class ErrorData {
    /**
     * Stays 0 for empty input or another leading byte. The value is signed, so bytes 02 34 12 give
     * 4660 and 02 FF FF give -1.
     */
    private int shortValue;

    ErrorData(byte[] errorData) {
        // a leading 0x02 is followed by a little-endian 16-bit value
        if (errorData.length >= 3 && CommonUtils.toUnsignedInt(errorData[0]) == 0x02)
            shortValue = ByteBuffer.wrap(errorData, 1, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort();
    }

    int getShortValue() {
        return shortValue;
    }
}
