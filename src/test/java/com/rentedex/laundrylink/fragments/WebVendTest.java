package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.notificationpermissions.activities.NotificationPermissionsActivity;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util.ObjectHolder;
import laundry.MachineTracker;
import testing.Backend;
import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class WebVendTest {
    private SharedApplication app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        TestSetup.host(app);
        TestSetup.newProcess();
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private MainActivity open(String email, String password) {
        assertEquals(UserSession.LoginStatus.Success, app.getUserSession().login(email, password, new ObjectHolder<>(null)));
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** The start-machine screen, from the details dialog's start button. */
    private DialogFragmentStartMachine start(MainActivity main, String label) throws Exception {
        return start(main, label, "All machines (6)");
    }

    private DialogFragmentStartMachine start(MainActivity main, String label, String group) throws Exception {
        MachineTrackingTest.tapRow(main, group);
        MachineTrackingTest.tapRow(main, label);
        MachineTrackingTest.click(Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.vend_machine_dispatch) != null ? d : null;
        }), R.id.vend_machine_dispatch);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        return Backend.await(() -> {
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

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        MachineTrackingTest.dump(v, out);
        return out;
    }

    /** The button once it is shown and enabled, pressed. */
    private static void press(DialogFragmentStartMachine start, int id) throws Exception {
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
        Backend.await(() -> texts(start.getView()).contains("$3.15"));
        press(start, R.id.start_button_start);
        press(start, R.id.start_button_close);
        // Closed: back on the list; the vend is waited for, its pocket tracked once the permission screen returns.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        Backend.await(() -> host.getNavController().getCurrentDestination().getId() == R.id.nav_fragment_machines);
        Intent permission = Backend.nextStarted(app);
        assertEquals(NotificationPermissionsActivity.class.getName(), permission.getComponent().getClassName());
        Shadows.shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        Backend.await(() -> MachineTracker.findTracked("100001", false, false));
        // 3.50 less the card's 10 %: the header shows the new balance, the list the machine busy.
        Backend.await(() -> texts(main.findViewById(R.id.main_header)).contains("$21.85"));
        List<String> list = texts(main.findViewById(R.id.main_nav_host));
        assertEquals("In use", list.get(list.indexOf("Washer 1") + 3));
        assertEquals(1, app.getUserSession().getRateCounters().TotalVends);
        assertNull(MachineHelper.getTrackedMachine());
    }

    @Test
    public void aReaderTheServerCannotReachIsReported() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        DialogFragmentStartMachine start = start(main, "Dryer 5");
        Backend.await(() -> alert(app.getString(R.string.start_machine_offline_title)));
    }
}
