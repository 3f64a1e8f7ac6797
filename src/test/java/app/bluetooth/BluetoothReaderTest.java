/*
 * Drives BluetoothReader under Robolectric against a StandInReader that advertises as a machine's
 * card reader and answers from the shared backend JSON. setUp logs in, grants the location and
 * Bluetooth permissions, switches the shadow adapter on and registers one dynamic proxy as all
 * four reader listeners. The proxy records each call's arguments by method name, so a test can
 * await or read a callback by name, and a later call of the same name replaces the earlier one.
 * Each test changes the device's behaviour if needed, connects with the session's discovery ids
 * and checks the recorded calls or result codes.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;


import com.rentedex.laundrylink.defs.Machine106;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.ObjectHolder;
import app.util.StringHolder;
import bluetooth.callbacks.BleController;
import bluetooth.callbacks.BluetoothEventListener;
import bluetooth.callbacks.ConnectionListener;
import bluetooth.callbacks.SerialDataListener;
import stubs.reader.StandInReader;
import testing.AppTest;
import testing.Backend;

/** The reader code (BluetoothReader over DeviceConnection and PacketFactory) against the stand-in card reader of Washer 1. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest extends AppTest {
    /**
     * The advertised reader for serial 100001. Tests set its behaviour (corrupt frame, NAK,
     * dropped link) before calling connect.
     */
    private StandInReader device;
    private BluetoothReader reader;
    /** The listener calls, by method name, with their arguments. */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    /**
     * When null, the key manager callback gets its key from the user session for machine.
     * Otherwise this text is handed over as the key, so a handshake with a wrong key can be tried.
     */
    private String keyOverride;
    /**
     * The machine whose key is asked for. Only its serial number is set, except in the
     * management-card test, which swaps in the session's own machine record.
     */
    private Machine106 machine = new Machine106();

    @Before
    public void setUp() throws Exception {
        // A logged-in session is needed because both the key callback and connect read from
        // app.getUserSession().
        logIn("alice@example.com", "alice-pass");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The shadow adapter is switched on so that connect runs with Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The device is built from the backend JSON for serial 100001 and advertised before any
        // connect, so that it can be found.
        device = StandInReader.fromData(Paths.get("stubs/backend-data.json"), "100001");
        device.advertise();
        machine.SerialNumber = "100001";
        // One recorder for the four listeners; the key manager asks the server, as the start dialog does.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BleController.class,
                BluetoothEventListener.class, ConnectionListener.class, SerialDataListener.class}, (p, m, args) -> {
                    // Null arguments are stored as an empty array, so a lookup of a recorded call
                    // always gets an array.
                    calls.put(m.getName(), args == null ? new Object[0] : args);
                    if (m.getName().equals("onKeyManagerSerialNumberKey")) {
                        StringHolder key = (StringHolder) args[0];
                        // Returns prepareMachineCommand's result as the callback's answer, so the
                        // key comes from the server as it does in the app.
                        if (keyOverride == null) return app.getUserSession().prepareMachineCommand(machine, false, key);
                        key.setText(keyOverride);
                    }
                    // Every boolean listener method answers true and every other one null. With
                    // keyOverride set, the key callback therefore also answers true.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        reader = app.getDataStore();
        reader.setKeyManager((ConnectionListener) listener);
        reader.setConnectionStatusListener((BluetoothEventListener) listener);
        reader.setMachineStatusListener((BleController) listener);
        reader.setManagementCardListener((SerialDataListener) listener);
    }

    @After
    public void tearDown() {
        // The reader is disconnected before the device is closed, so it stops using the link
        // first.
        reader.disconnect();
        device.close();
    }

    private boolean connect() {
        // The serial number is parsed as an int, so machine.SerialNumber must be numeric.
        String[] keys = (String[]) app.getUserSession().getDiscoveryIds().toArray(new String[0]);
        return reader.connect(Integer.parseInt(machine.SerialNumber), keys, new BluetoothReader.ConnectionType(1), true, app);
    }

    /**
     * Waits through Backend.await until the recorder holds a call of that name, since callbacks
     * can arrive after the command returns.
     */
    private Object[] awaitCall(String name) throws InterruptedException {
        return Backend.await(() -> calls.get(name));
    }

    @Test
    public void connectsBySerialAndAsksThePrice() throws Exception {
        assertTrue(connect());
        ObjectHolder result = new ObjectHolder(null);
        assertTrue(reader.inquireCyclePrice(result));
        // onMachinePriceUpdate: price, status, minutes and seconds left, base and top-off price, base and top-off minutes
        Object[] price = awaitCall("onMachinePriceUpdate");
        assertEquals(3.50, (Double) price[0], 0.001);
        assertEquals(BleController.VendingStatus.ReadyToVend, price[1]);
        // Index 6 is the base minutes, which is 32 for this machine in the backend data.
        assertEquals(32, price[6]);
    }

    @Test
    public void startSessionTakesThePriceAndReportsTheMachineStarted() throws Exception {
        assertTrue(connect());
        assertTrue(reader.startMachineSession(20.00, 60));
        // The reader deducts 3.50, the same cycle price that inquireCyclePrice reports.
        assertEquals(3.50, (Double) awaitCall("onMachineDeductFunds")[0], 0.001);
        Object[] started = awaitCall("onMachineStarted");
        // The machine is reported Busy with 32 at index 2, matching the base minutes of the price
        // answer, and false at index 4.
        assertEquals(BleController.VendingStatus.Busy, started[1]);
        assertEquals(32, started[2]);
        assertEquals(false, started[4]);
    }

    @Test
    public void corruptedFrameIsRefused() throws Exception {
        device.corruptFrameFirst = true; // a refusal with a broken CRC comes before the handshake answer
        assertTrue(connect());
        // connect still succeeds and no onConnectionFailed is recorded, so the bad frame is
        // dropped without ending the connection.
        assertFalse(calls.containsKey("onConnectionFailed"));
    }

    @Test
    public void readerWithAnotherKeyRefusesTheHandshake() throws Exception {
        keyOverride = "FFEEDDCCBBAA99887766554433221100"; // reader 100002's default key
        // connect returns false once the reader refuses the handshake made with the overridden
        // key.
        assertFalse(connect());
        assertEquals(42, ((BluetoothEventListener.GattError) calls.get("onConnectionFailed")[0]).code); // Encryption Key Invalid
        assertTrue(calls.containsKey("onKeyManagerInvalidEncryptionKey"));
    }

    @Test
    public void nakEndsTheCommand() throws Exception {
        device.nak(40);
        assertTrue(connect());
        ObjectHolder result = new ObjectHolder(null);
        // The failing inquiry still leaves a CyclePriceResult in the holder, and its code tells
        // why it failed.
        assertFalse(reader.inquireCyclePrice(result));
        assertEquals(1002, ((BluetoothReader.CyclePriceResult) result.getValue()).code); // NACK_RECEIVED
    }

    @Test
    public void droppedLinkIsReported() throws Exception {
        assertTrue(connect());
        device.dropLink();
        // Waiting for onConnectionLost before the inquiry ensures that the reader has seen the
        // link go down.
        awaitCall("onConnectionLost");
        ObjectHolder result = new ObjectHolder(null);
        assertFalse(reader.inquireCyclePrice(result));
        assertEquals(1004, ((BluetoothReader.CyclePriceResult) result.getValue()).code); // NO_CONNECTION
    }

    /** The start dialog's management-card steps for Dryer 3: its request from the server, the blocks to its reader, the reader's answer to the server. */
    @Test
    public void managementCardGoesToTheReaderAndItsAnswerToTheServer() throws Exception {
        // Takes the session's own record for serial 100003, so the request and the later report
        // use the machine as the session knows it.
        for (Object m : app.getUserSession().getMachines()) if (((Machine106) m).SerialNumber.equals("100003")) machine = (Machine106) m;
        // A second device is advertised for this serial and closed in finally, so a failed
        // assertion does not leave it running.
        StandInReader dryer = StandInReader.fromData(Paths.get("stubs/backend-data.json"), "100003");
        dryer.advertise();
        try {
            ObjectHolder request = new ObjectHolder(null);
            app.getUserSession().getManagementCardRequest(machine, request);
            assertTrue(connect());
            assertTrue(reader.sendManagementCard((byte[]) request.getValue()));
            assertEquals(2, calls.get("onManagementCardFragment")[0]); // the last of two 128-byte blocks
            byte[] answer = (byte[]) calls.get("onManagementCardResultData")[0];
            assertTrue(calls.containsKey("onManagementMachineSetupCard"));
            // The reader's answer is reported with error code -1, and the server records that same
            // -1 as ErrorCode.
            app.getUserSession().reportManagementCardResult(machine, new Date(), answer, -1);
            com.google.gson.JsonObject result = backend.server.getManagementCardResults().get(0);
            assertEquals(7, result.get("Index").getAsInt());
            assertEquals(-1, result.get("ErrorCode").getAsInt());
            // the reader's answer holds the first 16 bytes of the card it took
            assertTrue(result.get("ResultBin").getAsString().toUpperCase().contains("0102030405060708090A0B0C0D0E0F10"));
        } finally {
            dryer.close();
        }
    }

    @Test
    public void nakedManagementCardBlockEndsTheCard() throws Exception {
        device.nak(10);
        assertTrue(connect());
        // 256 bytes make two 128-byte blocks, and sendManagementCard returns false once the first
        // block is refused.
        assertFalse(reader.sendManagementCard(new byte[256]));
        assertEquals(1, calls.get("onManagementCardFragment")[0]); // stopped at the first block
        // The refused block reaches the management-card listener as an unknown error.
        assertTrue(calls.containsKey("onManagementCardUnknownError"));
    }
}
