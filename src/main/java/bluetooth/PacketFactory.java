/*
 * Builds and decodes framed byte packets for a Bluetooth reader, encrypting each 16-byte payload
 * block with AES in CBC mode without padding. Most public builders fill a fixed payload layout and
 * pick a random key index and bit with randomizeSeeds. deriveKey turns these into a key, the
 * payload is encrypted, and buildFrame writes the index and bit into the header so decryptPayload
 * can rebuild the same key. Key material lives in static state set through setKeys, setKeyVersion
 * and setDefaultKey, and builders read it on every call. Failures come back as an empty array from
 * builders, or null from decryptPayload.
 */
package bluetooth;

import app.bytes.BytesReader;
import crypto.Crc16;
import app.util.CommonUtils;
import app.util.ObjectHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class PacketFactory {
    /**
     * Initialization vector shared by every encryptBlock and decryptBlock call; it is never
     * reassigned, so each cipher call starts from the same vector.
     */
    private static final byte[] iv = new byte[16];
    /**
     * Copied into frame bytes 1 to 4; buildFrame then overwrites byte 1 with the key index.
     */
    private static final byte[] sourceAddress = new byte[]{0x00, 0x05, 0x20, 0x16};
    /**
     * Copied into frame bytes 5 to 8; buildFrame then overwrites byte 5 with the key bit.
     */
    private static final byte[] destinationAddress = new byte[]{0x00, 0x05, 0x20, 0x16};
    /**
     * Hex key strings looked up by key index; deriveKey and buildKeyVarSetCommand decode them on
     * every call, and their count of 10 bounds the key index from randomizeSeeds.
     */
    private static final String[] keyStrings;
    /**
     * Ten 16-byte rows written by setKeys and setKeyVersion.
     */
    private static final byte[][] keyTable = new byte[10][16];
    /**
     * Key chosen for frames whose header bytes 1 and 5 are 0xFF and 0xEE; setDefaultKey copies
     * into this array rather than replacing it.
     */
    private static final byte[] defaultKey = new byte[16];
    /**
     * Zero until setKeyVersion runs; deriveKey uses its decimal digits only when it is positive.
     */
    private static int keyVersion = 0;

    static {
        // Ten entries, one per keyTable row; each stays null until setKeys fills it.
        keyStrings = new String[10];
    }

    // Layout: start byte 2, addresses, packet id, length, payload, checksum, end byte 3.
    private static byte[] buildFrame(int packetId, int keyIndex, int keyBit, byte[] data) {
        byte[] frame = new byte[data.length + 14];
        frame[0] = 2;
        System.arraycopy(sourceAddress, 0, frame, 1, sourceAddress.length);
        System.arraycopy(destinationAddress, 0, frame, 5, destinationAddress.length);
        // Must follow the address copies: it replaces the first source address byte with the key
        // index, and the next line replaces the first destination byte with the key bit, so
        // decryptPayload can read both back.
        frame[1] = (byte) keyIndex;
        frame[5] = (byte) keyBit;
        // The high bit separates these frames from buildShortFrame, which writes the id unchanged;
        // 0x2A becomes 0xAA.
        frame[9] = (byte) (0x80 | packetId);
        frame[10] = (byte) data.length;
        System.arraycopy(data, 0, frame, 11, data.length);
        frame[frame.length - 1] = 3;
        // The checksum covers only the id, length and payload, so setting the end byte first does
        // not change it.
        appendChecksum(frame);
        return frame;
    }

    /**
     * Same layout as buildFrame, but it keeps the full addresses in bytes 1 to 8 and the packet id
     * without the high bit; used for payloads sent without encryption.
     */
    private static byte[] buildShortFrame(int packetId, byte[] data) {
        byte[] frame = new byte[data.length + 14];
        frame[0] = 2;
        System.arraycopy(sourceAddress, 0, frame, 1, sourceAddress.length);
        System.arraycopy(destinationAddress, 0, frame, 5, destinationAddress.length);
        frame[9] = (byte) packetId;
        frame[10] = (byte) data.length;
        System.arraycopy(data, 0, frame, 11, data.length);
        frame[frame.length - 1] = 3;
        appendChecksum(frame);
        return frame;
    }

    /**
     * Encrypts 16 zero bytes with a freshly derived key and sends them as packet 0x28, with the
     * key index and bit in the header where decryptPayload reads them.
     */
    public static byte[] buildSessionCommand() {
        byte[] payload = new byte[16];
        Integer keyIndex = 0;
        Integer keyBit = 0;
        ObjectHolder keyIndexHolder = new ObjectHolder(keyIndex);
        ObjectHolder keyBitHolder = new ObjectHolder(keyBit);
        // A callee cannot reassign the Integer locals, so the holders carry the random values out
        // and are read back afterwards.
        randomizeSeeds(keyIndexHolder, keyBitHolder);
        keyIndex = (Integer) keyIndexHolder.getValue();
        keyBit = (Integer) keyBitHolder.getValue();
        if (keyIndex == null || keyBit == null) {
            return new byte[0];
        }
        // randomizeSeeds keeps the bit below 192, so a null here can only come from encryption
        // failing inside deriveKey.
        byte[] key = deriveKey(keyIndex, keyBit);
        if (key == null) {
            return new byte[0];
        }
        payload = encryptBlock(payload, key);
        if (payload == null) {
            return new byte[0];
        }
        return buildFrame(0x28, keyIndex, keyBit, payload);
    }

    /**
     * Builds a 32-byte payload holding a label, a mode flag and the current time in the
     * America/New_York zone, sent either encrypted with defaultKey or in plain form.
     */
    public static byte[] buildClockCommand(ConnectionMode connectionMode, boolean encrypt) {
        byte[] timeLabel = "KEY_VAR=NONE".getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[32];
        byte[] key = defaultKey;
        TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
        if (key == null) {
            return new byte[0];
        }
        // The 12-byte label plus nine bytes (the mode flag and eight time bytes) gives 21; bytes
        // 22 to 31 stay zero.
        payload[0] = (byte) (timeLabel.length + 9);
        System.arraycopy(timeLabel, 0, payload, 1, timeLabel.length);
        // Mode 0 gives 0, and any other mode value gives 1.
        payload[timeLabel.length + 1] = connectionMode.mode == 0 ? (byte) 0 : (byte) 1;
        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        // Calendar fields 13, 12 and 10 are SECOND, MINUTE and HOUR; HOUR uses the 12-hour clock,
        // 0 to 11.
        payload[timeLabel.length + 2] = (byte) calendar.get(13);
        payload[timeLabel.length + 3] = (byte) calendar.get(12);
        payload[timeLabel.length + 4] = (byte) calendar.get(10);
        // Midnight and noon read 0 from HOUR, so they are stored as 12; the AM_PM byte that
        // follows tells them apart.
        if (payload[timeLabel.length + 4] == 0) {
            payload[timeLabel.length + 4] = 12;
        }
        // Fields 9, 5 and 2 are AM_PM, DAY_OF_MONTH and MONTH; MONTH counts from 0, hence the +1,
        // so March is stored as 3.
        payload[timeLabel.length + 5] = (byte) calendar.get(9);
        payload[timeLabel.length + 6] = (byte) calendar.get(5);
        payload[timeLabel.length + 7] = (byte) (calendar.get(2) + 1);
        // Field 1 is YEAR, stored low byte first in payload bytes 20 and 21.
        byte[] yearBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) calendar.get(1)).array();
        System.arraycopy(yearBytes, 0, payload, timeLabel.length + 8, 2);
        if (encrypt) {
            byte[] encrypted = new byte[32];
            // Each 16-byte half is encrypted by its own call with the same iv, so the two halves
            // are not chained.
            for (int i = 0; i < 2; i++) {
                byte[] block = new byte[16];
                System.arraycopy(payload, i * 16, block, 0, 16);
                byte[] result = encryptBlock(block, key);
                if (result == null) {
                    return new byte[0];
                }
                System.arraycopy(result, 0, encrypted, i * 16, result.length);
            }
            // Key index 0xFF and bit 0xEE tell decryptPayload to use defaultKey.
            return buildFrame(0x01, 0xFF, 0xEE, encrypted);
        }
        // Unencrypted path: the 32 plain bytes go into a short frame whose id byte stays 0x01.
        return buildShortFrame(0x01, payload);
    }

    /**
     * Sends a label followed by every decoded key string. The data is length-prefixed, zero-padded
     * to whole 16-byte blocks and encrypted with defaultKey.
     */
    public static byte[] buildKeyVarSetCommand() {
        byte[] keyVarPrefix = "KEY_VAR=SET".getBytes(StandardCharsets.UTF_8);
        byte[] key = defaultKey;
        List<Byte> payloadBytes = new ArrayList<>();
        if (key == null) {
            return new byte[0];
        }
        for (byte b : keyVarPrefix) {
            payloadBytes.add(b);
        }
        // Reads keyStrings as setKeys left them, so the payload carries the key strings in index
        // order.
        for (String keyString : keyStrings) {
            byte[] keyBytes = CommonUtils.hexToBytes(keyString);
            for (byte b : keyBytes) {
                payloadBytes.add(b);
            }
        }
        // Padding always adds 1 to 16 bytes, never 0, which leaves room for the length byte at
        // index 0. If the ten keys decode to 16 bytes each, 11 + 160 = 171, 171 & 15 = 11,
        // alignment is 5 and length is 176.
        int alignment = 16 - (payloadBytes.size() & 0x0F);
        int length = payloadBytes.size() + alignment;
        byte[] payload = new byte[length];
        // The length byte counts the label and key bytes but not itself; data then starts at index
        // 1.
        payload[0] = (byte) payloadBytes.size();
        for (int i = 0; i < payloadBytes.size(); i++) {
            payload[i + 1] = payloadBytes.get(i);
        }
        byte[] encrypted = new byte[length];
        // length is a multiple of 16, so every block is full; each block is encrypted by its own
        // call with the same iv.
        for (int i = 0; i < length / 16; i++) {
            byte[] block = new byte[16];
            System.arraycopy(payload, i * 16, block, 0, 16);
            byte[] result = encryptBlock(block, key);
            if (result == null) {
                return new byte[0];
            }
            System.arraycopy(result, 0, encrypted, i * 16, result.length);
        }
        return buildFrame(0x01, 0xFF, 0xEE, encrypted);
    }

    /**
     * Sends one 128-byte block of card data inside a 144-byte payload, either encrypted with a
     * randomly derived key or in plain form.
     */
    public static byte[] buildCardBlockCommand(byte[] cardBytes, int blockNumber, boolean useSession) {
        byte[] payload = new byte[144];
        Integer keyIndex = 0;
        Integer keyBit = 0;
        ObjectHolder keyIndexHolder = new ObjectHolder(keyIndex);
        ObjectHolder keyBitHolder = new ObjectHolder(keyBit);
        // Checked only in debug mode; the two sizes are 2 or 16 blocks of 128 bytes.
        if (DebugMode.isEnabled() && cardBytes.length != 256 && cardBytes.length != 2048) {
            throw new AssertionError("Card data must be in 2K or 16K bit format");
        }
        payload[0] = (byte) 0x83;
        // Block count for the card: 256 / 128 = 2 and 2048 / 128 = 16.
        payload[1] = (byte) (cardBytes.length / 128);
        payload[2] = (byte) blockNumber;
        // blockNumber counts from 1: block 1 copies card bytes 0 to 127 and block 2 copies bytes
        // 128 to 255; payload bytes 131 to 143 stay zero.
        System.arraycopy(cardBytes, (blockNumber - 1) * 128, payload, 3, 128);
        if (useSession) {
            randomizeSeeds(keyIndexHolder, keyBitHolder);
            byte[] key = deriveKey((Integer) keyIndexHolder.getValue(), (Integer) keyBitHolder.getValue());
            if (key == null) {
                return new byte[0];
            }
            byte[] encrypted = new byte[144];
            // 144 / 16 = 9 blocks, each encrypted on its own.
            for (int i = 0; i < 9; i++) {
                byte[] block = new byte[16];
                System.arraycopy(payload, i * 16, block, 0, 16);
                byte[] result = encryptBlock(block, key);
                if (result == null) {
                    return new byte[0];
                }
                System.arraycopy(result, 0, encrypted, i * 16, result.length);
            }
            // byteValue turns key bits 128 to 191 into negative bytes; the cast in buildFrame
            // keeps the same eight bits, so the header still carries 128 to 191.
            return buildFrame(0x0A, ((Integer) keyIndexHolder.getValue()).byteValue(), ((Integer) keyBitHolder.getValue()).byteValue(), encrypted);
        }
        // Plain path: buildShortFrame does not write key bytes, so bytes 1 and 5 keep their
        // address values.
        return buildShortFrame(0x0A, payload);
    }

    /**
     * Encrypts a 16-byte payload with type byte 0x03, a mode byte and a 16-bit amount from
     * CommonUtils.toCents, sent as packet 0x2A.
     */
    public static byte[] buildPositionCommand(double label, boolean useSession) {
        int commands = CommonUtils.toCents(label);
        byte[] payload = new byte[16];
        Integer keyIndex = 0;
        Integer keyBit = 0;
        ObjectHolder keyIndexHolder = new ObjectHolder(keyIndex);
        ObjectHolder keyBitHolder = new ObjectHolder(keyBit);
        randomizeSeeds(keyIndexHolder, keyBitHolder);
        keyIndex = (Integer) keyIndexHolder.getValue();
        keyBit = (Integer) keyBitHolder.getValue();
        if (keyIndex == null || keyBit == null) {
            return new byte[0];
        }
        byte[] key = deriveKey(keyIndex, keyBit);
        if (key == null) {
            return new byte[0];
        }
        payload[0] = 0x03;
        // Encryption happens either way; useSession only chooses this byte, 3 when true and 4 when
        // false.
        payload[1] = useSession ? (byte) 3 : 4;
        // The amount goes high byte first into bytes 2 and 3, and only its low 16 bits are kept:
        // 250 becomes 0x00 0xFA, and 70000 becomes 0x11 0x70.
        byte[] amountBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) commands).array();
        System.arraycopy(amountBytes, 0, payload, 2, amountBytes.length);
        byte[] encrypted = encryptBlock(payload, key);
        if (encrypted == null) {
            return new byte[0];
        }
        return buildFrame(0x2A, keyIndex, keyBit, encrypted);
    }

    /**
     * Same frame as buildPositionCommand, with type 0x06, a fixed 0x03 in byte 1 and the low eight
     * bits of code in byte 6.
     */
    public static byte[] buildPositionWithCodeCommand(double label, int code) {
        int commands = CommonUtils.toCents(label);
        byte[] payload = new byte[16];
        Integer keyIndex = 0;
        Integer keyBit = 0;
        ObjectHolder keyIndexHolder = new ObjectHolder(keyIndex);
        ObjectHolder keyBitHolder = new ObjectHolder(keyBit);
        randomizeSeeds(keyIndexHolder, keyBitHolder);
        keyIndex = (Integer) keyIndexHolder.getValue();
        keyBit = (Integer) keyBitHolder.getValue();
        if (keyIndex == null || keyBit == null) {
            return new byte[0];
        }
        byte[] key = deriveKey(keyIndex, keyBit);
        if (key == null) {
            return new byte[0];
        }
        payload[0] = 0x06;
        payload[1] = 0x03;
        byte[] amountBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) commands).array();
        System.arraycopy(amountBytes, 0, payload, 2, amountBytes.length);
        // Bytes 4 and 5 are already zero in a new array; these writes keep the layout explicit.
        payload[4] = 0;
        payload[5] = 0;
        // The cast keeps only the low eight bits, so a code of 300 is sent as 44.
        payload[6] = (byte) code;
        byte[] encrypted = encryptBlock(payload, key);
        if (encrypted == null) {
            return new byte[0];
        }
        return buildFrame(0x2A, keyIndex, keyBit, encrypted);
    }

    /**
     * Packet 0x2A with type 0x05 and byte 1 left zero. The amount goes in bytes 2 and 3 and
     * setings in bytes 4 and 5, both as big-endian 16-bit values.
     */
    public static byte[] buildPositionPairCommand(double position, int setings) {
        int amount = CommonUtils.toCents(position);
        byte[] payload = new byte[16];
        Integer keyIndex = 0;
        Integer keyBit = 0;
        ObjectHolder keyIndexHolder = new ObjectHolder(keyIndex);
        ObjectHolder keyBitHolder = new ObjectHolder(keyBit);
        randomizeSeeds(keyIndexHolder, keyBitHolder);
        keyIndex = (Integer) keyIndexHolder.getValue();
        keyBit = (Integer) keyBitHolder.getValue();
        if (keyIndex == null || keyBit == null) {
            return new byte[0];
        }
        byte[] key = deriveKey(keyIndex, keyBit);
        if (key == null) {
            return new byte[0];
        }
        payload[0] = 0x05;
        byte[] amountBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) amount).array();
        System.arraycopy(amountBytes, 0, payload, 2, amountBytes.length);
        // setings is cut to its low 16 bits, like the amount.
        byte[] settingsBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) setings).array();
        System.arraycopy(settingsBytes, 0, payload, 4, settingsBytes.length);
        byte[] encrypted = encryptBlock(payload, key);
        if (encrypted == null) {
            return new byte[0];
        }
        return buildFrame(0x2A, keyIndex, keyBit, encrypted);
    }

    /**
     * Runs AES-CBC without padding over one block using the shared iv. Size checks run only in
     * debug mode, and any cipher error, such as a length that is not a multiple of 16, is printed
     * and returned as null.
     */
    private static byte[] decryptBlock(byte[] data, byte[] key) {
        if (DebugMode.isEnabled()) {
            if (data.length != 16) {
                throw new AssertionError(String.format("Data must be in %d byte chunks.", 16));
            }
            if (key.length != 16) {
                throw new AssertionError(String.format("Key must be in %d byte.", 16));
            }
            if (iv.length != 16) {
                throw new AssertionError(String.format("IV must be in %d byte.", 16));
            }
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses the builders. It reads the key index from byte 1 and the key bit from byte 5, picks
     * defaultKey for the 0xFF/0xEE pair or rebuilds the session key with deriveKey, then decrypts
     * the payload blocks starting at byte 11.
     */
    public static byte[] decryptPayload(byte[] frame) {
        byte keyHigh = frame[1];
        byte keyLow = frame[5];
        byte[] key;
        byte[] decrypted = new byte[CommonUtils.toUnsignedInt(frame[10])];
        // The bytes are compared as byte casts because Java bytes are signed; 0xFF reads back as
        // -1.
        if (keyHigh == (byte) 0xFF && keyLow == (byte) 0xEE) {
            key = defaultKey;
        } else {
            key = deriveKey(CommonUtils.toUnsignedInt(keyHigh), CommonUtils.toUnsignedInt(keyLow));
        }
        // deriveKey returns null for a key bit of 192 or more, which a header byte can hold; in
        // that case nothing is decrypted.
        if (key == null) {
            return null;
        }
        int pos = 0;
        // Only whole 16-byte blocks are processed; a length of 32 decrypts frame bytes 11 to 26
        // and 27 to 42.
        for (int i = 0; i < CommonUtils.toUnsignedInt(frame[10]) / 16; i++) {
            byte[] block = new byte[16];
            System.arraycopy(frame, pos + 11, block, 0, 16);
            byte[] result = decryptBlock(block, key);
            // A failed block is skipped without advancing pos, so later blocks shift down and the
            // tail of the result stays zero.
            if (result != null) {
                System.arraycopy(result, 0, decrypted, pos, result.length);
                pos += result.length;
            }
        }
        return decrypted;
    }

    /**
     * Mirror of decryptBlock: a single AES-CBC call without padding and with the shared iv. It
     * returns null on any cipher error, and each builder turns that into an empty array.
     */
    private static byte[] encryptBlock(byte[] data, byte[] key) {
        if (DebugMode.isEnabled()) {
            if (data.length != 16) {
                throw new AssertionError(String.format("Data must be in %d byte chunks.", 16));
            }
            if (key.length != 16) {
                throw new AssertionError(String.format("Key must be in %d byte.", 16));
            }
            if (iv.length != 16) {
                throw new AssertionError(String.format("IV must be in %d byte.", 16));
            }
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs Crc16 over the id byte, the length byte and the payload, which is payload length + 2
     * bytes from index 9; for a 16-byte payload that is bytes 9 to 26. It relies on frame[10]
     * already being set.
     */
    private static int computeCrc(byte[] frame) {
        int length = CommonUtils.toUnsignedInt(frame[10]) + 2;
        byte[] payload = new byte[length];
        System.arraycopy(frame, 9, payload, 0, length);
        return Crc16.crc16(payload);
    }

    /**
     * Builds a 16-byte block from keyStrings[key] and the bit value arg, then encrypts that block
     * with itself as the key. All ten rows are rebuilt on each call, so changes from setKeys or
     * setKeyVersion apply at once.
     */
    private static byte[] deriveKey(int key, int arg) {
        byte[][] keys = new byte[10][16];
        byte[] keyVersionArray;
        // Version digits start at byte 8; with no positive version, eight ASCII '0' bytes fill
        // bytes 8 to 15.
        if (keyVersion > 0) {
            keyVersionArray = Integer.toString(keyVersion).getBytes(StandardCharsets.UTF_8);
        } else {
            keyVersionArray = new byte[]{0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
        }
        for (int i = 0; i < keys.length; i++) {
            System.arraycopy(keyVersionArray, 0, keys[i], 8, keyVersionArray.length);
        }
        // Decoded key bytes are copied from index 0 after the version, so they overwrite any
        // version bytes within their length; a 16-byte key replaces the whole row.
        for (int i = 0; i < keyStrings.length; i++) {
            byte[] keyBytes = CommonUtils.hexToBytes(keyStrings[i]);
            System.arraycopy(keyBytes, 0, keys[i], 0, keyBytes.length);
        }
        // Each of the three ranges of 64 turns arg / 8 into a shift of 0 to 7 for bytes 0 to 7,
        // and arg % 8 into a shift for bytes 8 to 15.
        if (arg < 64) {
            rotateLeftBytes(keys[key], 0, arg / 8);
            rotateLeftBytes(keys[key], 8, arg % 8);
        } else if (arg < 128) {
            rotateRightBytes(keys[key], 0, arg / 8 - 8);
            rotateRightBytes(keys[key], 8, arg % 8);
        } else {
            // Values of 192 and above have no rule and yield null; randomizeSeeds never produces
            // them.
            if (arg >= 192) {
                return null;
            }
            // For arg 150: 150 / 8 - 16 = 2 shifts with rotateRightBytes on the first half, and
            // 150 % 8 = 6 shifts with rotateLeftBytes on the second half.
            rotateRightBytes(keys[key], 0, arg / 8 - 16);
            rotateLeftBytes(keys[key], 8, arg % 8);
        }
        // Key and data are the same array; doFinal returns a new array, so the row itself is not
        // changed by encryption.
        return encryptBlock(keys[key], keys[key]);
    }

    /**
     * The key index ranges over 0 to 9 (keyStrings.length - 1) and the key bit over 0 to 191,
     * matching the ranges deriveKey accepts; a new SecureRandom is created per call.
     */
    private static void randomizeSeeds(ObjectHolder keyIndexHolder, ObjectHolder keyBitHolder) {
        SecureRandom rng = new SecureRandom();
        keyIndexHolder.setValue(rng.nextInt(keyStrings.length));
        keyBitHolder.setValue(rng.nextInt(192));
    }

    /**
     * Copies the hex strings into keyStrings, which deriveKey and buildKeyVarSetCommand read, and
     * copies their decoded bytes to the start of each keyTable row; the count check runs only in
     * debug mode.
     */
    public static void setKeys(String[] keyHexStrings) {
        if (keyHexStrings.length != keyTable.length && DebugMode.isEnabled()) {
            throw new AssertionError(String.format("Received %d keys but expected %d keys", keyHexStrings.length, keyTable.length));
        }
        for (int i = 0; i < keyHexStrings.length; i++) {
            byte[] keyBytes = CommonUtils.hexToBytes(keyHexStrings[i]);
            System.arraycopy(keyBytes, 0, keyTable[i], 0, keyBytes.length);
        }
        System.arraycopy(keyHexStrings, 0, keyStrings, 0, keyHexStrings.length);
    }

    /**
     * Stores version for deriveKey and writes its decimal digits from byte 8 of each keyTable row;
     * version 42 writes two bytes, at 8 and 9.
     */
    public static void setKeyVersion(int version) {
        byte[] keyVersionArray = Integer.toString(version).getBytes(StandardCharsets.UTF_8);
        keyVersion = version;
        for (int i = 0; i < keyTable.length; i++) {
            System.arraycopy(keyVersionArray, 0, keyTable[i], 8, keyVersionArray.length);
        }
    }

    /**
     * The hex must decode to exactly 16 bytes; otherwise debug mode fails an assertion and release
     * mode returns with defaultKey unchanged.
     */
    public static void setDefaultKey(String hexString) {
        byte[] keyBytes = CommonUtils.hexToBytes(hexString);
        if (keyBytes.length != defaultKey.length) {
            if (DebugMode.isEnabled()) {
                throw new AssertionError("Key lengths not the same");
            }
            return;
        }
        System.arraycopy(keyBytes, 0, defaultKey, 0, keyBytes.length);
    }

    /**
     * Rotates the eight bytes from startIndex amt times. Each step moves every byte one index
     * lower and puts the first byte in the last slot, so A..H becomes B..H,A; an amt of 0 or less
     * changes nothing.
     */
    private static void rotateRightBytes(byte[] data, int startIndex, int amt) {
        for (int i = 0; i < amt; i++) {
            byte temp = data[startIndex];
            System.arraycopy(data, startIndex + 1, data, startIndex, 7);
            data[startIndex + 7] = temp;
        }
    }

    /**
     * Each step moves the last of the eight bytes to startIndex and every other byte one index
     * higher, so A..H becomes H,A..G.
     */
    private static void rotateLeftBytes(byte[] data, int startIndex, int amt) {
        for (int i = 0; i < amt; i++) {
            byte temp = data[startIndex + 7];
            System.arraycopy(data, startIndex, data, startIndex + 1, 7);
            data[startIndex] = temp;
        }
    }

    /**
     * Must run after the id, length and payload are in place; the two CRC bytes go at frame.length
     * - 3 and frame.length - 2, just before the end byte.
     */
    private static void appendChecksum(byte[] frame) {
        int checksum = computeCrc(frame);
        BytesReader.writeShort((short) checksum, frame, frame.length - 3);
    }

    /**
     * Wraps a mode number; buildClockCommand only checks whether it is 0.
     */
    public static class ConnectionMode {
        final int mode;

        public ConnectionMode(int mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            // Only 0 and 1 have names; any other value prints as its decimal number.
            switch (mode) {
                case 0:
                    return "BLUETOOTH";
                case 1:
                    return "BLUETOOTH_WIFI";
                default:
                    return String.format(Locale.US, "%d", mode);
            }
        }
    }
}
