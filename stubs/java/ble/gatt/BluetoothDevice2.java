/*
 * Stand-in for Espressif's Blufi library (lib-blufi-android), which no registry here serves: the
 * Blufi client that GattConnection forwards to. Not a rebuild of the library; a plain stand-in
 * that lets the project's code run. It speaks the Blufi framing over the Blufi GATT service
 * (0xFFFF, write 0xFF01, notify 0xFF02) without encryption or checksums: security negotiation
 * performs no key exchange and reports success once the link is prepared.
 *
 * The method names are the ones GattConnection's callers use, each commented with its job.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import gattmodel.ReadResult;
import gattmodel.WriteResult;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class BluetoothDevice2 {
    private static final String TAG = "BlufiClient";
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int TYPE_CONTROL = 0;
    private static final int TYPE_DATA = 1;
    private static final int CONTROL_GET_VERSION = 7;
    private static final int CONTROL_DISCONNECT = 8;
    private static final int DATA_WIFI_STATUS = 15;
    private static final int DATA_VERSION = 16;
    private static final int DATA_CUSTOM = 19;
    private static final int FRAME_FRAGMENT = 0x10;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_WRITE_FAILED = -1002;
    private static final int STATUS_SECURITY_FAILED = -2002;
    private static final int STATUS_WRITE_TIMEOUT = -4000;

    private final GattConnection owner;
    private final Context context;
    private final BluetoothDevice device;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Blufi Client");
        thread.setDaemon(true);
        return thread;
    });
    private final LinkedBlockingQueue<Boolean> writeResults = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private volatile GattEventListener listener;
    private volatile BluetoothGattCallback userCallback;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean debug;
    private int packageLengthLimit = 20;
    private long writeTimeoutMs = -1;
    private int sequence = 0;

    BluetoothDevice2(GattConnection owner, Context context, BluetoothDevice device) {
        this.owner = owner;
        this.context = context;
        this.device = device;
    }

    /** Sets the receiver of the Blufi events. */
    void setListener(GattEventListener listener) {
        this.listener = listener;
    }

    /** Sets a GATT callback that also gets every GATT event of the link. */
    void setCallback(BluetoothGattCallback callback) {
        this.userCallback = callback;
    }

    /** Turns the client's debug log on or off. */
    void setNotifyEnabled(boolean enabled) {
        this.debug = enabled;
    }

    /** Sets the largest data length of one posted frame. */
    void setMtu(int limit) {
        this.packageLengthLimit = limit;
    }

    /** Sets how long a GATT write may take; 0 or less waits without limit. */
    void setTimeout(long timeoutMs) {
        this.writeTimeoutMs = timeoutMs;
    }

    /** Connects: opens the GATT link; onGattPrepared follows once the Blufi service is found. */
    void disconnect() {
        log("connect");
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Negotiates security: no keys are exchanged; the result is success once the link is prepared. */
    void close() {
        writer.execute(() -> {
            GattEventListener l = listener;
            if (l != null) {
                l.onNegotiateSecurityResult(owner, writeCharacteristic != null ? STATUS_SUCCESS : STATUS_SECURITY_FAILED);
            }
        });
    }

    /** Asks the device for its Blufi version; the reply arrives as onDeviceVersionResponse. */
    void requestBond() {
        writer.execute(() -> post(TYPE_CONTROL, CONTROL_GET_VERSION, new byte[0]));
    }

    /** Asks the device to drop the link. */
    void requestReset() {
        writer.execute(() -> post(TYPE_CONTROL, CONTROL_DISCONNECT, new byte[0]));
    }

    /** Closes the client: the GATT link is closed and no further events are delivered. */
    void connect() {
        writer.execute(() -> {
            BluetoothGatt g = gatt;
            gatt = null;
            writeCharacteristic = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        });
        writer.shutdown();
    }

    /** Posts custom data; the result arrives as onPostCustomDataResult. */
    void write(byte[] data) {
        writer.execute(() -> {
            int status = post(TYPE_DATA, DATA_CUSTOM, data);
            GattEventListener l = listener;
            if (l != null) {
                l.onPostCustomDataResult(owner, status, data);
            }
        });
    }

    // Splits data into frames of at most packageLengthLimit data bytes; a fragment starts with
    // the two-byte count of the data bytes still to come.
    private int post(int type, int subType, byte[] data) {
        int offset = 0;
        do {
            int remaining = data.length - offset;
            boolean fragment = remaining > packageLengthLimit;
            int chunk = fragment ? packageLengthLimit - 2 : remaining;
            byte[] frame = new byte[4 + (fragment ? 2 : 0) + chunk];
            frame[0] = (byte) ((subType << 2) | type);
            frame[1] = (byte) (fragment ? FRAME_FRAGMENT : 0);
            frame[2] = (byte) sequence++;
            frame[3] = (byte) (frame.length - 4);
            int at = 4;
            if (fragment) {
                frame[at++] = (byte) remaining;
                frame[at++] = (byte) (remaining >> 8);
            }
            System.arraycopy(data, offset, frame, at, chunk);
            offset += chunk;
            int status = writeFrame(frame);
            if (status != STATUS_SUCCESS) {
                return status;
            }
        } while (offset < data.length);
        return STATUS_SUCCESS;
    }

    @SuppressWarnings("deprecation")
    private int writeFrame(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (g == null || c == null) {
            return STATUS_WRITE_FAILED;
        }
        writeResults.clear();
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue(frame);
        if (!g.writeCharacteristic(c)) {
            return STATUS_WRITE_FAILED;
        }
        try {
            Boolean written = writeTimeoutMs > 0 ? writeResults.poll(writeTimeoutMs, TimeUnit.MILLISECONDS) : writeResults.take();
            if (written == null) {
                return STATUS_WRITE_TIMEOUT;
            }
            return written ? STATUS_SUCCESS : STATUS_WRITE_FAILED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return STATUS_WRITE_FAILED;
        }
    }

    // One notification from the device: type, frame control, sequence, length, data.
    private void onFrame(byte[] frame) {
        GattEventListener l = listener;
        if (l == null || frame == null || frame.length < 4) {
            return;
        }
        int type = frame[0] & 0x03;
        int subType = (frame[0] & 0xFF) >> 2;
        int length = Math.min(frame[3] & 0xFF, frame.length - 4);
        int start = 4;
        if ((frame[1] & FRAME_FRAGMENT) != 0) {
            start += 2;
            length -= 2;
        }
        fragments.write(frame, start, Math.max(length, 0));
        if ((frame[1] & FRAME_FRAGMENT) != 0) {
            return;
        }
        byte[] data = fragments.toByteArray();
        fragments.reset();
        log("received type " + type + " subtype " + subType);

        if (l.onGattNotification(owner, type, subType, data) || type != TYPE_DATA) {
            return;
        }
        if (subType == DATA_CUSTOM) {
            l.onReceiveCustomData(owner, STATUS_SUCCESS, data);
        } else if (subType == DATA_VERSION && data.length >= 2) {
            l.onDeviceVersionResponse(owner, STATUS_SUCCESS, new WriteResult(data[0] & 0xFF, data[1] & 0xFF));
        } else if (subType == DATA_WIFI_STATUS) {
            l.onDeviceStatusResponse(owner, STATUS_SUCCESS, new ReadResult(data));
        }
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onConnectionStateChange(g, status, newState);
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                writeCharacteristic = null;
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onServicesDiscovered(g, status);
            }
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic write = service != null ? service.getCharacteristic(WRITE_UUID) : null;
            BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
                log("Blufi service not found");
                return;
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
            writeCharacteristic = write;
            GattEventListener l = listener;
            if (l != null) {
                l.onGattPrepared(owner, STATUS_SUCCESS, g);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onCharacteristicWrite(g, characteristic, status);
            }
            if (WRITE_UUID.equals(characteristic.getUuid())) {
                writeResults.offer(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onDescriptorWrite(g, descriptor, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Before API 33 this is the only notification callback.
            if (Build.VERSION.SDK_INT < 33 && NOTIFY_UUID.equals(characteristic.getUuid())) {
                onFrame(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onFrame(value);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onReadRemoteRssi(g, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BluetoothGattCallback c = userCallback;
            if (c != null) {
                c.onMtuChanged(g, mtu, status);
            }
        }
    };
}
