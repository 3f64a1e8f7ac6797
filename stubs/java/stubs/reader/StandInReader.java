/*
 * Stand-in for a laundry machine's Bluetooth card reader (a "B" board: a Microchip module with the
 * transparent-UART GATT service), which can't be had here. It is a device, not app code: it plugs
 * into Robolectric's Bluetooth shadows (the app's host) as the peripheral.
 *
 * - advertise(): puts its advertisement (Flags + Complete Local Name "B" + 7 digits of the serial)
 *   into the LE scanner and answers connectGatt on its device: it offers the transparent-UART
 *   service (write 49535343-8841-..., notify 49535343-1E4D-... with its CCCD), reports the link up,
 *   takes every frame the app writes and notifies its answers, from its own thread.
 * - The protocol as the app's code speaks it (app/bluetooth/BluetoothReader, bluetooth/PacketFactory):
 *   frame 02 | key index | 05 20 16 | key bit | 05 20 16 | id (0x80 = encrypted) | N | payload |
 *   CRC-16/ARC over id..payload, big-endian | 03. Encrypted payloads: AES-128 per 16-byte block,
 *   under the default key (header FF/EE) or a session key (index 0..9 into the 10 reader keys, bit
 *   0..191). A frame that fails its checks gets a NAK (15); any other frame an ACK (06), then the
 *   answer, encrypted under a fresh session key when the app's frame was encrypted (the handshake
 *   answer under the default key), plain otherwise:
 *   1 handshake -> the reader data (0x2F, coin count, firmware, phone address, 10 key CRCs), or
 *     error frame 7 with code 7604 when the handshake does not decrypt under its default key;
 *   40 price inquiry -> 12-byte cycle price (price, status, minutes left, base/top-off price and
 *     minutes) from its data;
 *   42 start session (05 00 balance) -> session open, then it asks for its price (42: 06 01 price
 *     status minutes seconds); the app's answer 03 03 / 06 03 (paid) starts the machine
 *     (42: 06 02 price 80 cycle-minutes 00), 03 04 (refused) gets a start error (42: 03 03 code);
 *   10 management card block -> after the last block, result 10 (type 4, the card's first 16 bytes).
 * - Price, status (busy minutes) and cycle minutes come from its construction data; fromData reads
 *   them, its keys and address for one machine of stubs/backend-data.json, as the stand-in server has it.
 * - Knobs for the protocol's error paths: nak(id), corruptFrameFirst, failStart, startPressMillis, dropLink().
 * - The phone's own GATT server (opened on every "B" connection) needs its addService completed,
 *   which Robolectric's shadow does not do: GattServerShadow does it (src/test/resources/robolectric.properties).
 * Only the transparent-UART GATT-client path is served; the app's CSC server path, RFCOMM and the
 * Blufi ("C" board) client are not.
 */
