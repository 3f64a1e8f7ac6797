/*
 * Tests the main screen after login in a fixed 360 by 800 dp window: the store info page, the
 * settings list and the options-menu items that start other activities. setUp logs in the same
 * account before every test, and each test opens the main screen through openMain. Starts and list
 * layouts happen asynchronously, so started and the settings helpers poll until the intent or the
 * rows exist. Results of started activities are fed back with receiveResult to check how
 * MainActivity reacts to them.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.fragments.MainScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.maps.MapRendererStandIn;
import testing.AppTest;
import testing.Backend;
import testing.TestSetup;

/** The main screen's other pages and the screens its options menu opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainMenuTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        logIn("alice@example.com", "alice-pass");
    }

    /**
     * Polls until the activity records a started intent; getNextStartedActivity removes the intent
     * it returns, so successive calls see successive starts in order.
     */
    private static Intent started(Activity by) throws Exception {
        return Backend.await(() -> Shadows.shadowOf(by).getNextStartedActivity());
    }

    @Test
    public void storeInfoShowsTheStoreCallsAndMailsItAndMapsIt() throws Exception {
        MainActivity main = openMain();
        // clickMenuItem reports whether the item was handled; the assertion makes a missing
        // handler fail here.
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.nav_fragment_location));
        TextView info = Backend.await(() -> main.findViewById(R.id.storeInfoText));
        // The text is filled after a load, so it is polled until non-empty; it must hold the
        // store's name, description and contact address but not the signed-in user's address.
        String text = Backend.await(() -> info.getText().length() > 0 ? info.getText().toString() : null);
        assertTrue(text, text.contains("Maple Street Laundromat") && text.contains("Five machines in two rooms.")
                && text.contains("store@maple-laundry.example") && !text.contains("alice@example.com"));

        // Each button starts an outside intent: call opens the dialer, feedback a mailto URI to
        // the store's address.
        main.findViewById(R.id.callButton).performClick();
        assertEquals(Intent.ACTION_DIAL, started(main).getAction());
        main.findViewById(R.id.feedbackButton).performClick();
        assertEquals(Uri.parse("mailto:store@maple-laundry.example"), started(main).getData());

        // The marker appears once the map is ready; its position must match the store's
        // coordinates within 1e-9.
        Backend.await(() -> !MapRendererStandIn.markers().isEmpty());
        assertEquals(39.799, MapRendererStandIn.markers().get(0).options.getPosition().latitude, 1e-9);
        assertEquals(-89.644, MapRendererStandIn.markers().get(0).options.getPosition().longitude, 1e-9);
    }

    /**
     * Returns the switch in the second row of the settings list, yielding null so that the await
     * keeps polling while the list is absent or has fewer than two rows laid out.
     */
    private static SwitchCompat endOfCycle(MainActivity main) throws Exception {
        return Backend.await(() -> {
            RecyclerView list = main.findViewById(R.id.settings_list);
            return list == null || list.getChildCount() < 2 ? null : (SwitchCompat) list.getChildAt(1).findViewById(R.id.switch_toggle);
        });
    }

    @Test
    public void settingsToggleIsKeptAfterARestart() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.nav_settings).performClick();
        SwitchCompat toggle = endOfCycle(main);
        boolean was = toggle.isChecked();
        toggle.performClick();
        // The click must change the value saved by the data helper at once, not only the switch's
        // state.
        assertEquals(!was, app.getDataHelper().isEndOfCycle());
        main.onBackPressed();
        // Back must return to the machine list before the restart.
        MainScreenTest.listShows(main, "All machines (6)");

        // newProcess starts a new app process, so reading the toggle after reopening shows that
        // the value was stored and not just held in memory.
        TestSetup.newProcess();
        MainActivity again = openMain();
        again.findViewById(R.id.nav_settings).performClick();
        assertEquals(!was, endOfCycle(again).isChecked());
    }

    /**
     * Scrolls toward the last row, then clicks the first laid-out row whose title matches; the
     * await repeats until a matching row's performClick reports a listener ran.
     */
    private static void clickSetting(MainActivity main, String title) throws Exception {
        RecyclerView list = Backend.await(() -> main.findViewById(R.id.settings_list));
        Backend.await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.title_menu_button);
                if (t != null && t.getText().toString().equals(title) && list.getChildAt(i).performClick()) return true;
            }
            return false;
        });
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.nav_settings).performClick();
        clickSetting(main, main.getString(R.string.SETTINGS_ITEM_ABOUT));
        // The About dialog is the latest dialog shown; its message has the name and version on two
        // lines.
        Dialog about = Backend.await(ShadowDialog::getLatestDialog);
        assertEquals("Laundry\nVersion 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deletedAccountStartsOverAtTheLogIn() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.nav_settings).performClick();
        // The settings item titled with SETTINGS_ITEM_PREFERENCES_FILTERS is the one that opens
        // DeleteAccountWebActivity; a RESULT_OK from it must send the app to Splash and sign the
        // user out.
        clickSetting(main, main.getString(R.string.SETTINGS_ITEM_PREFERENCES_FILTERS));
        Intent delete = started(main);
        assertEquals(DeleteAccountWebActivity.class.getName(), delete.getComponent().getClassName());
        Shadows.shadowOf(main).receiveResult(delete, Activity.RESULT_OK, null);
        assertEquals(SplashActivity.class.getName(), started(main).getComponent().getClassName());
        assertFalse(app.getUserSession().isLoggedIn());
    }

    @Test
    public void menuOpensTheOtherScreens() throws Exception {
        MainActivity main = openMain();
        // Each start is consumed before the next item is clicked, so every assertion reads the
        // intent of the item just clicked.
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_change_location);
        assertEquals(ChangeLocationActivity.class.getName(), started(main).getComponent().getClassName());
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_refer);
        assertEquals(ReferralCodeActivity.class.getName(), started(main).getComponent().getClassName());
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_link_account);
        assertEquals(LinkAccountToLocationActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void aScannedMachineOpensItsDetails() throws Exception {
        MainActivity main = openMain();
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_scan_machine);
        Intent scan = started(main);
        assertEquals(ScanMachineActivity.class.getName(), scan.getComponent().getClassName());
        // A RESULT_OK scan result with serial and label extras must make MainActivity show the
        // fragment tagged DialogFragmentMachineDetails, whose window text includes the label.
        Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SerialNumber", "100003").putExtra("Label", "Dryer 3"));
        DialogFragment details = Backend.await(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentMachineDetails"));
        Backend.await(() -> details.getDialog() != null
                && MainScreenTest.texts(details.getDialog().getWindow().getDecorView(), new ArrayList<>()).contains("Dryer 3"));
    }
}
