/*
 * Tests starting a machine through its Bluetooth card reader, from the details dialog's start
 * button. Each test starts with Bluetooth, location and the scan permissions available, then
 * changes one condition: the reader not advertising, a failing start, a dropped link, Bluetooth or
 * location off, or the scan permission refused. The reader is built from the same backend data as
 * the server for serial 100004, so the price it reports and the charge the server records agree.
 * The app gets the same flow as a real reader: it scans, connects, asks the price, then asks for a
 * deduct that the server charges to the card.
 */
package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.content.pm.PackageManager;
import android.view.View;


import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.notificationpermissions.activities.NotificationPermissionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.util.List;

import stubs.reader.StandInReader;
import testing.AppTest;
import testing.Backend;

/** A vend through the machine's Bluetooth card reader (the stand-in reader), from the details dialog's start button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class ReaderVendTest extends AppTest {
    /**
     * The reader for the machine under test, opened fresh in each setUp and closed in tearDown;
     * tests set its fields before calling advertise.
     */
    private StandInReader reader;

    /**
     * Turns on every condition the Bluetooth path checks, so the app can reach the scan without
     * stopping to ask.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only the adapter state is set here; tests that need Bluetooth off set STATE_OFF again
        // before opening the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The reader answers as the machine with serial 100004, using that machine's price and
        // minutes from the shared backend data.
        reader = StandInReader.fromData(Paths.get("stubs/backend-data.json"), "100004");
    }

    @After
    public void tearDown() {
        // The data store is disconnected before the reader is closed, so the app does not see a
        // dropped link while the test is ending.
        app.getDataStore().disconnect();
        reader.close();
    }

    /**
     * Logs in with a fixed account, then opens the main screen; the login must come first so the
     * screen loads that user's machines.
     */
    private MainActivity open() {
        logIn("alice@example.com", "alice-pass");
        return openMain();
    }

    /** The start-machine screen of Stack 4 (Bluetooth only) or another machine, from the details dialog's start button. */
    private DialogFragmentStartMachine start(MainActivity main) throws Exception {
        return start(main, "Stack 4");
    }

    /**
     * Uses the group label "All machines (6)", so the label must be the name of a row in that
     * list.
     */
    private DialogFragmentStartMachine start(MainActivity main, String label) throws Exception {
        return WebVendTest.start(main, label, "All machines (6)");
    }

    @Test
    public void aReaderVendTakesThePriceOffTheCardAndStartsTheMachine() throws Exception {
        // The reader advertises before the screen opens, so the first scan finds it.
        reader.advertise();
        MainActivity main = open();
        DialogFragmentStartMachine start = start(main);
        // Found by name, connected, handshake and price inquiry: the reader's price shown, its session opened with the balance.
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.00"));
        // The reader's deduct request is charged to the card; the started stack asks which pocket.
        View top = dialogText("Top");
        // The card's 25.00 already shows 22.00 once the pocket question appears, so the 3.00 was
        // charged at the deduct request, before the start.
        assertEquals(22.00, backend.server.getCardBalance("c0000000-0000-4000-8000-000000000001"), 0.001);
        top.performClick();
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("The machine has started."));
        // The reader's deduct and start leave the machine on the server with 30 minutes.
        assertEquals(30, backend.server.getMinutesRemaining("100004")); // OfflineMachine2
        WebVendTest.press(start, R.id.start_button_close);
        // Closing the screen starts the notification permission screen; the test sends back
        // RESULT_OK for it, as the system would.
        Intent permission = Backend.nextStarted(app);
        assertEquals(NotificationPermissionsActivity.class.getName(), permission.getComponent().getClassName());
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        Backend.await(() -> WebVendTest.texts(main.findViewById(R.id.main_header)).contains("$22.00"));
        List<String> list = WebVendTest.texts(main.findViewById(R.id.main_nav_host));
        // In the flattened text of the list, the status is read three entries after the row's
        // label, so this depends on the order of the row's views.
        assertEquals("In use", list.get(list.indexOf("Stack 4") + 3));
    }

    @Test
    public void aStartErrorRefundsTheCharge() throws Exception {
        // The reader fails the start after the charge, which sends the app down its refund path.
        reader.failStart = true;
        reader.advertise();
        start(open());
        // The deduct request charged 3.00, the start error gives it back.
        Backend.await(() -> backend.server.getOfflineVends().size() == 2);
        assertEquals(-3.00, backend.server.getOfflineVends().get(1).get("Amount").getAsDouble(), 0.001);
        Backend.await(() -> backend.server.getCardBalance("c0000000-0000-4000-8000-000000000001") == 25.00);
    }

    @Test
    public void aReaderNotFoundIsLoggedAndOffersTheRetry() throws Exception {
        // The reader never advertised, so the first scan fails and code 80000 becomes the first
        // vend-log entry.
        DialogFragmentStartMachine start = start(open());
        Backend.await(() -> backend.server.getVendLog().size() > 0);
        assertEquals(80000, backend.server.getVendLog().get(0).get("ErrorCode").getAsInt());
        // Nearer the reader: the retry finds it and shows its price.
        reader.advertise();
        WebVendTest.press(start, R.id.start_button_retry_closer);
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.00"));
    }

    @Test
    public void aDroppedLinkIsLoggedAndOffersTheRetry() throws Exception {
        // The start press is delayed by a minute, so the link is still open when the test drops
        // it.
        reader.startPressMillis = 60_000; // the session stays open, waiting for the machine's start button
        reader.advertise();
        DialogFragmentStartMachine start = start(open());
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.00"));
        reader.dropLink();
        Backend.await(() -> backend.server.getVendLog().size() > 0);
        // Code 80002 is logged for the dropped link, and no other entry comes first.
        assertEquals(80002, backend.server.getVendLog().get(0).get("ErrorCode").getAsInt());
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("Press Retry to connect again."));
    }

    @Test
    public void bluetoothOffIsTurnedOnByTheEnableRequest() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        reader.advertise();
        MainActivity main = open();
        DialogFragmentStartMachine start = start(main);
        dialogText("Bluetooth is turned off. Turn it on to start the machine?");
        dialogText("Yes").performClick();
        // The "Yes" answer asks the system to enable Bluetooth; nothing acts on that request here,
        // so the test turns the adapter on itself before sending RESULT_OK.
        Intent enable = Backend.nextStarted(app);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.00"));
    }

    @Test
    public void locationOffIsTurnedOnFromItsDialog() throws Exception {
        LocationManager location = app.getSystemService(LocationManager.class);
        // Only the GPS provider is turned off; setUp had turned it on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        reader.advertise();
        MainActivity main = open();
        DialogFragmentStartMachine start = start(main);
        dialogText("Location is turned off. Turn it on so Laundry can find the machine's reader?");
        dialogText("Yes").performClick();
        Intent settings = Backend.nextStarted(app);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The provider is turned back on before the result comes back, so the app finds location
        // on when it checks again.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.00"));
    }

    /** The scan permission refused when the machine starts by Bluetooth only: its dialog, whose OK closes the start screen. */
    @Test
    public void aRefusedPermissionShowsItsDialog() throws Exception {
        // Stack 4 has no web vend to fall back on, so refusing the scan leaves only the
        // explanation dialog.
        DialogFragmentStartMachine start = refuseScan("Stack 4");
        dialogText("Laundry needs permission to scan for nearby devices to find the machine's reader.");
        dialogText("OK").performClick();
        Backend.await(() -> !start.isAdded());
    }

    /** Washer 1 takes both: the scan permission refused, the web vend takes over. */
    @Test
    public void aRefusalFallsBackToTheWebVend() throws Exception {
        // Washer 1 can also be started over the web, so the refusal moves the screen to the web
        // price, 3.50 less 10 %.
        DialogFragmentStartMachine start = refuseScan("Washer 1");
        Backend.await(() -> WebVendTest.texts(start.getView()).contains("$3.15")); // the web price, less the card's 10 %
        Backend.await(() -> start.getView().findViewById(R.id.start_button_start).isEnabled());
    }

    /** The machine's start screen, with the Bluetooth scan permission asked for and refused. */
    private DialogFragmentStartMachine refuseScan(String label) throws Exception {
        // The scan permission is denied after setUp granted it, so the app has to ask for it
        // again.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = open();
        DialogFragmentStartMachine start = start(main, label);
        // Waits for the activity's permission request; the test answers it below, since nothing
        // else will.
        ShadowActivity.PermissionsRequest request = Backend.await(() -> shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        // The result is delivered straight to the activity with one DENIED entry, matching the one
        // permission that was checked.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        return start;
    }
}
