/*
 * Tests of the screen that starts a machine over the web service, opened from a machine's details
 * dialog. Its static helpers open that screen, flatten a view's visible texts and press a button
 * once it is ready; ReaderVendTest uses them too. The tests cover a paid vend, a reader the server
 * cannot reach, a card below the price, a top-off on a dryer that is already running, and the cap
 * on the vend counter. Prices shown are the machine's price less the card's 10 %.
 */
package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.notificationpermissions.activities.NotificationPermissionsActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import laundry.MachineTracker;
import testing.AppTest;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class WebVendTest extends AppTest {
    private MainActivity open(String email, String password) {
        logIn(email, password);
        return openMain();
    }

    /** The start-machine screen, from the details dialog's start button. */
    private DialogFragmentStartMachine start(MainActivity main, String label) throws Exception {
        // Uses "All machines (6)" as the group, so every machine can be found by its label.
        return start(main, label, "All machines (6)");
    }

    /**
     * Taps the group row and then the machine's row, presses the dispatch button in the details
     * dialog once it is showing, and returns the start screen once its view exists.
     */
    static DialogFragmentStartMachine start(MainActivity main, String label, String group) throws Exception {
        MainScreenTest.tapRow(main, group);
        MainScreenTest.tapRow(main, label);
        MachineTrackingTest.click(Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing and has the dispatch button counts, so an earlier
            // dialog that is still the latest one is skipped.
            return d != null && d.isShowing() && d.findViewById(R.id.vend_machine_dispatch) != null ? d : null;
        }), R.id.vend_machine_dispatch);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        return Backend.await(() -> {
            // The start screen is a child of the nav host, so it is looked up in the host's child
            // fragment manager, not the activity's.
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments())
                if (f instanceof DialogFragmentStartMachine && f.getView() != null) return (DialogFragmentStartMachine) f;
            return null;
        });
    }

    /** A dialog over the screen shows that text. */
    private static boolean alert(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    /**
     * Collects the texts under the view with MachineTrackingTest.dump, in the order dump visits
     * them.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        MachineTrackingTest.dump(v, out);
        return out;
    }

    /** The button once it is shown and enabled, pressed. */
    static void press(DialogFragmentStartMachine start, int id) throws Exception {
        // Waits until the button is both shown and enabled, so a click on a button that is still
        // loading is not lost.
        View button = Backend.await(() -> {
            View b = start.getView().findViewById(id);
            return b.isShown() && b.isEnabled() ? b : null;
        });
        button.performClick();
    }

    @Test
    public void aWebVendTakesThePriceOffTheCard() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        DialogFragmentStartMachine start = start(main, "Washer 1");
        // 3.50 less 10 % gives 3.15.
        Backend.await(() -> texts(start.getView()).contains("$3.15"));
        press(start, R.id.start_button_start);
        press(start, R.id.start_button_close);
        // Closed: back on the list; the vend is waited for, its pocket tracked once the permission screen returns.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        Backend.await(() -> host.getNavController().getCurrentDestination().getId() == R.id.nav_fragment_machines);
        // Closing the screen starts the notification permission screen; its RESULT_OK is what
        // leads to the machine being tracked.
        Intent permission = Backend.nextStarted(app);
        assertEquals(NotificationPermissionsActivity.class.getName(), permission.getComponent().getClassName());
        Shadows.shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        Backend.await(() -> MachineTracker.findTracked("100001", false, false));
        // 3.50 less the card's 10 %: the header shows the new balance, the list the machine busy.
        Backend.await(() -> texts(main.findViewById(R.id.main_header)).contains("$21.85"));
        List<String> list = texts(main.findViewById(R.id.main_nav_host));
        assertEquals("In use", list.get(list.indexOf("Washer 1") + 3));
        assertEquals(1, app.getUserSession().getRateCounters().TotalVends);
        // Once the machine has been tracked, no tracked machine is left pending.
        assertNull(MachineHelper.getTrackedMachine());
    }

    @Test
    public void aReaderTheServerCannotReachIsReported() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        DialogFragmentStartMachine start = start(main, "Dryer 5");
        // Dryer 5's reader cannot be reached by the server, so the screen shows the offline alert.
        Backend.await(() -> alert(app.getString(R.string.start_machine_offline_title)));
    }

    @Test
    public void aCardBelowThePriceIsRefusedByTheDialog() throws Exception {
        // Fay's card holds $2.00, Washer 1 costs $3.50: the dialog refuses before any VirtualVend.
        MainActivity main = open("fay@example.com", "fay-pass");
        DialogFragmentStartMachine start = start(main, "Washer 1");
        Backend.await(() -> texts(start.getView()).contains("$3.50"));
        press(start, R.id.start_button_start);
        // The full 3.50 is shown; the card holds less, so pressing start shows the
        // insufficient-funds message.
        Backend.await(() -> texts(start.getView()).contains(app.getString(R.string.start_insufficient_funds_title)));
        press(start, R.id.start_button_close);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        Backend.await(() -> host.getNavController().getCurrentDestination().getId() == R.id.nav_fragment_machines);
        // The balance is unchanged and the washer has no minutes, so nothing was charged and the
        // machine was not started.
        assertEquals(2.00, backend.server.getCardBalance("c0000000-0000-4000-8000-000000000005"), 0);
        assertEquals(0, backend.server.getMinutesRemaining("100001"));
    }

    @Test
    public void aBusyDryerGetsOneTopOffOverTheWebService() throws Exception {
        logIn("alice@example.com", "alice-pass");
        // Starts Dryer 3 on the server before the screen opens, so the screen offers a top-off
        // rather than a new cycle.
        for (Object m : app.getUserSession().getMachines())
            if (((Machine106) m).Label.equals("Dryer 3"))
                assertEquals(UserSession.VendResult.Success, app.getUserSession().startMachine((Machine106) m));
        MainActivity main = openMain();
        DialogFragmentStartMachine start = start(main, "Dryer 3");
        // One top-off at a time: its price (0.25 less 10 %) and minutes, the quantity buttons hidden.
        Backend.await(() -> texts(start.getView()).contains("$0.23"));
        assertTrue(texts(start.getView()).contains(app.getString(R.string.start_extra_minutes, 8)));
        assertFalse(start.getView().findViewById(R.id.start_button_more).isShown());
        assertFalse(start.getView().findViewById(R.id.start_button_less).isShown());
        press(start, R.id.start_button_start);
        press(start, R.id.start_button_close);
        // 25.00 - 1.58 - 0.23; 30 minutes + 8.
        Backend.await(() -> backend.server.getCardBalance("c0000000-0000-4000-8000-000000000001") == 23.19);
        assertEquals(38, backend.server.getMinutesRemaining("100003"));
        // The permission screen's result has to come back before the tracked machine is cleared.
        Shadows.shadowOf(main).receiveResult(Backend.nextStarted(app), Activity.RESULT_OK, null);
        Backend.await(() -> MachineHelper.getTrackedMachine() == null);
    }

    @Test
    public void theVendCounterStaysAtItsCapOfTwo() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        RateCounters103 counters = app.getUserSession().getRateCounters();
        // The counter is saved at 2 before the vend, so the vend must leave it at 2 rather than
        // raise it to 3.
        counters.TotalVends = 2;
        app.getUserSession().saveRateCounters(counters);
        DialogFragmentStartMachine start = start(main, "Washer 1");
        press(start, R.id.start_button_start);
        press(start, R.id.start_button_close);
        // Waits until the server shows minutes on the washer, so the vend has finished before the
        // counter is read.
        Backend.await(() -> backend.server.getMinutesRemaining("100001") > 0);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        Backend.await(() -> host.getNavController().getCurrentDestination().getId() == R.id.nav_fragment_machines);
        Shadows.shadowOf(main).receiveResult(Backend.nextStarted(app), Activity.RESULT_OK, null);
        Backend.await(() -> MachineHelper.getTrackedMachine() == null);
        assertEquals(2, app.getUserSession().getRateCounters().TotalVends);
    }
}
