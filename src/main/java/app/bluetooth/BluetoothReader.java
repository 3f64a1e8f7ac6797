/*
 * Connects an app to a machine-side reader through a DeviceConnection and turns the reader's
 * framed replies into listener callbacks. Bytes from onDataRead are built into frames by
 * processReadData and queued for a command thread running processCommand. processCommand either
 * wakes a sender blocked in sendCommand through ackSignal, or passes cycle-price and start-machine
 * payloads to queues that each have their own draining thread. A machine session adds a timeout
 * thread and, when the machine asks for payment, a one-shot deduct-funds thread that answers with
 * command 42. Only one command may be outstanding: while expectedCommand is non-zero, every new
 * send returns BUSY. connectDevice and startMachineSessionInternal start the threads, and
 * disconnectDevice stops all of them.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;
import sync.StateLock;
import app.laundry.BluetoothNames;
import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ObjectHolder;
import app.util.StringHolder;
import bluetooth.PacketFactory;
import bluetooth.ReaderConfig;
import bluetooth.callbacks.BleController;
import bluetooth.callbacks.BluetoothEventListener;
import bluetooth.callbacks.CharacteristicListener;
import bluetooth.callbacks.ConnectionListener;
import bluetooth.callbacks.SerialDataListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements CharacteristicListener so the DeviceConnection can deliver reads, lost connections
 * and RSSI values to it. connectDevice registers this object as the device's callback, and
 * disconnectDevice removes it again before disconnecting.
 */
public final class BluetoothReader implements CharacteristicListener {
    /**
     * Held by both scan and connect for their scan phase, so two scans never run at the same time
     * on this reader.
     */
    private StateLock scanLock = new StateLock();
    /**
     * Held for the whole of processReadData, so chunks arriving through onDataRead are appended to
     * readBuffer one call at a time and a frame is never built from two interleaved calls.
     */
    private StateLock readDataLock = new StateLock();
    /**
     * Complete, validated frames waiting for processCommandLoop. processReadData adds them and the
     * loop removes them, both while holding commandQueueLock.
     */
    private ArrayList commandQueue = new ArrayList();
    private StateLock commandQueueLock = new StateLock();
    /**
     * Opened by stopProcessCommandThread to end processCommandLoop, and closed again by
     * startProcessCommandThread so a new loop does not exit on its first check.
     */
    private BooleanLatch processCommandStop = new BooleanLatch(false);
    private Thread processCommandThread;
    /**
     * Payloads of command 40 frames received while a session is active, drained in arrival order
     * by processCyclePriceLoop under cyclePriceQueueLock.
     */
    private ArrayList cyclePriceQueue = new ArrayList();
    private StateLock cyclePriceQueueLock = new StateLock();
    private BooleanLatch cyclePriceStop = new BooleanLatch(false);
    private Thread processCyclePriceThread;
    /**
     * Non-null while a deduction is being handled, and cleared by the deduct thread itself as its
     * last step. The cycle-price and start-machine loops read it from their own threads to skip or
     * refuse work during a deduction, so it is volatile.
     */
    private volatile Thread processDeductFundsThread;
    /**
     * Payloads of command 42 frames received while a session is active, drained in arrival order
     * by processStartMachineLoop under startMachineQueueLock.
     */
    private ArrayList startMachineQueue = new ArrayList();
    private StateLock startMachineQueueLock = new StateLock();
    private BooleanLatch startMachineStop = new BooleanLatch(false);
    private Thread processStartMachineThread;
    /**
     * Opened by stopMachineSessionTimeoutThread to end machineSessionTimeoutLoop without any
     * callback, and closed again each time that thread is started.
     */
    private BooleanLatch machineSessionTimeoutSignal = new BooleanLatch(false);
    private Thread machineSessionTimeoutThread;
    /**
     * Wakes a thread blocked in sendCommand or sendCommandWithResponses. It is opened by an
     * installed ack runnable on a bare ACK, by processCommand when the expected reply frame
     * arrives, by a NAK while a command is pending, or by an error frame. It is closed just before
     * each command is written.
     */
    private BooleanLatch ackSignal = new BooleanLatch(false);
    /**
     * Opened by processCommand only after handshakeData has been assigned. A handshake caller can
     * be woken by ackSignal before that assignment, so it also waits on this latch before reading
     * the data.
     */
    private BooleanLatch handshakeSignal = new BooleanLatch(false);
    /**
     * Opened by processCommand after managementCardData is assigned from a command 10 reply.
     * sendManagementCard waits on it after its last fragment succeeds, before it reads the parsed
     * card data.
     */
    private BooleanLatch managementCardSignal = new BooleanLatch(false);
    /**
     * Lets processMachineDeductFunds wait up to 10 seconds for processStartMachineLoop to confirm
     * it has handled the machine's answer to the deduction. It is closed just before the deduct
     * thread is created.
     */
    private BooleanLatch startMachineDeductSignal = new BooleanLatch(false);
    private Thread noSessionCyclePriceThread;
    /**
     * Non-null from a successful device.connect in connectDevice until disconnectDevice. writeData
     * and startReadingRssi go through it, and connect refuses to start while it is set.
     */
    private DeviceConnection bluetoothDevice;
    /**
     * Scanner for the connect that is running. It is kept in a field so cancelConnect, called from
     * another thread, can stop the scan.
     */
    private BluetoothScanner connectScanner;
    /**
     * Number of the command whose reply is awaited, or 0 when idle. A non-zero value makes new
     * sends return BUSY, lets processCommand match reply frames and lets a NAK count. sendCommand
     * sets it before writing and clears it on every path after that.
     */
    private int expectedCommand = 0;
    /**
     * Set by processReadData when a NAK arrives for a pending command. sendCommand reads it after
     * ackSignal opens to tell a NAK from success, and it is cleared at the start of each send.
     */
    private boolean nackReceived = false;
    /**
     * Set by processCommand when an error frame (command 7) arrives instead of the expected reply.
     * sendCommand then returns ERROR_RECEIVED; the flag is cleared at the start of each send.
     */
    private boolean errorReceived = false;
    /**
     * Mode 0 means the first matching reply completes the command. Mode 1 is set only inside
     * sendCommandWithResponses and keeps collecting every matching reply into multipleResponses
     * until that method resets it to 0.
     */
    private ResponseMode responseMode = new ResponseMode(0);
    /**
     * True from the ACK of the start-machine command until the session ends. Every path that ends
     * a session resets this flag and the four below together, so they are never partly cleared.
     */
    private boolean machineSessionActive = false;
    /**
     * Set by processMachineDeductFunds just before it answers the machine. It tells processCommand
     * and processStartMachineLoop that the next start-machine reply belongs to that deduction.
     */
    private boolean deductFundsRequested = false;
    /**
     * True once the listener agreed to pay. It decides whether a failure also reports
     * onMachineStartFailed, and whether a further deduct request is ignored as extraneous.
     */
    private boolean fundsDeducted = false;
    /**
     * Set by the timeout thread when the deadline passes. The next cycle-price or start-machine
     * frame then ends the session instead of being reported to the listener.
     */
    private boolean machineSessionTimedOut = false;
    /**
     * Set by cancelMachineSession. The timeout thread acts on it within about a second, or the
     * next cycle-price or start-machine frame does if that comes first.
     */
    private boolean machineSessionCancelled = false;
    /**
     * Absolute wall-clock deadline, set once by the start-machine ack runnable. Restarting the
     * timeout thread after a price update reuses it, so price updates never extend a session.
     */
    private long machineSessionDeadlineMs;
    /**
     * Time of the last read or buffer reset. processReadData uses it to throw away a partial frame
     * that has waited longer than ClearBufferTimeoutMs.
     */
    private long lastReadTimeMs = 0;
    /**
     * Bytes of the message being assembled, one Byte per element, with the first element deciding
     * the message kind. It is touched only inside processReadData, under readDataLock.
     */
    private final ArrayList readBuffer = new ArrayList();
    /**
     * Guards ackRunnable, so setAckRunnable never swaps it while executeAckRunnable is running it
     * on the read thread.
     */
    private StateLock ackLock = new StateLock();
    /**
     * Action run on the next bare ACK byte. Commands that succeed on an ACK alone install one
     * around their send, and it is removed after it runs once or when the send returns.
     */
    private Runnable ackRunnable;
    /**
     * Serialises public disconnect calls, so two callers never tear down the threads and the
     * device at the same time.
     */
    private StateLock disconnectLock = new StateLock();
    /**
     * Source of every timeout used here. scan, connect and isBluetoothAvailable create it from a
     * Context if it is missing, so one of them must run before any command is sent.
     */
    private ReaderConfig config;
    /**
     * Set only after a successful connect and cleared by disconnectDevice. It is used to query the
     * adapter state when a paid deduction loses its reply or its connection.
     */
    private Context context;
    /**
     * Parsed payload of the last command 1 reply, or null when that reply had no payload. Both
     * handshake methods reset it to null before sending.
     */
    private DevicePacket handshakeData;
    /**
     * Parsed payload of the last command 10 reply, or null when it had none. It is reset before
     * the last card fragment is sent.
     */
    private MessageDecoder managementCardData;
    /**
     * Error payload of the last command 7 frame, or null when the frame had no payload.
     * handshakeGetKeyStatus reads it after a send returns ERROR_RECEIVED.
     */
    private ErrorData commandError;
    /**
     * Used when a paid deduction gets neither ACK nor NACK and detectBluetoothDisabled is off.
     * True reports the machine as started with its timeout flag set; false reports a failed start.
     */
    private boolean startOnTimeout = true;
    /**
     * When true, a paid deduction that gets no reply or loses the connection reports the current
     * adapter state through the NoAckNackReceived or ConnectionLost callbacks.
     */
    private boolean detectBluetoothDisabled = false;
    /**
     * Listeners set through the public setters; any of them may be null. Methods copy the field
     * into a local first and skip the callback, logging instead, when it is null.
     */
    private BluetoothEventListener connectionStatusListener;
    private BleController machineStatusListener;
    private SerialDataListener managementCardListener;
    private ConnectionListener keyManager;
    /**
     * Chosen on each connect. False makes connectDevice do only the firmware-version handshake;
     * true runs key verification and is passed to every management card fragment.
     */
    private boolean encrypted;
    /**
     * When true together with encrypted, connectDevice returns success right after the link is up,
     * without any key handshake.
     */
    private boolean skipKeyVerification = false;
    /**
     * Payloads collected by processCommand in multiple-response mode, guarded by
     * multipleResponsesLock. It is emptied when a collection starts and moved to the caller's list
     * when it ends.
     */
    private ArrayList multipleResponses = new ArrayList();
    private StateLock multipleResponsesLock = new StateLock();

    /**
     * Entry point for bytes from the device callback. Reads are serialised by readDataLock, and
     * any exception from parsing is logged and recorded so it never reaches the callback's thread;
     * the lock is released in every case.
     */
    @Override
    public void onDataRead(byte[] bArr) {
        CommonUtils.awaitUninterruptibly(this.readDataLock);
        try {
            processReadData(bArr);
        } catch (Exception exc) {
            Object[] objArr = new Object[]{exc};
            FirebaseCrashlytics.getInstance().recordException(exc);
            Logger.log(String.format("EsdBluetoothReader.onDataRead - Data read exception: %s", objArr));
        } finally {
            this.readDataLock.unlock();
        }
    }

    /**
     * Outcome of one send: 0 means the expected ACK or reply arrived, 1 a NACK, 2 no reply in
     * time, 3 a failed write, 4 another command pending and 5 an error frame. toString names the
     * known codes and prints any other code in decimal, for example 9 gives "9".
     */
    private static class CommandResult {
        private final int code;

        private CommandResult(int i) {
            this.code = i;
        }

