/*
 * Decodes one framed message whose first three bytes are length, type and id, and builds at most
 * one payload object, leaving the other getters null. Id 0 gives an IntPayload read from offset 3,
 * and id 1 picks a payload class by type. Any other id, a frame shorter than three bytes, or a
 * length below 2 builds nothing.
 */
package app.bluetooth;

import app.bytes.BytesReader;
import app.util.CommonUtils;

final class MessageDecoder {
    private KeyValuePayload keyValuePayload;
    private ControlMessage controlMessage;
    private IntPayload intPayload;
    private RawPayload rawPayload;
    private OtherPayload otherPayload;
    private final byte[] data;

    KeyValuePayload getKeyValuePayload() {
        return keyValuePayload;
    }

    ControlMessage getControlMessage() {
        return controlMessage;
    }

    IntPayload getIntPayload() {
        return intPayload;
    }

    RawPayload getRawPayload() {
        return rawPayload;
    }

    OtherPayload getOtherPayload() {
        return otherPayload;
    }

    MessageDecoder(byte[] data) {
        this.data = data;

        if (data.length == 0) return;

        int length = CommonUtils.toUnsignedInt(data[0]);

        if (length < 2 || data.length < 3) return;

        // data[0] is the length, data[1] the type and data[2] the message id
        int id = (int) data[2];

        // The id is a signed byte, so values above 0x7F are negative and match no case.
        switch (id) {
            case 0:
                intPayload = new IntPayload(BytesReader.read(data, 3));
                break;

            case 1:
                byte type = data[1];

                if (type == 2) {
                    otherPayload = new OtherPayload();
                } else if (type == 8) {
                    keyValuePayload = new KeyValuePayload(copyPayload(data));
                } else if (type == 4) {
                    rawPayload = new RawPayload(copyPayload(data));
                } else if (type == 5) {
                    controlMessage = new ControlMessage();
                }

                break;
        }
    }

    private static byte[] copyPayload(byte[] data) {
        // The length byte counts type and id, hence minus 2. The result is then clamped to the
        // bytes actually present, e.g. length 20 in a 10-byte array copies 7 bytes.
        int payloadLength = CommonUtils.toUnsignedInt(data[0]) - 2;

        if (payloadLength > data.length - 3) payloadLength = data.length - 3;

        byte[] payload = new byte[payloadLength];

        System.arraycopy(data, 3, payload, 0, payloadLength);

        return payload;
    }

    public byte[] getData() {
        return data;
    }
}