package stubs.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public final class StandInReader {
    public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Error codes it reports: the app's "invalid encryption key", a machine that did not start, a refused payment. */
    public static final int INVALID_KEY = 7604, NOT_STARTED = 1, NOT_PAID = 2;

    private final int serial;
    private final String name;
    private final String address;
    private final byte[] defaultKey;
    private final String[] keys;
    private final int priceCents, topoffCents, cycleMinutes, topoffMinutes;
    private volatile int busyMinutes;

    private final Set<Integer> nakCommands = ConcurrentHashMap.newKeySet();
    /** Sends a refusal (error 7604) with a broken CRC before its handshake answer. */
    public volatile boolean corruptFrameFirst;
    /** Answers a paid start with a start error instead of starting the machine. */
    public volatile boolean failStart;
    /** How long after the session opens the user presses start on the machine. */
    public volatile long startPressMillis = 300;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Stand-in reader radio");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream card = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notify;
    private volatile boolean linked;

    /**
     * @param keys the 10 reader keys (16 hex digits each), defaultKey 32 hex digits, amounts in
     *             currency units, busyMinutes 0 for a machine ready to vend
     */
    public StandInReader(int serial, String address, String defaultKey, String[] keys, double price, double topoffPrice,
                         int cycleMinutes, int topoffMinutes, int busyMinutes) {
        this.serial = serial;
        this.name = String.format("B%07d", serial % 10000000);
        this.address = address;
        this.defaultKey = hex(defaultKey);
        this.keys = keys.clone();
        this.priceCents = (int) Math.round(price * 100);
        this.topoffCents = (int) Math.round(topoffPrice * 100);
        this.cycleMinutes = cycleMinutes;
        this.topoffMinutes = topoffMinutes;
        this.busyMinutes = busyMinutes;
    }

    /** The reader of one machine of the stand-in server's data file (stubs/backend-data.json). */
    public static StandInReader fromData(Path dataFile, String serial) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        JsonArray keyList = data.getAsJsonArray("encryptionKeys");
        String[] keys = new String[keyList.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = keyList.get(i).getAsString();
        String key = data.getAsJsonObject("additionalInformation").get(serial).getAsString();
        for (JsonElement e : data.getAsJsonArray("machines")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("SerialNumber").getAsString().equals(serial)) continue;
            return new StandInReader(Integer.parseInt(serial), m.get("BluetoothMacAddress").getAsString(), key, keys,
                    m.get("BasePrice").getAsDouble(), m.get("TopoffPrice").getAsDouble(), m.get("CycleMinutes").getAsInt(),
                    m.get("TopoffMinutes").getAsInt(), m.has("BusyMinutes") ? m.get("BusyMinutes").getAsInt() : 0);
        }
        throw new IllegalArgumentException("no machine " + serial);
    }

    public String getName() {
        return name;
    }

    /** Answers a command id with a NAK instead of handling it. */
    public void nak(int commandId) {
        nakCommands.add(commandId);
    }

    /** Starts advertising: the phone's LE scans find it (the adapter must be on). */
    public BluetoothDevice advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] label = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[5 + label.length];
        advertisement[0] = 2; // Flags: LE general discoverable, no BR/EDR
        advertisement[1] = 1;
        advertisement[2] = 6;
        advertisement[3] = (byte) (label.length + 1); // Complete Local Name
        advertisement[4] = 9;
        System.arraycopy(label, 0, advertisement, 5, label.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -58, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    /** The link drops (out of range): the phone sees the disconnection. */
    public void dropLink() {
        radio.execute(() -> {
            linked = false;
            shadowOf(gatt).notifyDisconnection(address);
        });
    }

    public void close() {
        radio.shutdownNow();
    }

    private void onConnect(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        radio.execute(() -> {
            linked = true;
            shadow.notifyConnection(address);
        });
    }

    /** The phone's GATT events, passed on to the app; what the app writes comes to the reader. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) linked = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            radio.execute(() -> receive(bytes));
        }
    }

    private void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] b = received.toByteArray();
        int at = 0;
        while (at < b.length) {
            if (b[at] != 2) { // the app's ACKs (06) and stray bytes
                at++;
                continue;
            }
            if (b.length - at < 11 || b.length - at < (b[at + 10] & 0xFF) + 14) break;
            int end = at + (b[at + 10] & 0xFF) + 14;
            handle(Arrays.copyOfRange(b, at, end));
            at = end;
        }
        received.reset();
        received.write(b, at, b.length - at);
    }

    private void handle(byte[] frame) {
        int n = frame[10] & 0xFF;
        boolean valid = frame[frame.length - 1] == 3 && frame[2] == 5 && frame[3] == 0x20 && frame[4] == 0x16
                && frame[6] == 5 && frame[7] == 0x20 && frame[8] == 0x16
                && crc(frame, 9, n + 2) == (((frame[n + 11] & 0xFF) << 8) | (frame[n + 12] & 0xFF));
        int id = frame[9] & 0x7F;
        boolean encrypted = (frame[9] & 0x80) != 0;
        if (!valid || nakCommands.contains(id)) {
            send(new byte[]{0x15});
            return;
        }
        byte[] p = Arrays.copyOfRange(frame, 11, 11 + n);
        if (encrypted) {
            boolean byDefaultKey = frame[1] == (byte) 0xFF && frame[5] == (byte) 0xEE;
            p = aes(Cipher.DECRYPT_MODE, byDefaultKey ? defaultKey : sessionKey(frame[1] & 0xFF, frame[5] & 0xFF), p);
        }
        send(new byte[]{6});
        switch (id) {
            case 1:
                if (new String(p, 1, 11, StandardCharsets.US_ASCII).equals("KEY_VAR=SET")) break; // keys kept as built
                if (p[0] != 21 || !new String(p, 1, 12, StandardCharsets.US_ASCII).equals("KEY_VAR=NONE")) {
                    send(frame(7, new byte[]{2, (byte) INVALID_KEY, (byte) (INVALID_KEY >> 8)}, false, false));
                    break;
                }
                if (corruptFrameFirst) {
                    byte[] refusal = frame(7, new byte[]{2, (byte) INVALID_KEY, (byte) (INVALID_KEY >> 8)}, false, false);
                    refusal[refusal.length - 2] ^= 0x5A;
                    send(refusal);
                }
                send(frame(1, readerData(), encrypted, true));
                break;
            case 40:
                send(frame(40, cyclePrice(), encrypted, false));
                break;
            case 42:
                startMachine(p, encrypted);
                break;
            case 10:
                card.write(p, 3, 128);
                if (p[2] == p[1]) {
                    byte[] result = new byte[19];
                    result[0] = 18;
                    result[1] = 4;
                    result[2] = 1;
                    System.arraycopy(card.toByteArray(), 0, result, 3, 16);
                    card.reset();
                    send(frame(10, result, encrypted, false));
                }
                break;
            default:
                break;
        }
    }

    private void startMachine(byte[] p, boolean encrypted) {
        if (p[0] == 5) { // session open with the card balance; the user presses start on the machine
            radio.schedule(() -> send(frame(42, new byte[]{6, 1, (byte) (priceCents >> 8), (byte) priceCents,
                    status(), (byte) busyMinutes, 0}, encrypted, false)), startPressMillis, TimeUnit.MILLISECONDS);
        } else if (p[1] == 3 && !failStart) { // paid
            busyMinutes = cycleMinutes;
            send(frame(42, new byte[]{6, 2, (byte) (priceCents >> 8), (byte) priceCents, status(), (byte) cycleMinutes, 0},
                    encrypted, false));
        } else {
            int code = p[1] == 3 ? NOT_STARTED : NOT_PAID;
            send(frame(42, new byte[]{3, 3, (byte) (code >> 8), (byte) code}, encrypted, false));
        }
    }

    private byte status() {
        return (byte) (busyMinutes > 0 ? 0x80 : 0);
    }

    private byte[] cyclePrice() {
        return new byte[]{12, 1, (byte) (priceCents >> 8), (byte) priceCents, status(), (byte) busyMinutes, 0,
                (byte) (priceCents >> 8), (byte) priceCents, (byte) (topoffCents >> 8), (byte) topoffCents,
                (byte) cycleMinutes, (byte) topoffMinutes};
    }

    private byte[] readerData() {
        byte[] d = new byte[48];
        d[0] = 0x2F;
        byte[] firmware = String.format("%-16s", "STAND-IN 1.00").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(firmware, 0, d, 5, 16);
        d[27] = 1; // keys present, with their CRCs
        for (int i = 0; i < 10; i++) {
            byte[] key = hex(keys[i]);
            int c = crc(key, 0, key.length);
            d[28 + 2 * i] = (byte) (c >> 8);
            d[29 + 2 * i] = (byte) c;
        }
        return d;
    }

    private byte[] frame(int id, byte[] payload, boolean encrypt, boolean byDefaultKey) {
        int index = 0, bit = 0;
        if (encrypt) {
            index = byDefaultKey ? 0xFF : random.nextInt(10);
            bit = byDefaultKey ? 0xEE : random.nextInt(192);
            payload = aes(Cipher.ENCRYPT_MODE, byDefaultKey ? defaultKey : sessionKey(index, bit),
                    Arrays.copyOf(payload, (payload.length + 15) / 16 * 16));
        }
        byte[] f = new byte[payload.length + 14];
        f[0] = 2;
        f[1] = (byte) index;
        f[5] = (byte) bit;
        f[2] = f[6] = 5;
        f[3] = f[7] = 0x20;
        f[4] = f[8] = 0x16;
        f[9] = (byte) (encrypt ? id | 0x80 : id);
        f[10] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 11, payload.length);
        int c = crc(f, 9, payload.length + 2);
        f[f.length - 3] = (byte) (c >> 8);
        f[f.length - 2] = (byte) c;
        f[f.length - 1] = 3;
        return f;
    }

    private void send(byte[] bytes) {
        if (linked) app.onCharacteristicChanged(gatt, notify, bytes);
    }

    /**
     * Key of a session frame: the 8 bytes of reader key `index`, then the serial in ASCII digits
     * (zeros after), each half rotated by the key bit, then encrypted under itself.
     */
    private byte[] sessionKey(int index, int bit) {
        byte[] k = new byte[16];
        byte[] id = hex(keys[index]);
        System.arraycopy(id, 0, k, 0, id.length);
        byte[] version = (serial > 0 ? Integer.toString(serial) : "00000000").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, k, 8, version.length);
        if (bit < 64) {
            rotateUp(k, 0, bit / 8);
            rotateUp(k, 8, bit % 8);
        } else if (bit < 128) {
            rotateUp(k, 0, 8 - (bit / 8 - 8));
            rotateUp(k, 8, 8 - bit % 8);
        } else {
            rotateUp(k, 0, 8 - (bit / 8 - 16));
            rotateUp(k, 8, bit % 8);
        }
        return aes(Cipher.ENCRYPT_MODE, k, k);
    }

    /** Moves the 8 bytes at start n places toward the higher index, the last ones wrapping round. */
    private static void rotateUp(byte[] k, int start, int n) {
        byte[] half = Arrays.copyOfRange(k, start, start + 8);
        for (int i = 0; i < 8; i++) k[start + (i + n) % 8] = half[i];
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16/ARC: reflected polynomial 0xA001, start 0. */
    private static int crc(byte[] b, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * The phone's Bluetooth stack completes a GATT server's addService with onServiceAdded;
     * Robolectric's shadow records the service only. Named in src/test/resources/robolectric.properties.
     */
    @Implements(BluetoothGattServer.class)
    public static class GattServerShadow extends ShadowBluetoothGattServer {
        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            return added;
        }
    }
}