        public String toString() {
            int i = this.code;
            if (i == 0) {
                return "ACK_RECEIVED";
            }
            if (i == 1) {
                return "NACK_RECEIVED";
            }
            if (i == 2) {
                return "NO_ACK_NACK_RECEIVED";
            }
            if (i == 3) {
                return "NO_CONNECTION";
            }
            if (i == 4) {
                return "BUSY";
            }
            return i == 5 ? "ERROR_RECEIVED" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Public selector passed to connect and on to the key-status handshake. Only 0 and 1 have
     * names, and toWireConnectionType sends any other value as mode 0.
     */
    public static class ConnectionType {
        private final int type;

        public ConnectionType(int i) {
            this.type = i;
        }

        public String toString() {
            int i = this.type;
            if (i == 0) {
                return "BLUETOOTH";
            }
            return i == 1 ? "BLUETOOTH_WIFI" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Public outcome of inquireCyclePrice. 1000 is success, 1001 means a session is active and
     * 1007 means no data came back. Each send failure is its CommandResult code plus 1001, for
     * example a timeout (2) gives 1003 and BUSY (4) gives 1005.
     */
    public static class CyclePriceResult {
        public final int code;

        public CyclePriceResult(int i) {
            this.code = i;
        }

        public String toString() {
            int i = this.code;
            if (i == 1000) {
                return "SUCCESS";
            }
            if (i == 1001) {
                return "SESSION_ACTIVE";
            }
            if (i == 1002) {
                return "NACK_RECEIVED";
            }
            if (i == 1003) {
                return "NO_ACK_NACK_RECEIVED";
            }
            if (i == 1004) {
                return "NO_CONNECTION";
            }
            if (i == 1005) {
                return "BUSY";
            }
            return i == 1006 ? "UNKNOWN_ERROR" : i == 1007 ? "NO_DATA" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Outcome of the firmware-version handshake. Codes 1 to 4 copy the CommandResult code of the
     * send; 5 covers any other send result, including an error frame; 6 means no handshake data
     * arrived in time and 7 means the data was missing or invalid.
     */
    private static class FirmwareResult {
        private final int code;

        private FirmwareResult(int i) {
            this.code = i;
        }

        public String toString() {
            int i = this.code;
            if (i == 0) {
                return "SUCCESS";
            }
            if (i == 1) {
                return "NACK_RECEIVED";
            }
            if (i == 2) {
                return "NO_ACK_NACK_RECEIVED";
            }
            if (i == 3) {
                return "NO_CONNECTION";
            }
            if (i == 4) {
                return "BUSY";
            }
            if (i == 5) {
                return "UNKNOWN_ERROR";
            }
            if (i == 6) {
                return "NO_DATA";
            }
            return i == 7 ? "BAD_DATA" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Outcome of the key-status handshake. It uses the FirmwareResult numbering, plus 8 for an
     * error frame that carries the invalid-key code; any other error frame gives 5.
     */
    private static class KeyStatusResult {
        private final int code;

        private KeyStatusResult(int i) {
            this.code = i;
        }

        public String toString() {
            int i = this.code;
            if (i == 0) {
                return "SUCCESS";
            }
            if (i == 1) {
                return "NACK_RECEIVED";
            }
            if (i == 2) {
                return "NO_ACK_NACK_RECEIVED";
            }
            if (i == 3) {
                return "NO_CONNECTION";
            }
            if (i == 4) {
                return "BUSY";
            }
            if (i == 5) {
                return "UNKNOWN_ERROR";
            }
            if (i == 6) {
                return "NO_DATA";
            }
            if (i == 7) {
                return "BAD_DATA";
            }
            return i == 8 ? "ENCRYPTION_KEY_INVALID" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Wraps the value of the responseMode field; only 0 and 1 are ever stored.
     */
    private static class ResponseMode {
        private final int mode;

        private ResponseMode(int i) {
            this.mode = i;
        }

        public String toString() {
            int i = this.mode;
            if (i == 0) {
                return "SINGLE_RESPONSE";
            }
            return i == 1 ? "MULTIPLE_RESPONSES" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Outcome of the key update. Codes 1 to 4 copy the send's CommandResult code, and 5 covers any
     * other result.
     */
    private static class UpdateKeysResult {
        private final int code;

        private UpdateKeysResult(int i) {
            this.code = i;
        }

        public String toString() {
            int i = this.code;
            if (i == 0) {
                return "SUCCESS";
            }
            if (i == 1) {
                return "NACK_RECEIVED";
            }
            if (i == 2) {
                return "NO_ACK_NACK_RECEIVED";
            }
            if (i == 3) {
                return "NO_CONNECTION";
            }
            if (i == 4) {
                return "BUSY";
            }
            return i == 5 ? "UNKNOWN_ERROR" : String.format(Locale.US, "%d", new Object[]{Integer.valueOf(i)});
        }
    }

    /**
     * Coarse adapter state from getBluetoothState. The platform's turning-on state counts as on
     * and turning-off as off, and a missing adapter is reported as not supported.
     */
    public enum BluetoothState {
        BluetoothUnavailable,
        BluetoothNotSupported,
        BluetoothTurnedOff,
        BluetoothTurnedOn
    }

    /**
     * Called from processReadData when a bare ACK byte arrives. It runs the installed runnable
     * under ackLock and then removes it, so one ACK completes at most one waiting command. An ACK
     * with nothing installed has no effect, and an exception from the runnable is logged and
     * recorded.
     */
    private void executeAckRunnable() {
        Logger.log("EsdBluetoothReader.executeAckRunnable entering");
        CommonUtils.awaitUninterruptibly(this.ackLock);
        try {
            if (this.ackRunnable != null) {
                this.ackRunnable.run();
                this.ackRunnable = null;
            }
        } catch (Exception e) {
            Object[] objArr = new Object[1];
            objArr[0] = e;
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothReader.executeAckRunnable - execute ack runnable exception: %s", objArr));
        } finally {
            this.ackLock.unlock();
        }
        Logger.log("EsdBluetoothReader.executeAckRunnable leaving");
    }

    /**
     * Maps a start-machine status code to the listener's status. Any code other than the three
     * listed becomes Unknown.
     */
    private BleController.VendingStatus toMachineStatus(MachineStatusSet.MachineStatusCode machineStatusCode) {
        if (machineStatusCode == MachineStatusSet.MachineStatusCode.Busy) {
            return BleController.VendingStatus.Busy;
        }
        if (machineStatusCode == MachineStatusSet.MachineStatusCode.BusyAndReadyToVend) {
            return BleController.VendingStatus.BusyAndReadyToVend;
        }
        return machineStatusCode == MachineStatusSet.MachineStatusCode.ReadyToVend ? BleController.VendingStatus.ReadyToVend : BleController.VendingStatus.Unknown;
    }

    /**
     * Handshake used for unencrypted links. No ack runnable is installed, so the send succeeds
     * only when processCommand sees the command 1 reply frame. It then waits again on
     * handshakeSignal, because the data is stored after the sender is woken. Returns true only
     * with valid data; otherwise it leaves a failure in the holder, for example a NACK gives 1 and
     * no data within WaitForHandshakeTimeoutMs gives 6.
     */
    private boolean requestFirmwareVersion(ObjectHolder objectHolder) {
        Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion entering");
        // Start from success, so only the failure paths overwrite the holder.
        objectHolder.setValue(new FirmwareResult(0));
        // Clear the old data and close the latch before sending, so a reply left from an earlier
        // handshake cannot satisfy this one.
        this.handshakeData = null;
        this.handshakeSignal.close();
        CommandResult sendHandshakeCommand = sendHandshakeCommand(new ConnectionType(0), false);
        if (sendHandshakeCommand.code == 0) {
            if (!this.handshakeSignal.awaitTimeout(this.config.getBluetoothTimeouts().WaitForHandshakeTimeoutMs)) {
                Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (failed to receive the handshake data)");
                objectHolder.setValue(new FirmwareResult(6));
                return false;
            }
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion - Handshake get key status data received");
            DevicePacket devicePacket = this.handshakeData;
            // A reply without payload leaves handshakeData null, so both a missing and an invalid
            // packet are reported as bad data (7).
            if (devicePacket == null || !devicePacket.isValid()) {
                Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (failed to extract the handshake data)");
                objectHolder.setValue(new FirmwareResult(7));
                return false;
            }
            if (Logger.isLoggingEnabled()) {
                Logger.log("Handshake Get Key Status Complete");
                Logger.log(String.format(Locale.US, "Device Firmware Version: %s", new Object[]{this.handshakeData.getName()}));
            }
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (handshake data received)");
            return true;
        } else if (sendHandshakeCommand.code == 1) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (handshake get key status command nacked)");
            objectHolder.setValue(new FirmwareResult(1));
            return false;
        } else if (sendHandshakeCommand.code == 2) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (handshake get key status command failed to send)");
            objectHolder.setValue(new FirmwareResult(2));
            return false;
        } else if (sendHandshakeCommand.code == 3) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (handshake get key status command no connection)");
            objectHolder.setValue(new FirmwareResult(3));
            return false;
        } else if (sendHandshakeCommand.code == 4) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving (handshake get key status command was busy with a different command)");
            objectHolder.setValue(new FirmwareResult(4));
            return false;
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.executeHandshakeGetFirmwareVersion leaving handshake get key status command returned an unknown result of %s)", new Object[]{sendHandshakeCommand}));
            objectHolder.setValue(new FirmwareResult(5));
            return false;
        }
    }

    /**
     * Converts the public connection type to the packet factory's mode. 0 and 1 map to themselves,
     * and any other value falls back to 0.
     */
    private PacketFactory.ConnectionMode toWireConnectionType(ConnectionType connectionType) {
        if (connectionType.type == 0) {
            return new PacketFactory.ConnectionMode(0);
        }
        return connectionType.type == 1 ? new PacketFactory.ConnectionMode(1) : new PacketFactory.ConnectionMode(0);
    }

    /**
     * Key-status handshake for encrypted links. It follows the same send-then-wait pattern as
     * requestFirmwareVersion, but passes the caller's connection type and true as the second flag.
     * booleanHolder is reset to false on entry, and connectDevice reads it after a successful call
     * to decide whether the keys must be updated.
     */
    private boolean handshakeGetKeyStatus(BooleanHolder booleanHolder, ConnectionType connectionType, ObjectHolder objectHolder) {
        Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus entering");
        booleanHolder.setValue(false);
        objectHolder.setValue(new KeyStatusResult(0));
        // Cleared before sending for the same reason as in requestFirmwareVersion: a stale reply
        // must not count for this handshake.
        this.handshakeData = null;
        this.handshakeSignal.close();
        CommandResult sendHandshakeCommand = sendHandshakeCommand(connectionType, true);
        if (sendHandshakeCommand.code == 0) {
            if (!this.handshakeSignal.awaitTimeout(this.config.getBluetoothTimeouts().WaitForHandshakeTimeoutMs)) {
                Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (failed to receive the handshake data)");
                objectHolder.setValue(new KeyStatusResult(6));
                return false;
            }
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus - Handshake get key status data received");
            DevicePacket devicePacket = this.handshakeData;
            if (devicePacket == null || !devicePacket.isValid()) {
                Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (failed to extract the handshake data)");
                objectHolder.setValue(new KeyStatusResult(7));
                return false;
            }
            if (Logger.isLoggingEnabled()) {
                Logger.log("Handshake Get Key Status Complete");
                Logger.log(String.format(Locale.US, "Coin Count:              %d", new Object[]{Integer.valueOf(this.handshakeData.getSequence())}));
                Logger.log(String.format(Locale.US, "Device Firmware Version: %s", new Object[]{this.handshakeData.getName()}));
                Logger.log(String.format(Locale.US, "Phone MAC Address:       %s", new Object[]{this.handshakeData.getAddress()}));
                Logger.log(String.format(Locale.US, "Keys Present:            %s", new Object[]{this.handshakeData.isEnabled() ? "Yes" : "No"}));
                if (this.handshakeData.isEnabled()) {
                    // Each key CRC is logged as four hex digits, for example 4660 prints as
                    // 0x1234.
                    for (int keyCrc : this.handshakeData.getValues()) {
                        Logger.log(String.format(Locale.US, "Key CRC:                 0x%04x", new Object[]{Integer.valueOf(keyCrc)}));
                    }
                }
            }
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake data received)");
            return true;
        } else if (sendHandshakeCommand.code == 1) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command nacked)");
            objectHolder.setValue(new KeyStatusResult(1));
            return false;
        } else if (sendHandshakeCommand.code == 2) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command timed out)");
            objectHolder.setValue(new KeyStatusResult(2));
            return false;
        } else if (sendHandshakeCommand.code == 3) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command has no connection)");
            objectHolder.setValue(new KeyStatusResult(3));
            return false;
        } else if (sendHandshakeCommand.code == 4) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command was busy with a different command)");
            objectHolder.setValue(new KeyStatusResult(4));
            return false;
        } else if (sendHandshakeCommand.code == 5) {
            Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command received an error)");
            ErrorData errorData = this.commandError;
            // 7604 is the device's error code for an invalid encryption key
            if (errorData != null && errorData.getShortValue() == 7604) {
                ConnectionListener myKeyManager = this.keyManager;
                if (myKeyManager != null) {
                    Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus - calling IBluetoothKeyManager.onKeyManagerInvalidEncryptionKey");
                    myKeyManager.onKeyManagerInvalidEncryptionKey();
                    Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus - finished calling IBluetoothKeyManager.onKeyManagerInvalidEncryptionKey");
                } else {
                    Logger.log("EsdBluetoothReader.executeHandshakeGetKeyStatus - No IBluetoothKeyManager implementation");
                }
                objectHolder.setValue(new KeyStatusResult(8));
            } else {
                objectHolder.setValue(new KeyStatusResult(5));
            }
            return false;
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.executeHandshakeGetKeyStatus leaving (handshake get key status command returned an unknown result of %s)", new Object[]{sendHandshakeCommand}));
            objectHolder.setValue(new KeyStatusResult(5));
            return false;
        }
    }

    /**
     * Writes a single ACK byte back to the device. processCommand calls it after accepting a reply
     * frame it handles. A failed write is only logged, so processing of that frame continues
     * either way.
     */
    private void sendAcknowledge() {
        byte[] bArr = {6};
        Logger.log("EsdBluetoothReader.writeAcknowledge entering");
        if (writeData(bArr)) {
            Logger.log("EsdBluetoothReader.writeAcknowledge - succeeded");
        } else {
            Logger.log("EsdBluetoothReader.writeAcknowledge - failed");
        }
        Logger.log("EsdBluetoothReader.writeAcknowledge leaving");
    }

    /**
     * Sends the key update as command 1 with an ack runnable installed, so a bare ACK alone
     * completes the send, without a reply frame. The runnable acts only while command 1 is still
     * expected. It is removed right after the send, so a later ACK cannot reach it.
     */
    private boolean handshakeUpdateKeys(ObjectHolder objectHolder) {
        Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys entering");
        objectHolder.setValue(new UpdateKeysResult(0));
        setAckRunnable(new Runnable() {
            public void run() {
                if (BluetoothReader.this.expectedCommand == 1) {
                    BluetoothReader.this.ackSignal.open();
                    BluetoothReader.this.expectedCommand = 0;
                }
            }
        });
        // sendCommand sets expectedCommand to 1 before writing. An ACK that arrives earlier
        // therefore leaves the runnable inert.
        CommandResult sendHandshakeUpdateKeysCommand = sendHandshakeUpdateKeysCommand();
        setAckRunnable((Runnable) null);
        if (sendHandshakeUpdateKeysCommand.code == 0) {
            Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys leaving");
            return true;
        } else if (sendHandshakeUpdateKeysCommand.code == 1) {
            Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys leaving (handshake update keys command nacked)");
            objectHolder.setValue(new UpdateKeysResult(1));
            return false;
        } else if (sendHandshakeUpdateKeysCommand.code == 2) {
            Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys leaving (handshake update keys command has timed out)");
            objectHolder.setValue(new UpdateKeysResult(2));
            return false;
        } else if (sendHandshakeUpdateKeysCommand.code == 3) {
            Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys leaving (handshake update keys command has no connection)");
            objectHolder.setValue(new UpdateKeysResult(3));
            return false;
        } else if (sendHandshakeUpdateKeysCommand.code == 4) {
            Logger.log("EsdBluetoothReader.executeHandshakeUpdateKeys leaving (handshake update keys command was busy with a different command)");
            objectHolder.setValue(new UpdateKeysResult(4));
            return false;
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.executeHandshakeUpdateKeys leaving (handshake update keys command returned an unknown result of %s)", new Object[]{sendHandshakeUpdateKeysCommand}));
            objectHolder.setValue(new UpdateKeysResult(5));
            return false;
        }
    }

    /**
     * Returns false without writing when no device is connected, which sendCommand reports as
     * NO_CONNECTION. Otherwise it returns the device's own result, using WriteDataTimeoutMs. The
     * whole packet is logged in hex first.
     */
    private boolean writeData(byte[] bArr) {
        boolean z;
        Logger.log("EsdBluetoothReader.writeData entering");
        Logger.log(String.format(Locale.US, "EsdBluetoothReader.writeData - Writing the data: %s", new Object[]{CommonUtils.toHexString(bArr)}));
        DeviceConnection device = this.bluetoothDevice;
        if (device != null) {
            z = device.writeData(bArr, this.config.getBluetoothTimeouts().WriteDataTimeoutMs);
        } else {
            Logger.log("EsdBluetoothReader.writeData - bluetooth device is null");
            z = false;
        }
        Logger.log("EsdBluetoothReader.writeData leaving");
        return z;
    }

    /**
     * Returns null when the system has no Bluetooth manager; callers treat that as an unsupported
     * platform.
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (bluetoothManager == null) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    /**
     * Static, so it can be called without a connected reader. Any adapter state outside the four
     * handled values becomes BluetoothUnavailable.
     */
    public static BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return BluetoothState.BluetoothNotSupported;
        }
        switch (bluetoothAdapter.getState()) {
            case 10:
            case 13:
                return BluetoothState.BluetoothTurnedOff;
            case 11:
            case 12:
                return BluetoothState.BluetoothTurnedOn;
            default:
                return BluetoothState.BluetoothUnavailable;
        }
    }

    /**
     * Returns true when the adapter is on. While it is turning on, the method polls every 50 ms
     * for up to BluetoothTurningOnTimeoutMs; with 3000 ms that is about 60 checks. It creates
     * config when needed, because the poll limit comes from it.
     */
    private boolean isBluetoothAvailable(Context context) {
        Logger.log("EsdBluetoothReader.isBluetoothAvailable entering");
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            Logger.log("EsdBluetoothReader.isBluetoothAvailable leaving (Unsupported Platform)");
            return false;
        }
        int state = adapter.getState();
        switch (state) {
            case 10:
            case 13:
                Logger.log("EsdBluetoothReader.isBluetoothAvailable leaving (Bluetooth Turned Off)");
                return false;
            case 11:
                if (this.config == null) {
                    Logger.log("EsdBluetoothReader.isBluetoothAvailable - Creating BluetoothReaderConfig object");
                    this.config = new ReaderConfig(context);
                }
                long currentTimeMillis = System.currentTimeMillis();
                // An interrupted sleep is printed and polling continues until the time limit.
                while (System.currentTimeMillis() - currentTimeMillis < this.config.getBluetoothTimeouts().BluetoothTurningOnTimeoutMs && adapter.getState() != 12) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Check again after the loop, because the loop also ends when the time limit runs
                // out.
                if (adapter.getState() != 12) {
                    Logger.log("EsdBluetoothReader.isBluetoothAvailable leaving (Bluetooth Turned Off)");
                    return false;
                }
                break;
            case 12:
                break;
            default:
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.isBluetoothAvailable leaving (Unknown bluetooth state: %d)", new Object[]{Integer.valueOf(state)}));
                return false;
        }
        Logger.log("EsdBluetoothReader.isBluetoothAvailable leaving (Bluetooth Turned On)");
        return true;
    }

    /**
     * Body of the session timeout thread. Each second it checks first for cancellation and then
     * for the deadline, handles the first one it finds, and then exits. A cancellation ends the
     * session here. A timeout only marks it, and the session is cleared later by whichever loop
     * receives the next frame, or by disconnectDevice.
     */
    private void machineSessionTimeoutLoop() {
        // The listener is read once when the thread starts, so a listener set later is not seen by
        // this thread.
        BleController myStatusListener = this.machineStatusListener;
        Logger.log("EsdBluetoothReader.machineSessionTimeoutThread entering");
        boolean finished = false;
        // awaitTimeout returns true once the stop signal is opened, and that ends the loop with no
        // callback.
        while (!finished && !this.machineSessionTimeoutSignal.awaitTimeout(1000)) {
            if (this.machineSessionCancelled) {
                if (myStatusListener != null) {
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - Calling IBluetoothMachineStatus.onMachineSessionCancelled");
                    myStatusListener.onMachineSessionCancelled();
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - Finished calling IBluetoothMachineStatus.onMachineSessionCancelled");
                } else {
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - No delegate for the IBluetoothMachineStatus interface");
                }
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            } else {
                // Still before the deadline: skip the exit and wait another second. A deadline 30
                // 000 ms after the start is caught on the first check at or after that time, so
                // the timeout fires up to about a second late.
                if (System.currentTimeMillis() < this.machineSessionDeadlineMs) {
                    continue;
                }
                this.machineSessionTimedOut = true;
                Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - Machine session has timed out");
                if (myStatusListener != null) {
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - Calling IBluetoothMachineStatus.onMachineSessionTimeout");
                    myStatusListener.onMachineSessionTimeout();
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - Finished calling IBluetoothMachineStatus.onMachineSessionTimeout");
                } else {
                    Logger.log("EsdBluetoothReader.machineSessionTimeoutThread - No delegate for the IBluetoothMachineStatus interface");
                }
            }
            // Reached only after a cancellation or a timeout has been handled, so each thread
            // handles one event and then ends.
            finished = true;
        }
        Logger.log("EsdBluetoothReader.machineSessionTimeoutThread leaving");
    }

    /**
     * Runs on the command thread for each validated frame. Byte 9 holds the command, byte 10 the
     * payload length, and the payload starts at byte 11, unless the frame is encrypted and
     * PacketFactory decrypts it. The frame is then matched against expectedCommand: an unsolicited
     * frame is dropped, an error frame fails the pending send and a match wakes the sender.
     * Handled commands are then acknowledged, and their payloads stored or queued.
     */
    private void processCommand(byte[] bArr) {
        Logger.log("EsdBluetoothReader.processCommand entering");
        // The high bit of the command byte marks an encrypted payload
        byte command = (byte) (bArr[9] & ~0x80);
        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Processing the command: %s", new Object[]{Logger.commandName(command)}));
        byte[] payload;
        if ((bArr[9] & 0x80) == 128) {
            payload = PacketFactory.decryptPayload(bArr);
            if (Logger.isLoggingEnabled()) {
                if (payload != null) {
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Decrypted Data: %s", new Object[]{CommonUtils.toHexString(payload)}));
                } else {
                    Logger.log("EsdBluetoothReader.processCommand - Failed to decrypt the data");
                }
            }
        } else {
            int unsignedInt = CommonUtils.toUnsignedInt(bArr[10]);
            // Use the length byte only if that many bytes follow byte 10. A 20-byte frame has at
            // most 9 bytes after it, so a length of 12 yields no payload.
            if (bArr.length >= 11 && unsignedInt <= bArr.length - 11) {
                payload = new byte[unsignedInt];
                System.arraycopy(bArr, 11, payload, 0, unsignedInt);
            } else {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Payload length %d exceeds the message length %d", new Object[]{Integer.valueOf(unsignedInt), Integer.valueOf(bArr.length)}));
                payload = null;
            }
        }
        // During a session, cycle-price and start-machine frames arrive unsolicited. They skip the
        // expectedCommand check and do not complete or clear a pending send here.
        if (this.machineSessionActive && (command == 40 || command == 42)) {
            Logger.log("EsdBluetoothReader.processCommand - Start Machine Mode active and an associated command was received.");
        } else {
            int expected = this.expectedCommand;
            // With no command pending, the frame is dropped without any ACK.
            if (expected == 0) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Unexpectedly received the command: %s", new Object[]{Logger.commandName(command)}));
                Logger.log("EsdBluetoothReader.processCommand leaving (spurious command received)");
                return;
            }
            if (expected != command) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Received the command %s instead of the command %s", new Object[]{Logger.commandName(command), Logger.commandName(this.expectedCommand)}));
                // An error frame (command 7) in single-response mode completes the pending send,
                // which then returns ERROR_RECEIVED because errorReceived is set. Any other
                // mismatched frame is dropped.
                if (command == 7) {
                    this.errorReceived = true;
                    if (payload != null) {
                        this.commandError = new ErrorData(payload);
                    } else {
                        this.commandError = null;
                    }
                    if (this.responseMode.mode == 0) {
                        this.ackSignal.open();
                        this.expectedCommand = 0;
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Command %s received an error.", new Object[]{Logger.commandName(0)}));
                    }
                }
                Logger.log("EsdBluetoothReader.processCommand leaving (unexpected command)");
                return;
            }
            // In multiple-response mode, every matching frame opens ackSignal again and is
            // acknowledged. expectedCommand stays set, so later frames keep matching until
            // sendCommandWithResponses clears it.
            if (this.responseMode.mode != 0) {
                if (this.responseMode.mode == 1) {
                    this.ackSignal.open();
                    sendAcknowledge();
                    if (payload != null && payload.length > 0) {
                        CommonUtils.awaitUninterruptibly(this.multipleResponsesLock);
                        try {
                            this.multipleResponses.add(payload);
                        } finally {
                            this.multipleResponsesLock.unlock();
                        }
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Received data for the %s command while in send command multiple responses mode.", new Object[]{Logger.commandName(command)}));
                    } else {
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Received no data for the %s command while in send command multiple responses mode.", new Object[]{Logger.commandName(command)}));
                    }
                    Logger.log("EsdBluetoothReader.processCommand leaving (multiple responses mode active)");
                    return;
                }
                Logger.log("EsdBluetoothReader.processCommand leaving (unknown send command mode)");
                return;
            }
            // In single-response mode the expected reply completes the send. The sender may wake
            // before the payload is stored below, so the handshake and card paths wait on their
            // own latches.
            this.ackSignal.open();
            this.expectedCommand = 0;
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Expected command %s was received.", new Object[]{Logger.commandName(command)}));
        }
        // Dispatch by command. Frames taken in multiple-response mode have already returned above.
        if (command == 1) {
            sendAcknowledge();
            if (payload != null) {
                // The parsed data is stored before handshakeSignal opens, so the waiting handshake
                // reads this reply.
                this.handshakeData = new DevicePacket(payload);
            } else {
                this.handshakeData = null;
            }
            this.handshakeSignal.open();
            Logger.log("EsdBluetoothReader.processCommand - Handshake data extracted from the handshake command");
        } else if (command == 10) {
            sendAcknowledge();
            if (payload != null) {
                // Stored before managementCardSignal opens, for the same reason as the handshake
                // data.
                this.managementCardData = new MessageDecoder(payload);
            } else {
                this.managementCardData = null;
            }
            this.managementCardSignal.open();
            Logger.log("EsdBluetoothReader.processCommand - Management card data extracted from the management card command");
        } else if (command == 40) {
            sendAcknowledge();
            // Command 40 payloads are queued only while a session is active. Otherwise the ACK is
            // still sent, but the data is dropped.
            if (!this.machineSessionActive) {
                Logger.log("EsdBluetoothReader.processCommand - Received Cycle Price data but no machine session active");
            } else if (payload == null || payload.length <= 0) {
                Logger.log("EsdBluetoothReader.processCommand - Received no data for the Cycle Price command.");
            } else {
                CommonUtils.awaitUninterruptibly(this.cyclePriceQueueLock);
                try {
                    this.cyclePriceQueue.add(payload);
                } finally {
                    this.cyclePriceQueueLock.unlock();
                }
                Logger.log("EsdBluetoothReader.processCommand - Added data for the Cycle Price command");
            }
        } else if (command == 42) {
            sendAcknowledge();
            if (!this.machineSessionActive) {
                Logger.log("EsdBluetoothReader.processCommand - Received data when no start machine session active.");
            } else if (payload == null || payload.length <= 0) {
                Logger.log("EsdBluetoothReader.processCommand - Received no data for the start machine session.");
            } else {
                // While a deduction is outstanding, a start-machine reply that is not itself
                // another deduct request completes the pending command 42 send in
                // processMachineDeductFunds. The payload is queued in every case, so
                // processStartMachineLoop still reports it.
                if (this.deductFundsRequested) {
                    StartMachineResponse startMachineResponse = new StartMachineResponse(payload);
                    if (startMachineResponse.getMachineInfo() != null && !startMachineResponse.getMachineInfo().isDeductFunds()) {
                        this.ackSignal.open();
                        this.expectedCommand = 0;
                        Logger.log("EsdBluetoothReader.processCommand - Received start machine response while executing a vend deduction.");
                    } else {
                        Logger.log("EsdBluetoothReader.processCommand - Received invalid start machine response while executing a vend deduction.");
                    }
                }
                CommonUtils.awaitUninterruptibly(this.startMachineQueueLock);
                try {
                    this.startMachineQueue.add(payload);
                } finally {
                    this.startMachineQueueLock.unlock();
                }
                Logger.log("EsdBluetoothReader.processCommand - Added data for the Start Machine command.");
            }
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCommand - Unrecognized command received. (%s)", new Object[]{Logger.commandName(command)}));
        }
        Logger.log("EsdBluetoothReader.processCommand leaving");
    }

    /**
     * Drains commandQueue one frame per pass. Each pass waits up to 50 ms on the stop latch and
     * then tries the queue lock for up to 50 ms. processCommand runs after the lock is released,
     * so processReadData can keep queueing frames while a frame is handled.
     */
    private void processCommandLoop() {
        Logger.log("EsdBluetoothReader.processCommandThread entering");
        while (!this.processCommandStop.awaitTimeout(50)) {
            try {
                if (this.commandQueueLock.tryLock(50)) {
                    byte[] bArr;
                    try {
                        if (this.commandQueue.isEmpty()) {
                            // The continue still runs the finally block, so the lock is released
                            // when the queue is empty.
                            continue;
                        }
                        bArr = (byte[]) this.commandQueue.get(0);
                        this.commandQueue.remove(0);
                    } finally {
                        this.commandQueueLock.unlock();
                    }
                    // Frames are handled one at a time on this thread, in the order
                    // processReadData queued them.
                    processCommand(bArr);
                }
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        Logger.log("EsdBluetoothReader.processCommandThread leaving");
    }

    /**
     * Session-time consumer of command 40 payloads. A payload is dropped while a deduct thread is
     * running. An extended result is reported as a price update and restarts the timeout thread
     * with the original deadline. Any other result is reported as a price error and ends the
     * session. Once the session has timed out or been cancelled, either kind is swallowed and the
     * session is cleared.
     */
    private void processCyclePriceLoop() {
        // The listener is read once when the thread starts; a listener set later is not seen until
        // the thread is restarted.
        BleController myStatusListener = this.machineStatusListener;
        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread entering");
        while (!this.cyclePriceStop.awaitTimeout(50)) {
            try {
                if (this.cyclePriceQueueLock.tryLock(50)) {
                    byte[] bArr;
                    try {
                        if (this.cyclePriceQueue.isEmpty()) {
                            continue;
                        }
                        bArr = (byte[]) this.cyclePriceQueue.get(0);
                        this.cyclePriceQueue.remove(0);
                    } finally {
                        this.cyclePriceQueueLock.unlock();
                    }
                    Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Processing cycle price data");
                    if (this.processDeductFundsThread == null) {
                        CyclePriceParser cyclePriceData = new CyclePriceParser(bArr);
                        // A payload the parser cannot read is logged and the session continues
                        // unchanged.
                        if (cyclePriceData.getResult() != null) {
                            if (cyclePriceData.getResult().isExtended()) {
                                // Stop the timer before reading its flags. After the join, the
                                // timeout thread can no longer change them while this frame is
                                // handled.
                                stopMachineSessionTimeoutThread();
                                if (this.machineSessionTimedOut || this.machineSessionCancelled) {
                                    if (this.machineSessionTimedOut) {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring cycle price update because the machine session has already timed out");
                                    } else if (this.machineSessionCancelled) {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring cycle price update because the machine session was cancelled");
                                    } else {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring cycle price update because of an unknown reason");
                                    }
                                    this.machineSessionActive = false;
                                    this.deductFundsRequested = false;
                                    this.fundsDeducted = false;
                                    this.machineSessionTimedOut = false;
                                    this.machineSessionCancelled = false;
                                } else {
                                    if (myStatusListener != null) {
                                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCyclePriceUpdatedThread - Calling IBluetoothMachineStatus.onMachinePriceUpdate  (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d, Base Price: $%.2f, Topoff Price: $%.2f, Base Time Minutes: %d, Topoff Time Minutes: %d)", new Object[]{Double.valueOf(cyclePriceData.getResult().getPrice()), toCyclePriceStatus(cyclePriceData.getResult().getStatus()), Integer.valueOf(cyclePriceData.getResult().getCount()), Integer.valueOf(cyclePriceData.getResult().getLimit()), Double.valueOf(cyclePriceData.getResult().getDiscount()), Double.valueOf(cyclePriceData.getResult().getSurcharge()), Integer.valueOf(cyclePriceData.getResult().getTopoffCount()), Integer.valueOf(cyclePriceData.getResult().getTopoffLimit())}));
                                        myStatusListener.onMachinePriceUpdate(cyclePriceData.getResult().getPrice(), toCyclePriceStatus(cyclePriceData.getResult().getStatus()), cyclePriceData.getResult().getCount(), cyclePriceData.getResult().getLimit(), cyclePriceData.getResult().getDiscount(), cyclePriceData.getResult().getSurcharge(), cyclePriceData.getResult().getTopoffCount(), cyclePriceData.getResult().getTopoffLimit());
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Finished calling IBluetoothMachineStatus.onMachinePriceUpdate");
                                    } else {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - No delegate for the IBluetoothMachineStatus interface");
                                    }
                                    // Restart the timer. machineSessionDeadlineMs is unchanged, so
                                    // price updates never extend the session.
                                    startMachineSessionTimeoutThread();
                                }
                            } else {
                                // For a price error the timer is stopped and not restarted,
                                // because the session ends below in every case.
                                stopMachineSessionTimeoutThread();
                                if (this.machineSessionTimedOut || this.machineSessionCancelled) {
                                    if (this.machineSessionTimedOut) {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring machine price error command because the machine session has already timed out");
                                    } else if (this.machineSessionCancelled) {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring machine price error command because the machine session was cancelled");
                                    } else {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Ignoring machine price error command because of any unknown reason");
                                    }
                                } else {
                                    if (myStatusListener != null) {
                                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCyclePriceUpdatedThread - Calling IBluetoothMachineStatus.onMachinePriceError  (Error Code: %d)", new Object[]{Integer.valueOf(cyclePriceData.getResult().getCode())}));
                                        this.machineStatusListener.onMachinePriceError(cyclePriceData.getResult().getCode());
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - Finished calling IBluetoothMachineStatus.onMachinePriceError");
                                    } else {
                                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - No delegate for the IBluetoothMachineStatus interface");
                                    }
                                }
                                this.machineSessionActive = false;
                                this.deductFundsRequested = false;
                                this.fundsDeducted = false;
                                this.machineSessionTimedOut = false;
                                this.machineSessionCancelled = false;
                            }
                        } else {
                            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processCyclePriceUpdatedThread - Invalid cycle price data (%s)", new Object[]{CommonUtils.toHexString(bArr)}));
                        }
                    } else {
                        // A price frame that arrives during a deduction is consumed and not
                        // reported.
                        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread - ERROR: A machine deduction is occurring");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.log("EsdBluetoothReader.processCyclePriceUpdatedThread leaving");
    }

    /**
     * Maps a cycle-price status to the listener's status. Besides the three start-machine statuses
     * it also knows the two pre-topoff variants; anything else becomes Unknown.
     */
    private BleController.VendingStatus toCyclePriceStatus(CycleStatus.MachineStatus cyclePriceStatus) {
        if (cyclePriceStatus == CycleStatus.MachineStatus.Busy) {
            return BleController.VendingStatus.Busy;
        }
        if (cyclePriceStatus == CycleStatus.MachineStatus.BusyAndReadyToVend) {
            return BleController.VendingStatus.BusyAndReadyToVend;
        }
        if (cyclePriceStatus == CycleStatus.MachineStatus.ReadyToVend) {
            return BleController.VendingStatus.ReadyToVend;
        }
        if (cyclePriceStatus == CycleStatus.MachineStatus.ReadyToVendAndPreTopoff) {
            return BleController.VendingStatus.ReadyToVendAndPreTopoff;
        }
        return cyclePriceStatus == CycleStatus.MachineStatus.BusyAndReadyToVendAndPreTopoff ? BleController.VendingStatus.BusyAndReadyToVendAndPreTopoff : BleController.VendingStatus.Unknown;
    }

    /**
     * Runs on its own thread for one deduct request. The listener's onMachineDeductFunds decides whether to
     * pay. A non-zero Integer it leaves in the holder selects the position-with-code command. The
     * answer goes out as command 42, and the outcome then arrives as a start-machine frame. Every
     * failure path ends the session, and when money was taken the listener is also told the start
     * failed, except in the no-reply case further down.
     */
    private void processMachineDeductFunds(double d, BleController.VendingStatus vendingStatus, int i, int i2) {
        byte[] bArr;
        BleController myStatusListener = this.machineStatusListener;
        // Initialised to 0, so a listener that leaves the holder untouched gets the plain position
        // command.
        ObjectHolder objectHolder = new ObjectHolder(0);
        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread entering");
        if (myStatusListener != null) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineDeductFunds (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d)", new Object[]{Double.valueOf(d), vendingStatus, Integer.valueOf(i), Integer.valueOf(i2)}));
            if (myStatusListener.onMachineDeductFunds(d, vendingStatus, i, i2, objectHolder)) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Funds were deducted");
                this.fundsDeducted = true;
                Integer num = (Integer) objectHolder.getValue();
                if (num != null && num.intValue() != 0) {
                    bArr = PacketFactory.buildPositionWithCodeCommand(d, num.intValue());
                } else {
                    // The boolean tells the machine whether payment succeeded. Without a listener,
                    // or when the listener declines, the machine is told no.
                    bArr = PacketFactory.buildPositionCommand(d, true);
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Funds were not deducted");
                bArr = PacketFactory.buildPositionCommand(d, false);
            }
            Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineDeductFunds");
        } else {
            Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
            bArr = PacketFactory.buildPositionCommand(d, false);
        }
        // Set before sending, so processCommand can match the machine's start-machine reply to
        // this deduction.
        this.deductFundsRequested = true;
        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Responding to the machine with the deduction status");
        // No ack runnable is installed at this point. The send completes when processCommand sees
        // a start-machine reply that is not a deduct request, not on a bare ACK.
        CommandResult sendCommand = sendCommand(42, bArr, this.config.getCommandTimeouts().StartMachineCycleTimeoutMs);
        if (sendCommand.code == 0) {
            // After a successful send, wait up to 10 seconds for processStartMachineLoop to
            // confirm it handled the reply. If no confirmation comes, the session ends here, and a
            // paid session also reports onMachineStartFailed.
            if (this.startMachineDeductSignal.awaitTimeout(10000)) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Machine received the deduction status and the response is being processed by the Start Machine thread");
            } else if (this.fundsDeducted) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Machine received the deduction status (payment successful), but time out occurred while waiting for the start machine status");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
                if (myStatusListener != null) {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                    myStatusListener.onMachineStartFailed();
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
                } else {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Machine received the deduction status (payment failed), but time out occurred while waiting for the start machine status");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            }
        } else if (sendCommand.code == 1) {
            if (this.fundsDeducted) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Nack received while trying to respond to the machine with the deduction status after payment was successful");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
                if (myStatusListener != null) {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                    myStatusListener.onMachineStartFailed();
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
                } else {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Nack received while trying to respond to the machine with the deduction status after payment had failed");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            }
        } else if (sendCommand.code == 2) {
            if (this.fundsDeducted) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Timeout occurred while trying to respond to the start the machine after payment had been made");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
                if (this.detectBluetoothDisabled) {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Detecting if the user disabled bluetooth");
                    if (myStatusListener != null) {
                        // BluetoothNotSupported matches no case here, so with no adapter this path
                        // makes no callback.
                        switch (getBluetoothState(this.context)) {
                            case BluetoothTurnedOn:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothTurnedOn)");
                                myStatusListener.onMachineStartFailedNoAckNackReceived(BleController.BluetoothState.BluetoothTurnedOn);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothTurnedOn)");
                                break;
                            case BluetoothTurnedOff:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothTurnedOff)");
                                myStatusListener.onMachineStartFailedNoAckNackReceived(BleController.BluetoothState.BluetoothTurnedOff);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothTurnedOff)");
                                break;
                            case BluetoothUnavailable:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothTurnedUnavailable)");
                                myStatusListener.onMachineStartFailedNoAckNackReceived(BleController.BluetoothState.BluetoothUnavailable);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedNoAckNackReceived(BluetoothUnavailable)");
                                break;
                            default:
                                break;
                        }
                    } else {
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                    }
                } else {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No ack or nack received checking for how to handle");
                    if (myStatusListener != null) {
                        if (this.startOnTimeout) {
                            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStarted (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d, Timeout: true)", new Object[]{Double.valueOf(d), vendingStatus, Integer.valueOf(i), Integer.valueOf(i2)}));
                            myStatusListener.onMachineStarted(d, vendingStatus, i, i2, true);
                            Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStarted");
                        } else {
                            Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                            myStatusListener.onMachineStartFailed();
                            Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
                        }
                    } else {
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                    }
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Timeout occurred while trying to respond to the start the machine after payment had failed");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            }
        } else if (sendCommand.code == 3) {
            if (this.fundsDeducted) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No device connection while trying to respond to the machine with the deduction status after payment was successful");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
                if (this.detectBluetoothDisabled) {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Detecting if the user disabled bluetooth");
                    if (myStatusListener != null) {
                        switch (getBluetoothState(this.context)) {
                            case BluetoothTurnedOn:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothTurnedOn)");
                                myStatusListener.onMachineStartFailedConnectionLost(BleController.BluetoothState.BluetoothTurnedOn);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothTurnedOn)");
                                break;
                            case BluetoothTurnedOff:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothTurnedOff)");
                                myStatusListener.onMachineStartFailedConnectionLost(BleController.BluetoothState.BluetoothTurnedOff);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothTurnedOff)");
                                break;
                            case BluetoothUnavailable:
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothTurnedUnavailable)");
                                myStatusListener.onMachineStartFailedConnectionLost(BleController.BluetoothState.BluetoothUnavailable);
                                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailedConnectionLost(BluetoothUnavailable)");
                                break;
                            default:
                                break;
                        }
                    } else {
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                    }
                } else {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No device connection while trying to respond to the machine with the deduction status after payment, checking for how to handle");
                    if (myStatusListener != null) {
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                        myStatusListener.onMachineStartFailed();
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
                    } else {
                        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                    }
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No device connection while trying to respond to the machine with the deduction status after payment had failed");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            }
        } else if (sendCommand.code == 4) {
            if (this.fundsDeducted) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Busy with a different command while trying to respond to the machine with the deduction status after payment was successful");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
                if (myStatusListener != null) {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                    myStatusListener.onMachineStartFailed();
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
                } else {
                    Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
                }
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Busy with a different command while trying to respond to the machine with the deduction status after payment had failed");
                this.machineSessionActive = false;
                this.deductFundsRequested = false;
                this.fundsDeducted = false;
                this.machineSessionTimedOut = false;
                this.machineSessionCancelled = false;
            }
        } else if (this.fundsDeducted) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processMachineDeductFundsThread - Unknown result of %s while trying to respond to the machine with the deduction status after payment was successful", new Object[]{sendCommand}));
            this.machineSessionActive = false;
            this.deductFundsRequested = false;
            this.fundsDeducted = false;
            this.machineSessionTimedOut = false;
            this.machineSessionCancelled = false;
            if (myStatusListener != null) {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Calling IBluetoothMachineStatus.onMachineStartFailed");
                myStatusListener.onMachineStartFailed();
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - Finished calling IBluetoothMachineStatus.onMachineStartFailed");
            } else {
                Logger.log("EsdBluetoothReader.processMachineDeductFundsThread - No delegate for the IBluetoothMachineStatus interface");
            }
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processMachineDeductFundsThread - Unknown result of %s while trying to respond to the machine with the deduction status after payment had failed", new Object[]{sendCommand}));
            this.machineSessionActive = false;
            this.deductFundsRequested = false;
            this.fundsDeducted = false;
            this.machineSessionTimedOut = false;
            this.machineSessionCancelled = false;
        }
        Logger.log("EsdBluetoothReader.processMachineDeductFundsThread leaving");
    }

    /**
     * Runs once, on its own thread, after inquireCyclePrice, so the listener is called off the
     * caller's thread. Missing data and non-extended results both become onMachinePriceFailed. For
     * a non-extended result the error code is also logged and recorded as a non-fatal exception.
     */
    private void processNoSessionCyclePrice(CyclePriceParser cyclePriceData) {
        BleController myStatusListener = this.machineStatusListener;
        Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread entering");
        if (cyclePriceData == null || cyclePriceData.getResult() == null) {
            if (cyclePriceData == null) {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Cycle Price Data is null");
            } else {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Cycle Price is null");
            }
            if (myStatusListener != null) {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - calling onMachinePriceFailed (no cycle price data)");
                myStatusListener.onMachinePriceFailed();
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - finished calling onMachinePriceFailed (no cycle price data)");
            } else {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - No delegate for the IBluetoothMachineStatus interface (no cycle price data)");
            }
        } else if (cyclePriceData.getResult().isExtended()) {
            if (myStatusListener != null) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Calling IBluetoothMachineStatus.onMachinePriceUpdate  (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d, Base Price: $%.2f, Topoff Price: $%.2f, Base Time Minutes: %d, Topoff Time Minutes: %d)", new Object[]{Double.valueOf(cyclePriceData.getResult().getPrice()), toCyclePriceStatus(cyclePriceData.getResult().getStatus()), Integer.valueOf(cyclePriceData.getResult().getCount()), Integer.valueOf(cyclePriceData.getResult().getLimit()), Double.valueOf(cyclePriceData.getResult().getDiscount()), Double.valueOf(cyclePriceData.getResult().getSurcharge()), Integer.valueOf(cyclePriceData.getResult().getTopoffCount()), Integer.valueOf(cyclePriceData.getResult().getTopoffLimit())}));
                myStatusListener.onMachinePriceUpdate(cyclePriceData.getResult().getPrice(), toCyclePriceStatus(cyclePriceData.getResult().getStatus()), cyclePriceData.getResult().getCount(), cyclePriceData.getResult().getLimit(), cyclePriceData.getResult().getDiscount(), cyclePriceData.getResult().getSurcharge(), cyclePriceData.getResult().getTopoffCount(), cyclePriceData.getResult().getTopoffLimit());
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Finished calling IBluetoothMachineStatus.onMachinePriceUpdate");
            } else {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - No delegate for the IBluetoothMachineStatus interface");
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Error Code (%d) received while no start machine session active", new Object[]{Integer.valueOf(cyclePriceData.getResult().getCode())})));
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - Error Code (%d) received while no start machine session active", new Object[]{Integer.valueOf(cyclePriceData.getResult().getCode())}));
            if (myStatusListener != null) {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - calling onMachinePriceFailed (machine not available)");
                myStatusListener.onMachinePriceFailed();
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - finished calling onMachinePriceFailed (machine not available)");
            } else {
                Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread - No delegate for the IBluetoothMachineStatus interface (machine not available)");
            }
        }
        Logger.log("EsdBluetoothReader.processNoSessionCyclePriceUpdateThread leaving");
    }

    /**
     * Appends each received byte to readBuffer and, after every byte, uses the first buffered byte
     * to decide what the buffer holds. Checking per byte lets one chunk carry the end of one frame
     * and the start of the next, and lets one frame arrive over several chunks. A complete frame
     * goes to commandQueue, bare ACK and NAK bytes are handled at once, and any other first byte
     * discards the buffer.
     */
    private void processReadData(byte[] bArr) {
        Logger.log("EsdBluetoothReader.processReadData entering");
        // A partial frame older than ClearBufferTimeoutMs is discarded before the new data is
        // added. With 500 ms, bytes left from a read 800 ms ago are dropped and the new chunk
        // starts a fresh buffer.
        if (System.currentTimeMillis() - this.lastReadTimeMs > this.config.getBluetoothTimeouts().ClearBufferTimeoutMs && !this.readBuffer.isEmpty()) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processReadData - Existing Rx buffer has expired and is being cleared. (%s)", new Object[]{CommonUtils.toHexString(bArr)}));
            this.readBuffer.clear();
        }
        Logger.log(String.format("EsdBluetoothReader.processReadData Data received.   (%s)", new Object[]{CommonUtils.toHexString(bArr)}));
        Logger.log(String.format("EsdBluetoothReader.processReadData existing buffer. (%s)", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
        this.lastReadTimeMs = System.currentTimeMillis();
        for (int i = 0; i < bArr.length; i++) {
            this.readBuffer.add(Byte.valueOf(bArr[i]));
            // 0x02 starts a framed message ending in 0x03; 0x06 is an ACK and 0x15 a NAK
            byte byteValue = ((Byte) this.readBuffer.get(0)).byteValue();
            if (byteValue == 2) {
                // A frame must be at least 14 bytes long and end with the end byte. A shorter
                // buffer, or one with another last byte, waits for more data.
                if (this.readBuffer.size() >= 14) {
                    ArrayList arrayList = this.readBuffer;
                    if (((Byte) arrayList.get(arrayList.size() - 1)).byteValue() == 3) {
                        // When isCompleteMessage rejects the buffer, the bytes are kept and
                        // reading continues, so an end byte inside the data does not end the frame
                        // early.
                        if (!Logger.isCompleteMessage(CommonUtils.toByteArray(this.readBuffer))) {
                            Logger.log(String.format("EsdBluetoothReader.processReadData - Partial buffer...waiting for more... (%s)", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
                        } else if (!Logger.hasValidDeviceId(CommonUtils.toByteArray(this.readBuffer))) {
                            Logger.log(String.format("EsdBluetoothReader.processReadData - Invalid Board/Device Id, buffer before cleared: %s", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
                            this.readBuffer.clear();
                            this.lastReadTimeMs = System.currentTimeMillis();
                        } else if (!Logger.hasValidCrc(CommonUtils.toByteArray(this.readBuffer))) {
                            Logger.log(String.format("EsdBluetoothReader.processReadData - Invalid CRC, buffer before cleared: %s", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
                            this.readBuffer.clear();
                            this.lastReadTimeMs = System.currentTimeMillis();
                        } else {
                            Logger.log(String.format("EsdBluetoothReader.processReadData - complete message received (%s)", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
                            // The frame is queued for the command thread and readBuffer is cleared
                            // for the next frame. An exception while queueing is logged and
                            // recorded, and the buffer is still cleared.
                            CommonUtils.awaitUninterruptibly(this.commandQueueLock);
                            try {
                                this.commandQueue.add(CommonUtils.toByteArray(this.readBuffer));
                            } catch (Exception e) {
                                Object[] objArr8 = new Object[1];
                                objArr8[0] = e;
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Logger.log(String.format("EsdBluetoothDevice.processReadData - Process read data exception: %s", objArr8));
                            } finally {
                                this.commandQueueLock.unlock();
                            }
                            this.readBuffer.clear();
                            this.lastReadTimeMs = System.currentTimeMillis();
                        }
                    }
                }
            } else if (byteValue == 6) {
                // An ACK is a complete one-byte message. It runs the installed ack runnable and
                // the buffer is cleared.
                Logger.log(String.format("EsdBluetoothReader.processReadData - ACK received (Command Sent: %s)", new Object[]{Logger.commandName(this.expectedCommand)}));
                executeAckRunnable();
                this.readBuffer.clear();
                this.lastReadTimeMs = System.currentTimeMillis();
            } else if (byteValue != 21) {
                Logger.log(String.format("EsdBluetoothReader.processReadData - invalid byte, buffer before cleared: %s", new Object[]{CommonUtils.toHexString(CommonUtils.toByteArray(this.readBuffer))}));
                this.readBuffer.clear();
                this.lastReadTimeMs = System.currentTimeMillis();
            } else {
                // A NAK counts only while a command is pending; it then wakes the sender, which
                // returns NACK_RECEIVED. Otherwise it is dropped.
                if (this.expectedCommand != 0) {
                    this.nackReceived = true;
                    this.ackSignal.open();
                }
                this.readBuffer.clear();
                this.lastReadTimeMs = System.currentTimeMillis();
                Logger.log(String.format("EsdBluetoothReader.processReadData - NAK received (Command Sent: %s)", new Object[]{Logger.commandName(this.expectedCommand)}));
            }
        }
        // An empty buffer restarts the expiry clock, so the next partial frame gets the full
        // ClearBufferTimeoutMs.
        if (this.readBuffer.isEmpty()) {
            this.lastReadTimeMs = System.currentTimeMillis();
        }
        Logger.log("EsdBluetoothReader.processReadData leaving");
    }

    /**
     * Session-time consumer of command 42 payloads. A payload without machine info may carry a
     * stack pocket choice, which is reported and leaves the session untouched. Otherwise the
     * timeout thread is stopped first, and a timed out or cancelled session is cleared. A deduct
     * request starts the deduct thread unless one is running or funds were already taken. A
     * started or error reply answers an outstanding deduction by opening startMachineDeductSignal.
     */
    private void processStartMachineLoop() {
        // The listener is read once when the thread starts; a listener set later is not seen until
        // the thread is restarted.
        BleController myStatusListener = this.machineStatusListener;
        Logger.log("EsdBluetoothReader.processStartMachineThread entering");
        while (!this.startMachineStop.awaitTimeout(50)) {
            try {
                if (this.startMachineQueueLock.tryLock(50)) {
                    byte[] bArr;
                    try {
                        if (this.startMachineQueue.isEmpty()) {
                            continue;
                        }
                        bArr = (byte[]) this.startMachineQueue.get(0);
                        this.startMachineQueue.remove(0);
                    } finally {
                        this.startMachineQueueLock.unlock();
                    }
                    Logger.log("EsdBluetoothReader.processStartMachineThread - Processing start machine data");
                    // Without a listener the payload is consumed and nothing else happens,
                    // including no change to the session flags or the timer.
                    if (myStatusListener == null) {
                        Logger.log("EsdBluetoothReader.processStartMachineThread - No delegate for the IBluetoothMachineStatus interface");
                        continue;
                    }
                    StartMachineResponse startMachineResponse = new StartMachineResponse(bArr);
                    if (startMachineResponse.getMachineInfo() == null) {
                        if (startMachineResponse.getStackPocket() != null) {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Dispatching stack combo pocket selected");
                            if (startMachineResponse.getStackPocket().getPocket() == StackComboPocket.StackPocket.Top) {
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachineTopPocketSelected");
                                myStatusListener.onMachineTopPocketSelected();
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachineTopPocketSelected");
                            } else if (startMachineResponse.getStackPocket().getPocket() == StackComboPocket.StackPocket.Bottom) {
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachineBottomPocketSelected");
                                myStatusListener.onMachineBottomPocketSelected();
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachineBottomPocketSelected");
                            } else {
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Unknown stack pocket selected");
                            }
                        } else {
                            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Invalid start machine data (%s)", new Object[]{CommonUtils.toHexString(bArr)}));
                        }
                        continue;
                    }
                    // From here on the timer stays stopped, unless the unpaid start-error branch
                    // below restarts it.
                    stopMachineSessionTimeoutThread();
                    if (this.machineSessionTimedOut || this.machineSessionCancelled) {
                        if (this.machineSessionTimedOut) {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Ignoring start machine command because the machine session has already timed out");
                        } else if (this.machineSessionCancelled) {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Ignoring start machine command because the machine session has been cancelled");
                        } else {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Ignoring start machine command because of an unknown reason");
                        }
                        this.machineSessionActive = false;
                        this.deductFundsRequested = false;
                        this.fundsDeducted = false;
                        this.machineSessionTimedOut = false;
                        this.machineSessionCancelled = false;
                    } else if (!startMachineResponse.getMachineInfo().isDeductFunds()) {
                        if (startMachineResponse.getMachineInfo().isStarted()) {
                            // A started reply with no deduction outstanding is only logged, and
                            // the session flags stay as they are.
                            if (this.deductFundsRequested) {
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Dispatching machine is started response.");
                                // Opened before reporting, so the deduct thread's 10-second wait
                                // ends even when this reply does not end the session.
                                this.startMachineDeductSignal.open();
                                if (this.fundsDeducted) {
                                    Logger.log("EsdBluetoothReader.processStartMachineThread - Dispatching start machine is started response.");
                                    this.machineSessionActive = false;
                                    this.deductFundsRequested = false;
                                    this.fundsDeducted = false;
                                    this.machineSessionTimedOut = false;
                                    this.machineSessionCancelled = false;
                                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachineStarted (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d, Timeout: false)", new Object[]{Double.valueOf(startMachineResponse.getMachineInfo().getPrice()), toMachineStatus(startMachineResponse.getMachineInfo().getMachineStatus()), Integer.valueOf(startMachineResponse.getMachineInfo().getMinutes()), Integer.valueOf(startMachineResponse.getMachineInfo().getSeconds())}));
                                    myStatusListener.onMachineStarted(startMachineResponse.getMachineInfo().getPrice(), toMachineStatus(startMachineResponse.getMachineInfo().getMachineStatus()), startMachineResponse.getMachineInfo().getMinutes(), startMachineResponse.getMachineInfo().getSeconds(), false);
                                    Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachineStarted");
                                } else {
                                    Logger.log("EsdBluetoothReader.processStartMachineThread - Received machine started response even though no deduction has been made.");
                                }
                            } else {
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Error: Deduct funds request never processed.  (Start machine successful)");
                            }
                        } else if (!this.deductFundsRequested) {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Error: Deduct funds request never started.  (Machine price error)");
                            Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachinePriceError (Error Code: %d)", new Object[]{Integer.valueOf(startMachineResponse.getMachineInfo().getErrorCode())}));
                            myStatusListener.onMachinePriceError(startMachineResponse.getMachineInfo().getErrorCode());
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachinePriceError");
                        } else {
                            Logger.log("EsdBluetoothReader.processStartMachineThread - Dispatching start machine error response.");
                            this.startMachineDeductSignal.open();
                            // A paid deduction that failed to start ends the session and reports
                            // the start error. An unpaid one reports only a price error and
                            // restarts the timer, so the session stays open.
                            if (this.fundsDeducted) {
                                this.machineSessionActive = false;
                                this.deductFundsRequested = false;
                                this.fundsDeducted = false;
                                this.machineSessionTimedOut = false;
                                this.machineSessionCancelled = false;
                                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachineStartError (Error Code: %d)", new Object[]{Integer.valueOf(startMachineResponse.getMachineInfo().getErrorCode())}));
                                myStatusListener.onMachineStartError(startMachineResponse.getMachineInfo().getErrorCode());
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachineStartError");
                            } else {
                                Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Calling IBluetoothMachineStatus.onMachinePriceError (Error Code: %d)", new Object[]{Integer.valueOf(startMachineResponse.getMachineInfo().getErrorCode())}));
                                myStatusListener.onMachinePriceError(startMachineResponse.getMachineInfo().getErrorCode());
                                Logger.log("EsdBluetoothReader.processStartMachineThread - Finished calling IBluetoothMachineStatus.onMachinePriceError");
                                startMachineSessionTimeoutThread();
                            }
                        }
                    } else if (this.processDeductFundsThread != null) {
                        Logger.log("EsdBluetoothReader.processStartMachineThread - Error: Deduct funds for vend already in progress.");
                    } else if (this.fundsDeducted) {
                        Logger.log("EsdBluetoothReader.processStartMachineThread - Received extraneous deduct funds request.");
                    } else {
                        Logger.log("EsdBluetoothReader.processStartMachineThread - Received deduct funds request.");
                        // Closed before the deduct thread exists, so an earlier opening cannot end
                        // its confirmation wait.
                        this.startMachineDeductSignal.close();
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.processStartMachineThread - Creating start machine deduct funds request thread.  (Vend Price: $%.2f, Machine Status: %s, Minutes Remaining: %d, Seconds Remaining: %d)", new Object[]{Double.valueOf(startMachineResponse.getMachineInfo().getPrice()), toMachineStatus(startMachineResponse.getMachineInfo().getMachineStatus()), Integer.valueOf(startMachineResponse.getMachineInfo().getMinutes()), Integer.valueOf(startMachineResponse.getMachineInfo().getSeconds())}));
                        double d = startMachineResponse.getMachineInfo().getPrice();
                        BleController.VendingStatus vendingStatus = toMachineStatus(startMachineResponse.getMachineInfo().getMachineStatus());
                        int minutes = startMachineResponse.getMachineInfo().getMinutes();
                        int seconds = startMachineResponse.getMachineInfo().getSeconds();
                        startProcessMachineDeductFundsThread(d, vendingStatus, minutes, seconds);
                        Logger.log("EsdBluetoothReader.processStartMachineThread - Finished creating the start machine deduct funds request thread.");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.log("EsdBluetoothReader.processStartMachineThread leaving");
    }

    /**
     * Sends one command and blocks until ackSignal opens or timeoutMs passes. What opens it
     * depends on the caller: an installed ack runnable on a bare ACK, a matching reply frame, a
     * NAK or an error frame. Only one command may be outstanding, and a second caller gets BUSY at
     * once without writing. expectedCommand is cleared on every path after it is set, so a reply
     * that arrives after a timeout is dropped as unsolicited.
     */
    private CommandResult sendCommand(int i, byte[] bArr, int i2) {
        Logger.log("EsdBluetoothReader.sendCommand(command, data, timeoutMs) entering.");
        if (this.expectedCommand != 0) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Cannot send the command %s while waiting for command %s to finish.", new Object[]{Logger.commandName(i), Logger.commandName(this.expectedCommand)}));
            return new CommandResult(4);
        }
        Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Sending the command: %s with a timeout of %d ms", new Object[]{Logger.commandName(i), Integer.valueOf(i2)}));
        // Set before the write, so a reply that arrives quickly is already matched.
        this.expectedCommand = i;
        this.nackReceived = false;
        this.errorReceived = false;
        // Closed before the write, so an opening left from an earlier command cannot satisfy this
        // one.
        this.ackSignal.close();
        CommandResult result;
        if (writeData(bArr)) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Data successfully written for the command (%s)", new Object[]{Logger.commandName(i)}));
            if (!this.ackSignal.awaitTimeout((long) i2)) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Sending the command (%s) has timed out.", new Object[]{Logger.commandName(i)}));
                result = new CommandResult(2);
            } else if (this.nackReceived || this.errorReceived) {
                if (this.errorReceived) {
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Sending the command (%s) has acked and errored.", new Object[]{Logger.commandName(i)}));
                    result = new CommandResult(5);
                } else {
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Sending the command (%s) has nacked.", new Object[]{Logger.commandName(i)}));
                    result = new CommandResult(1);
                }
            } else {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Sending the command (%s) was successful.", new Object[]{Logger.commandName(i)}));
                result = new CommandResult(0);
            }
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs) - Data failed to be written for the command (%s)", new Object[]{Logger.commandName(i)}));
            result = new CommandResult(3);
        }
        // Clearing it also makes any later reply to this command count as unsolicited.
        this.expectedCommand = 0;
        Logger.log("EsdBluetoothReader.sendCommand(command, data, timeoutMs) leaving.");
        return result;
    }

    /**
     * Like sendCommand, but in multiple-response mode. After the first matching reply it keeps the
     * command expected until responseDataTimeoutMs has passed since the write, then moves every
     * collected payload to the caller's list. With a 3000 ms window and a first reply after 800
     * ms, it sleeps another 2200 ms; if the first reply takes longer than the window, there is no
     * extra wait. Error frames do not wake this send.
     */
    private CommandResult sendCommandWithResponses(int i, byte[] bArr, int i2, int i3, ArrayList arrayList) {
        Logger.log("EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) entering.");
        if (this.expectedCommand != 0) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Cannot send the command %s while waiting for command %s to finish.", new Object[]{Logger.commandName(i), Logger.commandName(this.expectedCommand)}));
            return new CommandResult(4);
        }
        Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Sending the command: %s with a timeout of %d ms", new Object[]{Logger.commandName(i), Integer.valueOf(i2)}));
        this.expectedCommand = i;
        this.nackReceived = false;
        this.errorReceived = false;
        // Mode 1 must be reset on each exit after this point, because processCommand consults it
        // for every frame.
        this.responseMode = new ResponseMode(1);
        CommonUtils.awaitUninterruptibly(this.multipleResponsesLock);
        try {
            // Drop payloads left from an earlier collection before this command is written.
            this.multipleResponses.clear();
        } finally {
            this.multipleResponsesLock.unlock();
        }
        this.ackSignal.close();
        CommandResult result;
        if (writeData(bArr)) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Data successfully written for the command (%s)", new Object[]{Logger.commandName(i)}));
            long currentTimeMillis = System.currentTimeMillis();
            // The first matching reply opens ackSignal. Later replies are still collected during
            // the sleep below, because expectedCommand stays set.
            if (!this.ackSignal.awaitTimeout((long) i2)) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Sending the command (%s) has timed out.", new Object[]{Logger.commandName(i)}));
                result = new CommandResult(2);
            } else if (this.nackReceived) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Sending the command (%s) has nacked.", new Object[]{Logger.commandName(i)}));
                result = new CommandResult(1);
            } else {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Sending the command (%s) was successful.", new Object[]{Logger.commandName(i)}));
                result = new CommandResult(0);
                // Keep collecting responses until the response window has elapsed
                long elapsedMs = System.currentTimeMillis() - currentTimeMillis;
                long j = (long) i3;
                if (elapsedMs < j) {
                    try {
                        Thread.sleep(j - elapsedMs);
                    } catch (InterruptedException e) {
                        Object[] objArr7 = new Object[]{e};
                        e.printStackTrace();
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Sleep exception: %s", objArr7));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                CommonUtils.awaitUninterruptibly(this.multipleResponsesLock);
                try {
                    // Payloads are handed over in arrival order, under the lock, so processCommand
                    // cannot add one halfway through the move.
                    arrayList.addAll(this.multipleResponses);
                    this.multipleResponses.clear();
                } finally {
                    this.multipleResponsesLock.unlock();
                }
            }
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) - Data failed to be written for the command (%s)", new Object[]{Logger.commandName(i)}));
            result = new CommandResult(3);
        }
        this.expectedCommand = 0;
        this.responseMode = new ResponseMode(0);
        Logger.log("EsdBluetoothReader.sendCommand(command, data, timeoutMs, responseDataTimeoutMs, responseDataArrayList) leaving.");
        return result;
    }

    /**
     * Both handshake variants are sent as command 1 with SendHandshakeTimeoutMs, so processCommand
     * handles their replies in the same way.
     */
    private CommandResult sendHandshakeCommand(ConnectionType connectionType, boolean z) {
        return sendCommand(1, PacketFactory.buildClockCommand(toWireConnectionType(connectionType), z), this.config.getCommandTimeouts().SendHandshakeTimeoutMs);
    }

    private CommandResult sendHandshakeUpdateKeysCommand() {
        return sendCommand(1, PacketFactory.buildKeyVarSetCommand(), this.config.getCommandTimeouts().SendHandshakeTimeoutMs);
    }

    /**
     * Installs, or with null removes, the action for the next bare ACK. Taking ackLock means the
     * swap never overlaps a runnable that is running in executeAckRunnable.
     */
    private void setAckRunnable(Runnable runnable) {
        Logger.log("EsdBluetoothReader.setAckRunnable entering");
        CommonUtils.awaitUninterruptibly(this.ackLock);
        try {
            this.ackRunnable = runnable;
            this.ackLock.unlock();
            Logger.log("EsdBluetoothReader.setAckRunnable leaving");
        } catch (Throwable th) {
            this.ackLock.unlock();
            throw th;
        }
    }

    public static void setLoggingEnabled(boolean z) {
        Logger.setLoggingEnabled(z);
    }

    public static void setVerboseLoggingEnabled(boolean z) {
        Logger.setVerboseLoggingEnabled(z);
    }

    /**
     * Starts a session by sending command 42 with the prepared packet. A finished inquiry delivery
     * thread is joined first, and the two queue threads are started before the send. The session
     * becomes active only in the ack runnable, on the bare ACK, which also sets the deadline and
     * starts the timeout thread. Any failure stops the two threads again and returns false.
     */
    private boolean startMachineSessionInternal(byte[] bArr, final int i) {
        Logger.log("EsdBluetoothReader.startMachineSessionInternal entering");
        // A second session while one is active is refused before any thread is touched.
        if (this.machineSessionActive) {
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (An existing session is active)");
            return false;
        }
        stopNoSessionCyclePriceThread();
        startProcessCyclePriceThread();
        startProcessStartMachineThread();
        setAckRunnable(new Runnable() {
            public void run() {
                // Acts only on an ACK that arrives while command 42 is pending and no session is
                // running, so a stray ACK cannot restart a session that is already active.
                if (!BluetoothReader.this.machineSessionActive && BluetoothReader.this.expectedCommand == 42) {
                    BluetoothReader.this.ackSignal.open();
                    BluetoothReader.this.expectedCommand = 0;
                    Logger.log("EsdBluetoothReader.startMachineSessionInternal - Expected ack for start machine was received.  Nothing more to wait for.");
                    BluetoothReader.this.machineSessionActive = true;
                    BluetoothReader.this.deductFundsRequested = false;
                    BluetoothReader.this.fundsDeducted = false;
                    BluetoothReader.this.machineSessionTimedOut = false;
                    BluetoothReader.this.machineSessionCancelled = false;
                    // The deadline uses the caller's value, while startMachineSession sends that
                    // value plus 3 to the machine.
                    BluetoothReader.this.machineSessionDeadlineMs = (long) (System.currentTimeMillis() + CommonUtils.toMillis(i));
                    BluetoothReader.this.startMachineSessionTimeoutThread();
                }
            }
        });
        CommandResult sendCommand = sendCommand(42, bArr, this.config.getCommandTimeouts().StartMachineSessionTimeoutMs);
        // Removed whether or not the ACK arrived, so a late ACK cannot start a session after this
        // method returns false.
        setAckRunnable((Runnable) null);
        if (sendCommand.code == 0) {
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command was successful)");
            return true;
        } else if (sendCommand.code == 1) {
            stopProcessCyclePriceThread();
            stopProcessStartMachineThread();
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command nacked)");
            return false;
        } else if (sendCommand.code == 2) {
            stopProcessCyclePriceThread();
            stopProcessStartMachineThread();
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command timed out)");
            return false;
        } else if (sendCommand.code == 3) {
            stopProcessCyclePriceThread();
            stopProcessStartMachineThread();
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command has no connection)");
            return false;
        } else if (sendCommand.code == 4) {
            stopProcessCyclePriceThread();
            stopProcessStartMachineThread();
            Logger.log("EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command was busy with a different command)");
            return false;
        } else {
            stopProcessCyclePriceThread();
            stopProcessStartMachineThread();
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.startMachineSessionInternal leaving.  (The start machine command returned an unknown result of %s)", new Object[]{sendCommand}));
            return false;
        }
    }

    /**
     * Starts the timeout thread unless one already exists; a second start is recorded as a
     * non-fatal exception and ignored. The stop signal is closed first, so the new thread does not
     * exit on its first check.
     */
    private void startMachineSessionTimeoutThread() {
        Logger.log("EsdBluetoothReader.startMachineSessionTimeoutThread entering");
        if (this.machineSessionTimeoutThread != null) {
            Logger.log("EsdBluetoothReader.startMachineSessionTimeoutThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader Machine Session Timeout Thread already running"));
            return;
        }
        this.machineSessionTimeoutSignal.close();
        this.machineSessionTimeoutThread = new Thread() {
            public void run() {
                BluetoothReader.this.machineSessionTimeoutLoop();
            }
        };
        this.machineSessionTimeoutThread.setName("Bluetooth Reader Machine Session Timeout Thread");
        this.machineSessionTimeoutThread.start();
        Logger.log("EsdBluetoothReader.startMachineSessionTimeoutThread leaving");
    }

    /**
     * Starts a one-shot delivery thread for an inquiry result. The field stays set after the
     * thread ends, until stopNoSessionCyclePriceThread joins it and clears it. Each new inquiry
     * therefore has to pass through that stop first, which inquireCyclePrice and
     * startMachineSessionInternal both do.
     */
    private void startNoSessionCyclePriceThread(final CyclePriceParser cyclePriceData) {
        Logger.log("EsdBluetoothReader.startNoSessionCyclePriceUpdateThread entering");
        if (this.noSessionCyclePriceThread != null) {
            Logger.log("EsdBluetoothReader.startNoSessionCyclePriceUpdateThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader No Session Cycle Price Update Thread already running"));
            return;
        }
        this.noSessionCyclePriceThread = new Thread() {
            public void run() {
                BluetoothReader.this.processNoSessionCyclePrice(cyclePriceData);
            }
        };
        this.noSessionCyclePriceThread.setName("Bluetooth Reader No Session Cycle Price Update Thread");
        this.noSessionCyclePriceThread.start();
        Logger.log("EsdBluetoothReader.startNoSessionCyclePriceUpdateThread leaving");
    }

    /**
     * Starting closes the stop latch and discards frames queued for an earlier connection before
     * the loop runs. A second start while the thread exists is recorded and ignored.
     */
    private void startProcessCommandThread() {
        Logger.log("EsdBluetoothReader.startProcessCommandThread entering");
        if (this.processCommandThread != null) {
            Logger.log("EsdBluetoothReader.startProcessCommandThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader Process Command Thread already running"));
            return;
        }
        this.processCommandStop.close();
        this.commandQueue.clear();
        this.processCommandThread = new Thread() {
            public void run() {
                BluetoothReader.this.processCommandLoop();
            }
        };
        this.processCommandThread.setName("Bluetooth Reader Process Command Thread");
        this.processCommandThread.start();
        Logger.log("EsdBluetoothReader.startProcessCommandThread leaving");
    }

    /**
     * Closes the stop latch and empties the queue before starting, so price payloads from an
     * earlier session are never reported in a new one.
     */
    private void startProcessCyclePriceThread() {
        Logger.log("EsdBluetoothReader.startProcessCyclePriceUpdatedThread entering");
        if (this.processCyclePriceThread != null) {
            Logger.log("EsdBluetoothReader.startProcessCyclePriceUpdatedThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader Process Cycle Price Updated Thread already running"));
            return;
        }
        this.cyclePriceStop.close();
        this.cyclePriceQueue.clear();
        this.processCyclePriceThread = new Thread() {
            public void run() {
                BluetoothReader.this.processCyclePriceLoop();
            }
        };
        this.processCyclePriceThread.setName("Bluetooth Reader Process Cycle Price Updated Thread");
        this.processCyclePriceThread.start();
        Logger.log("EsdBluetoothReader.startProcessCyclePriceUpdatedThread leaving");
    }

    /**
     * The four values are captured as final parameters, so the deduct thread works from the
     * request that started it. A second start while one runs is recorded and ignored.
     */
    private void startProcessMachineDeductFundsThread(final double d, final BleController.VendingStatus vendingStatus, final int i, final int i2) {
        Logger.log("EsdBluetoothReader.startProcessMachineDeductFundsThread entering");
        if (this.processDeductFundsThread != null) {
            Logger.log("EsdBluetoothReader.startProcessMachineDeductFundsThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader Process Machine Deduct Funds Thread already running"));
            return;
        }
        this.processDeductFundsThread = new Thread() {
            public void run() {
                BluetoothReader.this.processMachineDeductFunds(d, vendingStatus, i, i2);
                // Cleared as the last step, after every callback; this is how the loops and the
                // stop methods see that the deduction has finished.
                BluetoothReader.this.processDeductFundsThread = null;
            }
        };
        this.processDeductFundsThread.setName("Bluetooth Reader Process Machine Deduct Funds Thread");
        this.processDeductFundsThread.start();
        Logger.log("EsdBluetoothReader.startProcessMachineDeductFundsThread leaving");
    }

    /**
     * Closes the stop latch and empties the queue before starting, so start-machine payloads from
     * an earlier session are never handled in a new one.
     */
    private void startProcessStartMachineThread() {
        Logger.log("EsdBluetoothReader.startProcessStartMachineThread entering");
        if (this.processStartMachineThread != null) {
            Logger.log("EsdBluetoothReader.startProcessStartMachineThread leaving (thread already running)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader Process Start Machine Thread already running"));
            return;
        }
        this.startMachineStop.close();
        this.startMachineQueue.clear();
        this.processStartMachineThread = new Thread() {
            public void run() {
                BluetoothReader.this.processStartMachineLoop();
            }
        };
        this.processStartMachineThread.setName("Bluetooth Reader Process Start Machine Thread");
        this.processStartMachineThread.start();
        Logger.log("EsdBluetoothReader.startProcessStartMachineThread leaving");
    }

    /**
     * Wakes the timeout thread and joins it; the thread then ends within one loop pass. The loop
     * threads call this before reading the session flags. With no thread running, it only logs.
     */
    private void stopMachineSessionTimeoutThread() {
        Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread entering");
        if (this.machineSessionTimeoutThread != null) {
            this.machineSessionTimeoutSignal.open();
            if (this.machineSessionTimeoutThread != null) {
                Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread - Waiting for the thread to end");
                try {
                    this.machineSessionTimeoutThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread - Thread has ended");
                // Cleared after the join, so the next startMachineSessionTimeoutThread is not
                // refused as a duplicate.
                this.machineSessionTimeoutThread = null;
            } else {
                Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread - Thread is null");
            }
        } else {
            Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread - thread has already ended");
        }
        Logger.log("EsdBluetoothReader.stopMachineSessionTimeoutThread leaving");
    }

    /**
     * There is no stop signal: this waits for the one-shot thread to finish its callbacks and then
     * clears the field, so the next inquiry can start a new thread.
     */
    private void stopNoSessionCyclePriceThread() {
        Logger.log("EsdBluetoothReader.stopNoSessionCyclePriceUpdateThread entering");
        if (this.noSessionCyclePriceThread != null) {
            Logger.log("EsdBluetoothReader.stopNoSessionCyclePriceUpdateThread - Waiting for the thread to end");
            try {
                this.noSessionCyclePriceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopNoSessionCyclePriceUpdateThread - Thread has ended");
            this.noSessionCyclePriceThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopNoSessionCyclePriceUpdateThread - Thread has already ended");
        }
        Logger.log("EsdBluetoothReader.stopNoSessionCyclePriceUpdateThread leaving");
    }

    /**
     * Opens the latch even when no thread exists, so startProcessCommandThread closes it again
     * before starting a loop. The join returns once the loop sees the latch, within one 50 ms pass
     * plus any frame being handled.
     */
    private void stopProcessCommandThread() {
        Logger.log("EsdBluetoothReader.stopProcessCommandThread entering");
        this.processCommandStop.open();
        if (this.processCommandThread != null) {
            Logger.log("EsdBluetoothReader.stopProcessCommandThread - Waiting for the thread to end");
            try {
                this.processCommandThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopProcessCommandThread - Thread has ended");
            this.processCommandThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopProcessCommandThread - Thread object is null");
        }
        Logger.log("EsdBluetoothReader.stopProcessCommandThread leaving");
    }

    /**
     * Same stop pattern as the command thread: open the latch, join, clear the field, so the next
     * start is not refused.
     */
    private void stopProcessCyclePriceThread() {
        Logger.log("EsdBluetoothReader.stopProcessCyclePriceUpdatedThread entering");
        this.cyclePriceStop.open();
        if (this.processCyclePriceThread != null) {
            Logger.log("EsdBluetoothReader.stopProcessCyclePriceUpdatedThread - Waiting for the thread to end");
            try {
                this.processCyclePriceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopProcessCyclePriceUpdatedThread - Thread has ended");
            this.processCyclePriceThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopProcessCyclePriceUpdatedThread - Thread is null");
        }
        Logger.log("EsdBluetoothReader.stopProcessCyclePriceUpdatedThread leaving");
    }

    /**
     * Joins without any signal, so the deduction always runs to its own end. That can take the
     * command timeout plus the 10-second confirmation wait.
     */
    private void stopProcessMachineDeductFundsThread() {
        Logger.log("EsdBluetoothReader.stopProcessMachineDeductFundsThread entering");
        // Read once: the deduct thread clears the field itself when it ends.
        Thread deductThread = this.processDeductFundsThread;
        if (deductThread != null) {
            Logger.log("EsdBluetoothReader.stopProcessMachineDeductFundsThread - Waiting for the thread to end");
            try {
                deductThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopProcessMachineDeductFundsThread - Thread has ended");
            this.processDeductFundsThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopProcessMachineDeductFundsThread - Thread is null");
        }
        Logger.log("EsdBluetoothReader.stopProcessMachineDeductFundsThread leaving");
    }

    /**
     * Stops the start-machine loop and then joins any deduct thread. A deduction waiting for the
     * loop's confirmation therefore runs out its 10-second wait before this returns.
     */
    private void stopProcessStartMachineThread() {
        Logger.log("EsdBluetoothReader.stopProcessStartMachineThread entering");
        this.startMachineStop.open();
        if (this.processStartMachineThread != null) {
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Waiting for the start machine thread to end");
            try {
                this.processStartMachineThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Start machine thread has ended");
            this.processStartMachineThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Start machine thread is null");
        }
        Thread deductThread = this.processDeductFundsThread;
        if (deductThread != null) {
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Waiting for the machine deduct funds thread to finish.");
            try {
                deductThread.join();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Machine deduct funds thread has finished.");
            this.processDeductFundsThread = null;
        } else {
            Logger.log("EsdBluetoothReader.stopProcessStartMachineThread - Machine deduct funds thread is null.");
        }
        Logger.log("EsdBluetoothReader.stopProcessStartMachineThread leaving");
    }

    /**
     * Copies connection error codes 1 to 13 unchanged, maps 14, 15 and 16 to 37, 38 and 39, and
     * turns any other code into 0.
     */
    private BluetoothEventListener.GattError toConnectionError(DeviceConnection.ConnectionError deviceConnectionResult) {
        switch (deviceConnectionResult.errorCode) {
            case 1:
                return new BluetoothEventListener.GattError(1);
            case 2:
                return new BluetoothEventListener.GattError(2);
            case 3:
                return new BluetoothEventListener.GattError(3);
            case 4:
                return new BluetoothEventListener.GattError(4);
            case 5:
                return new BluetoothEventListener.GattError(5);
            case 6:
                return new BluetoothEventListener.GattError(6);
            case 7:
                return new BluetoothEventListener.GattError(7);
            case 8:
                return new BluetoothEventListener.GattError(8);
            case 9:
                return new BluetoothEventListener.GattError(9);
            case 10:
                return new BluetoothEventListener.GattError(10);
            case 11:
                return new BluetoothEventListener.GattError(11);
            case 12:
                return new BluetoothEventListener.GattError(12);
            case 13:
                return new BluetoothEventListener.GattError(13);
            case 14:
                return new BluetoothEventListener.GattError(37);
            case 15:
                return new BluetoothEventListener.GattError(38);
            case 16:
                return new BluetoothEventListener.GattError(39);
            default:
                return new BluetoothEventListener.GattError(0);
        }
    }

    /**
     * Only failure results may be passed, and a success throws. Codes 1 to 7 become 18 to 24 (code
     * plus 17), so no data (6) gives 23; any other code gives 14.
     */
    private BluetoothEventListener.GattError toFirmwareError(FirmwareResult firmwareResult) {
        switch (firmwareResult.code) {
            case 0:
                throw new RuntimeException("Handshake Get Firmware Version Result cannot be Success");
            case 1:
                return new BluetoothEventListener.GattError(18);
            case 2:
                return new BluetoothEventListener.GattError(19);
            case 3:
                return new BluetoothEventListener.GattError(20);
            case 4:
                return new BluetoothEventListener.GattError(21);
            case 5:
                return new BluetoothEventListener.GattError(22);
            case 6:
                return new BluetoothEventListener.GattError(23);
            case 7:
                return new BluetoothEventListener.GattError(24);
            default:
                return new BluetoothEventListener.GattError(14);
        }
    }

    /**
     * Connects to the device the scan found and runs the handshake that encrypted and
     * skipKeyVerification select. The command thread starts before the link comes up, so replies
     * always have a consumer. Every failure after the link is up goes through disconnectDevice
     * and, when a listener is set, reports one onConnectionFailed with an error mapped from the
     * step that failed. On success, bluetoothDevice is set and the command thread is running.
     */
    private boolean connectDevice(DeviceConnection device, ConnectionType connectionType, Context context) {
        BluetoothEventListener myConnectionListener = this.connectionStatusListener;
        ObjectHolder objectHolder = new ObjectHolder(new DeviceConnection.ConnectionError(0));
        ObjectHolder firmwareResultHolder = new ObjectHolder(new FirmwareResult(0));
        ObjectHolder updateKeysResultHolder = new ObjectHolder(new UpdateKeysResult(0));
        ObjectHolder keyStatusResultHolder = new ObjectHolder(new KeyStatusResult(0));
        BooleanHolder booleanHolder = new BooleanHolder();
        BooleanHolder connectBooleanHolder = new BooleanHolder();
        Logger.log("EsdBluetoothReader.connectDevice entering");
        // Emptied so frames from a previous connection are never processed for this one.
        this.commandQueue.clear();
        this.cyclePriceQueue.clear();
        this.startMachineQueue.clear();
        startProcessCommandThread();
        device.setCallback(this);
        // When the connect call fails, only the command thread and the callback need undoing,
        // because bluetoothDevice was never set.
        if (!device.connect(this.config.getBluetoothTimeouts().DeviceConnectionTimeoutMs, context, objectHolder, connectBooleanHolder)) {
            stopProcessCommandThread();
            device.setCallback(null);
            if (myConnectionListener != null) {
                BluetoothEventListener.GattError connectionError = toConnectionError((DeviceConnection.ConnectionError) objectHolder.getValue());
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{connectionError}));
                myConnectionListener.onConnectionFailed(connectionError);
                Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothConnectionStatus.onConnectionFailed");
            } else {
                Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionFailed implementation");
            }
            Logger.log("EsdBluetoothReader.connectDevice leaving (Failed To Connect)");
            return false;
        }
        // Set only after a successful connect; from here on writeData can reach the device.
        this.bluetoothDevice = device;
        device.setCallback(this);
        try {
            // Pause one second after connecting before the first command is sent.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // If the field was cleared during the pause, for example by disconnectDevice, the
        // connection counts as failed with error 0.
        if (this.bluetoothDevice == null) {
            disconnectDevice();
            if (myConnectionListener != null) {
                BluetoothEventListener.GattError gattError = new BluetoothEventListener.GattError(0);
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{gattError}));
                myConnectionListener.onConnectionFailed(gattError);
                Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothConnectionStatus.onConnectionFailed");
            } else {
                Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionFailed implementation");
            }
            Logger.log("EsdBluetoothReader.connectDevice leaving (Garbage collector released the device)");
            return false;
        } else if (!this.encrypted) {
            if (!requestFirmwareVersion(firmwareResultHolder)) {
                disconnectDevice();
                if (myConnectionListener != null) {
                    BluetoothEventListener.GattError firmwareError = toFirmwareError((FirmwareResult) firmwareResultHolder.getValue());
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.connectDevice - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{firmwareError}));
                    myConnectionListener.onConnectionFailed(firmwareError);
                    Logger.log("EsdBluetoothReader.connectDevice - finished calling IBluetoothConnectionStatus.onConnectionFailed");
                } else {
                    Logger.log("EsdBluetoothReader.connectDevice - No IBluetoothConnectionStatus.onConnectionFailed implementation");
                }
                Logger.log("EsdBluetoothReader.connectDevice leaving (could not retrieve firmware version)");
                return false;
            }
            Logger.log("EsdBluetoothReader.connectDevice leaving (finished retrieving firmware version)");
            return true;
        } else if (this.skipKeyVerification) {
            Logger.log("EsdBluetoothReader.connectDevice leaving (skipping key verification)");
            return true;
        } else if (handshakeGetKeyStatus(booleanHolder, connectionType, keyStatusResultHolder)) {
            // False means the device's keys are current and nothing needs updating.
            if (!booleanHolder.getValue()) {
                Logger.log("EsdBluetoothReader.connectDevice leaving (keys verified)");
                return true;
            } else if (!handshakeUpdateKeys(updateKeysResultHolder)) {
                disconnectDevice();
                if (myConnectionListener != null) {
                    BluetoothEventListener.GattError keyUpdateError = toKeyUpdateError((UpdateKeysResult) updateKeysResultHolder.getValue());
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.connectDevice - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{keyUpdateError}));
                    myConnectionListener.onConnectionFailed(keyUpdateError);
                    Logger.log("EsdBluetoothReader.connectDevice - finished calling IBluetoothConnectionStatus.onConnectionFailed");
                } else {
                    Logger.log("EsdBluetoothReader.connectDevice - No IBluetoothConnectionStatus.onConnectionFailed implementation");
                }
                Logger.log("EsdBluetoothReader.connectDevice leaving (handshake update keys command failed)");
                return false;
            } else {
                // Wait two seconds after the update before checking the keys again.
                Logger.log("EsdBluetoothReader.connectDevice - waiting for the firmware to update it's nvram)");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                Logger.log("EsdBluetoothReader.connectDevice - verifying the updated keys");
                if (handshakeGetKeyStatus(booleanHolder, connectionType, keyStatusResultHolder)) {
                    // Still needing an update after the keys were written is reported as error 17.
                    if (booleanHolder.getValue()) {
                        disconnectDevice();
                        if (myConnectionListener != null) {
                            BluetoothEventListener.GattError gattError2 = new BluetoothEventListener.GattError(17);
                            Logger.log(String.format(Locale.US, "EsdBluetoothReader.connectDevice - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{gattError2}));
                            myConnectionListener.onConnectionFailed(gattError2);
                            Logger.log("EsdBluetoothReader.connectDevice - finished calling IBluetoothConnectionStatus.onConnectionFailed");
                        } else {
                            Logger.log("EsdBluetoothReader.connectDevice - No IBluetoothConnectionStatus.onConnectionFailed implementation");
                        }
                        Logger.log("EsdBluetoothReader.connectDevice leaving (handshake keys were updated but the new keys do not match)");
                        return false;
                    }
                    Logger.log("EsdBluetoothReader.connectDevice leaving (new keys successfully verified)");
                    return true;
                }
                disconnectDevice();
                if (myConnectionListener != null) {
                    BluetoothEventListener.GattError keyStatusError = toKeyStatusError((KeyStatusResult) keyStatusResultHolder.getValue());
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.connectDevice - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{keyStatusError}));
                    myConnectionListener.onConnectionFailed(keyStatusError);
                    Logger.log("EsdBluetoothReader.connectDevice - finished calling IBluetoothConnectionStatus.onConnectionFailed");
                } else {
                    Logger.log("EsdBluetoothReader.connectDevice - No IBluetoothConnectionStatus.onConnectionFailed implementation");
                }
                Logger.log("EsdBluetoothReader.connectDevice leaving (handshake could not verify the updated keys)");
                return false;
            }
        } else {
            // The first key-status handshake failed; its stored result picks the error.
            disconnectDevice();
            if (myConnectionListener != null) {
                BluetoothEventListener.GattError keyStatusError = toKeyStatusError((KeyStatusResult) keyStatusResultHolder.getValue());
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.connectDevice - calling IBluetoothConnectionStatus.onConnectionFailed (Connection Error: %s)", new Object[]{keyStatusError}));
                myConnectionListener.onConnectionFailed(keyStatusError);
                Logger.log("EsdBluetoothReader.connectDevice - finished calling IBluetoothConnectionStatus.onConnectionFailed");
            } else {
                Logger.log("EsdBluetoothReader.connectDevice - No IBluetoothConnectionStatus.onConnectionFailed implementation");
            }
            Logger.log("EsdBluetoothReader.connectDevice leaving (handshake get key status command failed)");
            return false;
        }
    }

    /**
     * Codes 1 to 7 become 25 to 31 (code plus 24), the invalid-key result 8 becomes 42, and any
     * other code gives 15; success throws.
     */
    private BluetoothEventListener.GattError toKeyStatusError(KeyStatusResult keyStatusResult) {
        switch (keyStatusResult.code) {
            case 0:
                throw new RuntimeException("Handshake Get Key Status Result cannot be Success");
            case 1:
                return new BluetoothEventListener.GattError(25);
            case 2:
                return new BluetoothEventListener.GattError(26);
            case 3:
                return new BluetoothEventListener.GattError(27);
            case 4:
                return new BluetoothEventListener.GattError(28);
            case 5:
                return new BluetoothEventListener.GattError(29);
            case 6:
                return new BluetoothEventListener.GattError(30);
            case 7:
                return new BluetoothEventListener.GattError(31);
            case 8:
                return new BluetoothEventListener.GattError(42);
            default:
                return new BluetoothEventListener.GattError(15);
        }
    }

    /**
     * Codes 1 to 5 become 32 to 36 (code plus 31), so BUSY (4) gives 35; any other non-zero code
     * gives 16, and success throws.
     */
    private BluetoothEventListener.GattError toKeyUpdateError(UpdateKeysResult updateKeysResult) {
        int i = updateKeysResult.code;
        if (i != 0) {
            return i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 5 ? new BluetoothEventListener.GattError(16) : new BluetoothEventListener.GattError(36) : new BluetoothEventListener.GattError(35) : new BluetoothEventListener.GattError(34) : new BluetoothEventListener.GattError(33) : new BluetoothEventListener.GattError(32);
        }
        throw new RuntimeException("Handshake Update Keys Result cannot be Success");
    }

    /**
     * Stops every worker thread, detaches and disconnects the device, and clears the session state
     * and context. The deduct thread is joined first, while the command thread is still running,
     * so a reply it waits for can still be routed to it. It can be called with nothing connected,
     * since each stop handles a missing thread.
     */
    private void disconnectDevice() {
        Logger.log("EsdBluetoothReader.disconnectDevice entering");
        stopProcessMachineDeductFundsThread();
        stopProcessCommandThread();
        stopNoSessionCyclePriceThread();
        stopProcessCyclePriceThread();
        stopProcessStartMachineThread();
        stopMachineSessionTimeoutThread();
        DeviceConnection device = this.bluetoothDevice;
        if (device != null) {
            // Detached first, so this reader stops receiving callbacks from that device before it
            // disconnects.
            device.setCallback(null);
            this.bluetoothDevice.disconnect();
            this.bluetoothDevice = null;
        }
        this.machineSessionActive = false;
        this.deductFundsRequested = false;
        this.fundsDeducted = false;
        this.machineSessionTimedOut = false;
        this.machineSessionCancelled = false;
        // Cleared so a later deduction on a new connection cannot use the old context.
        this.context = null;
        Logger.log("EsdBluetoothReader.disconnectDevice leaving");
    }

    /**
     * Asks for the cycle price outside a session and returns at once on success; the listener gets
     * the result later, on a separate thread. CyclePriceTimeoutMs bounds the wait for the first
     * reply and MultipleResponseDataTimeoutMs is the collection window. Only the last payload
     * collected is parsed, so of three replies only the third is used.
     */
    public boolean inquireCyclePrice(ObjectHolder objectHolder) {
        Logger.log("EsdBluetoothReader.machineCyclePriceInquiry entering");
        objectHolder.setValue(new CyclePriceResult(1000));
        if (this.machineSessionActive) {
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (An existing session is active)");
            objectHolder.setValue(new CyclePriceResult(1001));
            return false;
        }
        // Join the previous delivery thread so its field is free for the new one started below.
        stopNoSessionCyclePriceThread();
        byte[] buildSessionCommand = PacketFactory.buildSessionCommand();
        ArrayList arrayList = new ArrayList();
        CommandResult sendCommandWithResponses = sendCommandWithResponses(40, buildSessionCommand, this.config.getCommandTimeouts().CyclePriceTimeoutMs, this.config.getBluetoothTimeouts().MultipleResponseDataTimeoutMs, arrayList);
        if (sendCommandWithResponses.code == 0) {
            // The command succeeded but the window ended with no payload, reported as NO_DATA
            // (1007).
            if (arrayList.isEmpty()) {
                Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving. (No response data received.)");
                objectHolder.setValue(new CyclePriceResult(1007));
                return false;
            }
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.machineCyclePriceInquiry - Received %d elements in the response data array list", new Object[]{Integer.valueOf(arrayList.size())}));
            startNoSessionCyclePriceThread(new CyclePriceParser((byte[]) arrayList.get(arrayList.size() - 1)));
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The inquiry into machine cycle price was successful)");
            return true;
        } else if (sendCommandWithResponses.code == 1) {
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The get cycle price command nacked)");
            objectHolder.setValue(new CyclePriceResult(1002));
            return false;
        } else if (sendCommandWithResponses.code == 2) {
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The get cycle price command timed out)");
            objectHolder.setValue(new CyclePriceResult(1003));
            return false;
        } else if (sendCommandWithResponses.code == 3) {
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The get cycle price command has no connection)");
            objectHolder.setValue(new CyclePriceResult(1004));
            return false;
        } else if (sendCommandWithResponses.code == 4) {
            Logger.log("EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The get cycle price command was busy with a different command)");
            objectHolder.setValue(new CyclePriceResult(1005));
            return false;
        } else {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.machineCyclePriceInquiry leaving.  (The get cycle price command returned an unknown result of %s)", new Object[]{sendCommandWithResponses}));
            objectHolder.setValue(new CyclePriceResult(1006));
            return false;
        }
    }

    /**
     * Sends card data in fragments numbered from 1 to length/128 and reports progress to the
     * listener. Every fragment but the last completes on a bare ACK through an ack runnable. The
     * last has no runnable, so it completes only when the command 10 reply frame arrives; the
     * parsed data then picks the listener callback and the return value. 384 bytes give 3
     * fragments, 1 and 2 in the loop and then 3 as the last; with 128 to 255 bytes the loop is
     * skipped.
     */
    public boolean sendManagementCard(byte[] bArr) {
        byte[] bArr2 = bArr;
        SerialDataListener myCardListener = this.managementCardListener;
        int length = bArr2.length / 128;
        Logger.log("EsdBluetoothReader.managementCard entering");
        if (myCardListener != null) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardBegin (Total Fragments: %d)", new Object[]{Integer.valueOf(length)}));
            myCardListener.onManagementCardBegin(length);
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardBegin (Total Fragments: %d)", new Object[]{Integer.valueOf(length)}));
        } else {
            Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
        }
        int i = 1;
        while (i < length) {
            byte[] buildCardBlockCommand = PacketFactory.buildCardBlockCommand(bArr2, i, this.encrypted);
            // Installed for each fragment, because it is removed after every send.
            setAckRunnable(new Runnable() {
                public void run() {
                    if (BluetoothReader.this.expectedCommand == 10) {
                        BluetoothReader.this.ackSignal.open();
                        BluetoothReader.this.expectedCommand = 0;
                        Logger.log("EsdBluetoothReader.managementCard - Expected ack for setup machine was received.  Nothing more to wait for.");
                    }
                }
            });
            if (myCardListener != null) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardFragment (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                myCardListener.onManagementCardFragment(i);
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardFragment (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - sending fragment #%d", new Object[]{Integer.valueOf(i)}));
            CommandResult sendCommand = sendCommand(10, buildCardBlockCommand, this.config.getCommandTimeouts().ManagementCardTimeoutMs);
            setAckRunnable((Runnable) null);
            if (sendCommand.code == 0) {
                i++;
                continue;
            }
            // A NACK on a middle fragment is reported as an unknown error, and any other failure
            // as a timeout; either way the transfer stops and false is returned.
            if (sendCommand.code == 1) {
                if (myCardListener != null) {
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardUnknownError (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                    myCardListener.onManagementCardUnknownError();
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardUnknownError (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                    myCardListener.onManagementCardEnd();
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                } else {
                    Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                }
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command nacked for fragment: %d)", new Object[]{Integer.valueOf(i)}));
                return false;
            }
            if (myCardListener != null) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardTimeout (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                myCardListener.onManagementCardTimeout();
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardTimeout (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
                myCardListener.onManagementCardEnd();
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd (Fragment: %d)", new Object[]{Integer.valueOf(i)}));
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            if (sendCommand.code == 2) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command timed out on fragment %d)", new Object[]{Integer.valueOf(i)}));
            } else if (sendCommand.code == 3) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command has no connection on fragment %d)", new Object[]{Integer.valueOf(i)}));
            } else if (sendCommand.code == 4) {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command was busy with a different command on fragment %d)", new Object[]{Integer.valueOf(i)}));
            } else {
                Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command returned an unknown result of %s on fragment %d)", new Object[]{sendCommand, Integer.valueOf(i)}));
            }
            return false;
        }
        byte[] cardBlockCommand = PacketFactory.buildCardBlockCommand(bArr2, length, this.encrypted);
        // Reset before the last send, so data from an earlier card cannot be taken for this card's
        // reply.
        this.managementCardSignal.close();
        this.managementCardData = null;
        if (myCardListener != null) {
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardFragment (Fragment: %d)", new Object[]{Integer.valueOf(length)}));
            myCardListener.onManagementCardFragment(length);
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardFragment (Fragment: %d)", new Object[]{Integer.valueOf(length)}));
        } else {
            Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
        }
        Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - sending fragment #%d", new Object[]{Integer.valueOf(length)}));
        CommandResult commandResult = sendCommand(10, cardBlockCommand, this.config.getCommandTimeouts().ManagementCardTimeoutMs);
        if (commandResult.code == 0) {
            // Wait until the management card response data has been extracted
            this.managementCardSignal.await();
            MessageDecoder cardData = this.managementCardData;
            // The reply counts only when one of the five payload kinds was parsed. The raw reply
            // data then goes to onManagementCardResultData before the kind-specific callback.
            if (cardData != null && (cardData.getIntPayload() != null || this.managementCardData.getRawPayload() != null || this.managementCardData.getControlMessage() != null || this.managementCardData.getKeyValuePayload() != null || this.managementCardData.getOtherPayload() != null)) {
                if (myCardListener != null) {
                    Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardResultData");
                    myCardListener.onManagementCardResultData(this.managementCardData.getData());
                    Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardResultData");
                }
                // An int payload is an error code. The listener's answer in booleanHolder becomes
                // the return value, and no second onManagementCardEnd follows.
                if (this.managementCardData.getIntPayload() != null) {
                    BooleanHolder booleanHolder = new BooleanHolder();
                    if (myCardListener != null) {
                        Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardError (Error Code: %d)", new Object[]{Integer.valueOf(this.managementCardData.getIntPayload().getValue())}));
                        myCardListener.onManagementCardError(this.managementCardData.getIntPayload().getValue(), booleanHolder);
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardError");
                        Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                        myCardListener.onManagementCardEnd();
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
                    } else {
                        Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                    }
                    Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command failed with error code: %d)", new Object[]{Integer.valueOf(this.managementCardData.getIntPayload().getValue())}));
                    return booleanHolder.getValue();
                } else if (this.managementCardData.getKeyValuePayload() != null) {
                    if (myCardListener != null) {
                        Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementFamilyQueryCard");
                        myCardListener.onManagementFamilyQueryCard(this.managementCardData.getKeyValuePayload().getMap());
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementFamilyQueryCard");
                    } else {
                        Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                    }
                } else if (this.managementCardData.getControlMessage() != null) {
                    if (myCardListener != null) {
                        Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementClearCard");
                        myCardListener.onManagementClearCard();
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementClearCard");
                    } else {
                        Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                    }
                } else if (this.managementCardData.getRawPayload() != null) {
                    if (myCardListener != null) {
                        Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementMachineSetupCard");
                        myCardListener.onManagementMachineSetupCard(this.managementCardData.getRawPayload().getData());
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementMachineSetupCard");
                    } else {
                        Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                    }
                } else {
                    if (this.managementCardData.getOtherPayload() == null) {
                        if (myCardListener != null) {
                            Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                            myCardListener.onManagementCardUnknownError();
                            Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                            Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                            myCardListener.onManagementCardEnd();
                            Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
                        } else {
                            Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                        }
                        Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command failed from an unknown setup data result)");
                        return false;
                    }
                    if (myCardListener != null) {
                        Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementNetworkParameterCard");
                        myCardListener.onManagementNetworkParameterCard();
                        Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementNetworkParameterCard");
                    } else {
                        Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                    }
                }
                // Every successful kind ends with onManagementCardEnd and a return value of true.
                if (myCardListener != null) {
                    Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                    myCardListener.onManagementCardEnd();
                    Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
                } else {
                    Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
                }
                Logger.log("EsdBluetoothReader.managementCard leaving");
                return true;
            }
            // A reply with no recognised payload is passed on raw when present and then reported
            // as an unknown error.
            if (myCardListener != null) {
                if (this.managementCardData != null) {
                    Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardResultData");
                    myCardListener.onManagementCardResultData(this.managementCardData.getData());
                    Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardResultData");
                }
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                myCardListener.onManagementCardUnknownError();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command failed from an unknown error)");
            return false;
        } else if (commandResult.code == 1) {
            if (myCardListener != null) {
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                myCardListener.onManagementCardUnknownError();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardUnknownError");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command nacked)");
            return false;
        } else if (commandResult.code == 2) {
            if (myCardListener != null) {
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                myCardListener.onManagementCardTimeout();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command timed out)");
            return false;
        } else if (commandResult.code == 3) {
            if (myCardListener != null) {
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                myCardListener.onManagementCardTimeout();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command has no connection)");
            return false;
        } else if (commandResult.code == 4) {
            if (myCardListener != null) {
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                myCardListener.onManagementCardTimeout();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log("EsdBluetoothReader.managementCard leaving.  (The management card command was busy with a different command)");
            return false;
        } else {
            if (myCardListener != null) {
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                myCardListener.onManagementCardTimeout();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardTimeout");
                Logger.log("EsdBluetoothReader.managementCard - calling IBluetoothManagementCardStatus.onManagementCardEnd");
                myCardListener.onManagementCardEnd();
                Logger.log("EsdBluetoothReader.managementCard - finished calling IBluetoothManagementCardStatus.onManagementCardEnd");
            } else {
                Logger.log("EsdBluetoothReader.managementCard - No IBluetoothManagementCardStatus not implementation");
            }
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.managementCard leaving.  (The management card command returned an unknown result of %s)", new Object[]{commandResult}));
            return false;
        }
    }

    /**
     * Scans for devices, passing i to DeviceScan unchanged, after checking the adapter and the
     * permissions the running SDK level needs. The scan runs under scanLock. booleanHolder reports
     * that Bluetooth crashed, in which case false is returned with the list left empty. The list
     * is cleared on entry, so any failed check also leaves it empty.
     */
    public boolean scan(int i, Context context, ArrayList arrayList) {
        DeviceScan deviceScan = new DeviceScan();
        BooleanHolder booleanHolder = new BooleanHolder();
        Logger.log("EsdBluetoothReader.scan entering");
        arrayList.clear();
        if (!isBluetoothAvailable(context)) {
            Logger.log("EsdBluetoothReader.scan leaving (Bluetooth Turned Off)");
            return false;
        }
        // SDK 29 and above need fine location and older versions coarse location; SDK 31 and above
        // also need the scan permission.
        if (Build.VERSION.SDK_INT >= 29) {
            Logger.log("EsdBluetoothReader.scan - sdk level 29 or above detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                Logger.log("EsdBluetoothReader.scan leaving (Permission not granted for Access Fine Location)");
                return false;
            }
        } else {
            Logger.log("EsdBluetoothReader.scan - sdk level 28 or below detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                Logger.log("EsdBluetoothReader.scan leaving (Permission not granted for Access Coarse Location or Access Find Location)");
                return false;
            }
        }
        if (Build.VERSION.SDK_INT >= 31) {
            Logger.log("EsdBluetoothReader.scan - sdk level 31 or above detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") != 0) {
                Logger.log("EsdBluetoothReader.scan leaving (Permission not granted for Bluetooth Scan)");
                return false;
            }
        }
        if (this.config == null) {
            this.config = new ReaderConfig(context);
        }
        Logger.log("EsdBluetoothReader.scan - acquiring the scan lock");
        CommonUtils.awaitUninterruptibly(this.scanLock);
        try {
            Logger.log("EsdBluetoothReader.scan - executing a scan");
            deviceScan.scan(i, context, booleanHolder);
            Logger.log("EsdBluetoothReader.scan - finished scanning for devices");
            try {
                // A half-second pause after the scan before the lock is released.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e2) {
            Object[] objArr = new Object[]{e2};
            FirebaseCrashlytics.getInstance().recordException(e2);
            Logger.log(String.format("EsdBluetoothReader.scan - scan exception: %s", objArr));
        } finally {
            Logger.log("EsdBluetoothReader.scan - releasing the scan lock");
            this.scanLock.unlock();
        }
        if (!booleanHolder.getValue()) {
            arrayList.addAll(deviceScan.getDevices());
            Logger.log("EsdBluetoothReader.scan leaving");
            return true;
        }
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader cannot scan, bluetooth crashed"));
        Logger.log("EsdBluetoothReader.scan leaving");
        return false;
    }

    public void setConnectionStatusListener(BluetoothEventListener bluetoothEventListener) {
        this.connectionStatusListener = bluetoothEventListener;
    }

    public void setKeyManager(ConnectionListener connectionListener) {
        this.keyManager = connectionListener;
    }

    /**
     * The worker threads copy the listener when they start, so a change here reaches them only
     * after they are restarted.
     */
    public void setMachineStatusListener(BleController bleController) {
        this.machineStatusListener = bleController;
    }

    /**
     * Only forwarded to the listener. No thread is stopped and bluetoothDevice stays set, so
     * disconnect must be called before connect will run again.
     */
    @Override
    public void onConnectionLost() {
        BluetoothEventListener bluetoothEventListener = this.connectionStatusListener;
        Logger.log("EsdBluetoothReader.onConnectionLost entering");
        if (bluetoothEventListener != null) {
            Logger.log("EsdBluetoothReader.onConnectionLost - Calling IBluetoothConnectionStatus.onConnectionLost");
            bluetoothEventListener.onConnectionLost();
            Logger.log("EsdBluetoothReader.onConnectionLost - Finished calling IBluetoothConnectionStatus.onConnectionLost");
        } else {
            Logger.log("EsdBluetoothReader.onConnectionLost - no IBluetoothConnectionStatus handler");
        }
        Logger.log("EsdBluetoothReader.onConnectionLost leaving");
    }

    public void setManagementCardListener(SerialDataListener serialDataListener) {
        this.managementCardListener = serialDataListener;
    }

    /**
     * Forwards each RSSI reading to the connection listener; readings start after
     * startReadingRssi.
     */
    @Override
    public void onReadRssi(int i) {
        BluetoothEventListener bluetoothEventListener = this.connectionStatusListener;
        Logger.log("EsdBluetoothReader.onReadRssi entering");
        if (bluetoothEventListener != null) {
            Logger.log("EsdBluetoothReader.onReadRssi - Calling IBluetoothConnectionStatus.onConnectionRSSI");
            bluetoothEventListener.onConnectionRSSI(i);
            Logger.log("EsdBluetoothReader.onReadRssi - Finished calling IBluetoothConnectionStatus.onConnectionRSSI");
        } else {
            Logger.log("EsdBluetoothReader.onReadRssi - no IBluetoothConnectionStatus handler");
        }
        Logger.log("EsdBluetoothReader.onReadRssi leaving");
    }

    public void setDetectBluetoothDisabled(boolean z) {
        this.detectBluetoothDisabled = z;
    }

    public void setStartOnTimeout(boolean z) {
        this.startOnTimeout = z;
    }

    public void setSkipKeyVerification(boolean z) {
        this.skipKeyVerification = z;
    }

    /**
     * Builds the position pair command from the balance with the timeout plus 3, so 60 becomes 63
     * in the packet, while the local deadline is computed from 60.
     */
    public boolean startMachineSession(double d, int i) {
        byte[] buildPositionPairCommand = PacketFactory.buildPositionPairCommand(d, i + 3);
        Logger.log("EsdBluetoothReader.startMachineSession(balance, timeoutSecs) entering");
        boolean startMachineSessionInternal = startMachineSessionInternal(buildPositionPairCommand, i);
        Logger.log("EsdBluetoothReader.startMachineSession(balance, timeoutSecs) leaving");
        return startMachineSessionInternal;
    }

    /**
     * Requires a connected device, because bluetoothDevice is used without a null check.
     */
    public boolean startReadingRssi() {
        Logger.log("EsdBluetoothReader.startReadingRssi entering.");
        boolean startReadingRssi = this.bluetoothDevice.startReadingRssi();
        Logger.log("EsdBluetoothReader.startReadingRssi leaving.");
        return startReadingRssi;
    }

    /**
     * Stops the scan started by connect, if a scanner is recorded; with none recorded it does
     * nothing.
     */
    public void cancelConnect() {
        BluetoothScanner deviceScanner = this.connectScanner;
        Logger.log("EsdBluetoothReader.cancelConnect entering");
        if (deviceScanner != null) {
            deviceScanner.cancelScan();
        }
        Logger.log("EsdBluetoothReader.cancelConnect leaving");
    }

    /**
     * Only sets a flag. The timeout thread ends the session within about a second, or the next
     * cycle-price or start-machine frame does. With no active session the call has no effect.
     */
    public void cancelMachineSession() {
        Logger.log("EsdBluetoothReader.cancelMachineSession entering");
        if (this.machineSessionActive) {
            Logger.log("EsdBluetoothReader.cancelMachineSession - Machine session active");
            this.machineSessionCancelled = true;
            Logger.log("EsdBluetoothReader.cancelMachineSession - Machine session cancelled");
        } else {
            Logger.log("EsdBluetoothReader.cancelMachineSession - No machine session active");
        }
        Logger.log("EsdBluetoothReader.cancelMachineSession leaving");
    }

    /**
     * Public connection sequence: it refuses if already connected, checks the adapter and
     * permissions, scans for the name built from i, and gets the serial-number key from the key
     * manager. It then sets keys on PacketFactory and calls connectDevice. Scan failures are
     * reported by kind, as device not found or as a scan error whose restart mode depends on which
     * flag the scanner set. Returns true only when connectDevice succeeds, and only then stores
     * the context.
     */
    public boolean connect(int i, String[] strArr, ConnectionType connectionType, boolean z, Context context) {
        BooleanHolder startupError = new BooleanHolder();
        BooleanHolder logError = new BooleanHolder();
        String buildBluetoothName = BluetoothNames.buildBluetoothName(i);
        BluetoothEventListener myConnectionListener = this.connectionStatusListener;
        ConnectionListener myKeyManager = this.keyManager;
        StringHolder stringHolder = new StringHolder();
        Logger.log("EsdBluetoothReader.connect entering");
        boolean z2 = false;
        // A second connect while a device is set is recorded as a non-fatal exception and refused.
        if (this.bluetoothDevice != null) {
            Logger.log("EsdBluetoothReader.connect leaving (Bluetooth device already connected)");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("BluetoothReader device already connected"));
            return false;
        }
        if (!isBluetoothAvailable(context)) {
            Logger.log("EsdBluetoothReader.connect leaving (Bluetooth Turned Off)");
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Logger.log("EsdBluetoothReader.connect - sdk level 29 or above detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                Logger.log("EsdBluetoothReader.connect leaving (Permission not granted for Access Fine Location)");
                return false;
            }
        } else {
            Logger.log("EsdBluetoothReader.connect - sdk level 28 or below detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                Logger.log("EsdBluetoothReader.connect leaving (Permission not granted for Access Coarse Location or Access Find Location)");
                return false;
            }
        }
        if (Build.VERSION.SDK_INT >= 31) {
            Logger.log("EsdBluetoothReader.connect - sdk level 31 or above detected");
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") != 0) {
                Logger.log("EsdBluetoothReader.connect leaving (Permission not granted for Bluetooth Scan)");
                return false;
            }
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != 0) {
                Logger.log("EsdBluetoothReader.connect leaving (Permission not granted for Bluetooth Connect)");
                return false;
            }
        }
        if (this.config == null) {
            this.config = new ReaderConfig(context);
        }
        Logger.log("EsdBluetoothReader.connect - acquiring the scan lock");
        CommonUtils.awaitUninterruptibly(this.scanLock);
        try {
            // Stored before scanning; connectDevice reads it to choose the handshake.
            this.encrypted = z;
            Logger.log(String.format(Locale.US, "EsdBluetoothReader.connect - scanning for the device \"%s\"", new Object[]{buildBluetoothName}));
            if (myConnectionListener != null) {
                Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanning");
                myConnectionListener.onConnectionScanning();
                Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothConnectionStatus.onConnectionScanning");
            } else {
                Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionScanning implementation");
            }
            this.connectScanner = new BluetoothScanner();
            this.connectScanner.scanForDevice(buildBluetoothName, this.config.getBluetoothTimeouts().ScanDurationTimeoutMs, context, startupError, logError);
            Logger.log("EsdBluetoothReader.connect - finished scanning for the device");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e2) {
            Object[] objArr = new Object[]{e2};
            FirebaseCrashlytics.getInstance().recordException(e2);
            Logger.log(String.format("EsdBluetoothReader.connect - connect exception: %s", objArr));
        } finally {
            Logger.log("EsdBluetoothReader.connect - releasing the scan lock");
            this.scanLock.unlock();
        }
        // No device found. startupError is checked before logError, so it wins when both are set.
        if (this.connectScanner.getResult() == null) {
            if (!startupError.getValue() && !logError.getValue()) {
                if (myConnectionListener != null) {
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningDeviceNotFound");
                    myConnectionListener.onConnectionScanningDeviceNotFound();
                    Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothConnectionStatus.onConnectionScanningDeviceNotFound");
                } else {
                    Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionScanningDeviceNotFound implementation");
                }
                Logger.log("EsdBluetoothReader.connect leaving (Device Not Found)");
            } else if (startupError.getValue()) {
                if (myConnectionListener != null) {
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningError");
                    myConnectionListener.onConnectionScanningError(new BluetoothEventListener.RestartMode(2));
                    Logger.log("EsdBluetoothReader.connect - calling IEsdBluetoothConnectionStatus.onConnectionScanningError");
                } else {
                    Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionScanningError implementation");
                }
                Logger.log("EsdBluetoothReader.connect leaving (Restart Bluetooth Manually)");
            } else if (logError.getValue()) {
                if (myConnectionListener != null) {
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningError");
                    myConnectionListener.onConnectionScanningError(new BluetoothEventListener.RestartMode(3));
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningError");
                } else {
                    Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionScanningError implementation");
                }
                Logger.log("EsdBluetoothReader.connect leaving (Automatically Restart Bluetooth)");
            } else {
                if (myConnectionListener != null) {
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningError");
                    myConnectionListener.onConnectionScanningError(new BluetoothEventListener.RestartMode(1));
                    Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionScanningError");
                } else {
                    Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionScanningError implementation");
                }
                Logger.log("EsdBluetoothReader.connect leaving (Unknown scan error action)");
            }
            this.connectScanner.reset();
            this.connectScanner = null;
            return false;
        }
        if (myConnectionListener != null) {
            Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionDeviceFound");
            myConnectionListener.onConnectionDeviceFound(this.connectScanner.getRssi(), this.connectScanner.getResult().getAddress());
            Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothConnectionStatus.onConnectionDeviceFound");
        } else {
            Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus.onConnectionDeviceFound implementation");
        }
        if (myKeyManager != null) {
            Logger.log("EsdBluetoothReader.connect - calling IBluetoothKeyManager.onKeyManagerSerialNumberKey");
            // A key manager that returns false means no key; this is reported as error 40, the
            // same as having no key manager at all.
            if (myKeyManager.onKeyManagerSerialNumberKey(stringHolder)) {
                Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothKeyManager.onKeyManagerSerialNumberKey");
                // These static setters run before connectDevice, which sends the first handshake
                // command.
                PacketFactory.setKeyVersion(i);
                PacketFactory.setKeys(strArr);
                PacketFactory.setDefaultKey(stringHolder.toString());
                Logger.log("EsdBluetoothReader.connect - attempting to connect to the device");
                if (connectDevice(this.connectScanner.getResult(), connectionType, context)) {
                    Logger.log("EsdBluetoothReader.connect - connected to the device");
                    // The context is kept only on success; disconnectDevice clears it again.
                    this.context = context;
                    z2 = true;
                } else {
                    Logger.log("EsdBluetoothReader.connect - failed to connect to the device");
                }
                BluetoothScanner deviceScanner = this.connectScanner;
                if (deviceScanner != null) {
                    deviceScanner.reset();
                    this.connectScanner = null;
                }
                Logger.log("EsdBluetoothReader.connect leaving");
                return z2;
            }
            Logger.log("EsdBluetoothReader.connect - finished calling IBluetoothKeyManager.onKeyManagerSerialNumberKey");
            if (myConnectionListener != null) {
                Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionFailed");
                myConnectionListener.onConnectionFailed(new BluetoothEventListener.GattError(40));
                Logger.log("EsdBluetoothReader.connect - calling IEsdBluetoothConnectionStatus.onConnectionFailed");
            } else {
                Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus implementation");
            }
            Logger.log("EsdBluetoothReader.connect leaving (No encryption key found)");
            return false;
        }
        Logger.log("EsdBluetoothReader.connect - No IBluetoothKeyManager.onKeyManagerSerialNumberKey implementation");
        if (myConnectionListener != null) {
            Logger.log("EsdBluetoothReader.connect - calling IBluetoothConnectionStatus.onConnectionFailed");
            myConnectionListener.onConnectionFailed(new BluetoothEventListener.GattError(40));
            Logger.log("EsdBluetoothReader.connect - calling IEsdBluetoothConnectionStatus.onConnectionFailed");
        } else {
            Logger.log("EsdBluetoothReader.connect - No IBluetoothConnectionStatus implementation");
        }
        Logger.log("EsdBluetoothReader.connect leaving (No Key Manager implementation)");
        return false;
    }

    /**
     * Public teardown, serialised by disconnectLock so concurrent calls do not tear down at the
     * same time. It does nothing when no device is set, and any exception is logged and recorded
     * instead of thrown.
     */
    public void disconnect() {
        Logger.log("EsdBluetoothReader.disconnect entering");
        CommonUtils.awaitUninterruptibly(this.disconnectLock);
        try {
            if (this.bluetoothDevice != null) {
                disconnectDevice();
            }
        } catch (Exception e) {
            Object[] objArr = new Object[]{e};
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.log(String.format("EsdBluetoothReader.disconnect - Disconnect device exception: %s", objArr));
        } finally {
            this.disconnectLock.unlock();
        }
        Logger.log("EsdBluetoothReader.disconnect leaving");
    }
}
