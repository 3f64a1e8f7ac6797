/*
 * Checks the main screen after log-in: category rows and their counts, drilling into a group,
 * search, pull-to-refresh and banner refresh, overlapping reloads, flat mode, the details dialog
 * and its buttons, and the header. Screens are read by walking the view tree for visible texts.
 * Rows are tapped with real touch events after scrolling the RecyclerView position by position,
 * because rows off screen have no child view. Waits go through Backend.await, which the helpers
 * feed with null until the expected state appears. Several helpers are static and are shared with
 * MachineTrackingTest.
 */
package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.activities.AddValueActivity;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import testing.AppTest;
import testing.Backend;
import testing.TestSetup;

/** The main screen as the app opens it after log-in: the machine list, its details dialog, the header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest extends AppTest {
    /**
     * Logs in and opens the main activity directly, skipping the start screens.
     */
    private MainActivity open(String email, String password) throws Exception {
        logIn(email, password);
        return openMain();
    }

    public static List<String> texts(View v, List<String> out) {
        // Only views actually shown are read, so texts of hidden or collapsed views can't make a
        // row look present.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The machine list's texts, once it shows the given one. */
    public static List<String> listShows(MainActivity main, String text) throws Exception {
        // Returns null while the list is missing or lacks the text, which keeps Backend.await
        // polling. Once the text appears it returns every visible text of the list for further
        // checks.
        return Backend.await(() -> {
            RecyclerView list = main.findViewById(R.id.recycler_view_machine_list);
            List<String> t = list == null ? null : texts(list, new ArrayList<>());
            return t != null && t.contains(text) ? t : null;
        });
    }

    /** A finger's tap on the list row that shows the text (scrolled to first). */
    static void tapRow(MainActivity main, String text) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view_machine_list);
        View row = Backend.await(() -> {
            // Each position is scrolled to and laid out before the children are searched, so a row
            // off screen gets a view.
            for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                // Measuring and laying out by hand at the list's current size makes the scroll
                // take effect now instead of on a later frame.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                for (int i = 0; i < list.getChildCount(); i++)
                    if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) return list.getChildAt(i);
            }
            return null;
        });
        // Row coordinates are relative to the list, which is what the list's own
        // dispatchTouchEvent expects; aiming at the centre keeps clear of the row's edges.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and then an up at the same point 50 ms later read as a tap and go through the
        // list's touch handling as a finger would.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Machine106 machine(String label) {
        for (Object m : app.getUserSession().getMachines()) if (((Machine106) m).Label.equals(label)) return (Machine106) m;
        // A missing label fails with the label as the message.
        throw new AssertionError(label);
    }

    static DialogFragment details(MainActivity main) throws Exception {
        return Backend.await(() -> {
            DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentMachineDetails");
            // Waiting for the resumed state, not just the tag, means the dialog's views are ready.
            return d != null && d.isResumed() ? d : null;
        });
    }

    @Test
    public void categoriesCountTheLocationsMachines() throws Exception {
        List<String> shown = listShows(open("alice@example.com", "alice-pass"), "All machines (6)");
        // Six machines at the location, counted by state, by type and by room.
        assertTrue(shown.containsAll(List.of("Available (4)", "Washers (3)", "Dryers (3)", "Back room (4)", "Front room (2)")));
    }

    @Test
    public void tappingAGroupShowsItsMachinesAndBackReturnsToTheGroups() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        tapRow(main, "Front room (2)");
        List<String> shown = listShows(main, "Washer 2");
        assertTrue(shown.contains("Washer 1"));
        assertFalse(shown.contains("Dryer 3"));

        // Back first leaves the group, so the activity must not finish.
        main.onBackPressed();
        listShows(main, "Front room (2)");
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchFiltersByLabelAndBackClearsIt() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        listShows(main, "All machines (6)");
        SearchView search = main.findViewById(R.id.search_view);
        search.requestFocus();
        // Passing false leaves the query unsubmitted, so filtering must happen as the text
        // changes.
        search.setQuery("dryer", false);
        List<String> shown = Backend.await(() -> {
            List<String> t = texts(main.findViewById(R.id.recycler_view_machine_list), new ArrayList<>());
            // Requiring both a dryer and the absence of a washer proves the filter has been
            // applied, not just that the list still shows everything.
            return t.contains("Dryer 5") && !t.contains("Washer 1") ? t : null;
        });
        assertTrue(shown.contains("Dryer 3"));

        // Back clears the search before anything else, bringing back the group rows.
        main.onBackPressed();
        listShows(main, "All machines (6)");
        assertEquals("", ((SearchView) main.findViewById(R.id.search_view)).getQuery().toString());
    }

    @Test
    public void pullToRefreshShowsTheNewState() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        listShows(main, "Available (4)");
        Machine106 washer = machine("Washer 1");
        // The backend now has the washer running, but the list shows the old state until it
        // refreshes.
        assertEquals(UserSession.VendResult.Success, app.getUserSession().startMachine(washer));
        // Waiting until no refresh is running keeps an earlier one from racing the pull.
        Backend.await(TestSetup::refreshIdle);

        // The pull itself is drawn by the library's animation, which the host never runs: its listener is called.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_items))).onRefresh();
        // One available machine fewer shows that the refresh read the new state.
        listShows(main, "Available (3)");
    }

    @Test
    public void aRefreshWithNoScreenToShowItLeavesTheNextOneFree() throws Exception {
        logIn("alice@example.com", "alice-pass");
        // No screen is open, so the refresh's dialog has nowhere to show.
        FutureTask<Boolean> first = new FutureTask<>(app::refreshWithDialog), next = new FutureTask<>(app::tryRefreshAll);
        new Thread(first).start();
        // With no screen to show its dialog, the dialog refresh gives up and returns false.
        assertFalse(Backend.await(() -> first.isDone() ? first : null).get());
        new Thread(next).start();
        // The next refresh still succeeds, so the failed one did not leave refreshing blocked.
        assertTrue(Backend.await(() -> next.isDone() ? next : null).get());
    }

    @Test
    public void twoReloadsAtOnceListEachGroupOnce() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        listShows(main, "All machines (6)");
        FragmentMachines machines = MachineTrackingTest.findMachines(main);
        // Row count before the reloads; a group listed twice would raise it.
        int rows = ((RecyclerView) main.findViewById(R.id.recycler_view_machine_list)).getAdapter().getItemCount();
        // Two events, as a tracked machine's and a refresh's, each reload the list on a worker thread.
        List<Thread> events = List.of(new Thread(() -> machines.handle(new app.laundry2.EventHandler.Event(1))),
                new Thread(() -> machines.handle(new app.laundry2.EventHandler.Event(0))));
        events.forEach(Thread::start);
        // Both reloads are under way before the main thread answers either.
        while (!events.stream().allMatch(t -> t.getState() == Thread.State.WAITING
                && java.util.Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("runOnActivityAndWait")))) Thread.sleep(10);
        // Running the main looper now answers both waiting threads.
        Backend.idle();
        // Then both list-refresh threads must be parked at the same moment, so their work truly
        // overlaps before they finish.
        while (Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Refresh Machine Item List")
                && (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.BLOCKED)).count() < 2) Thread.sleep(10);
        Backend.await(() -> events.stream().noneMatch(Thread::isAlive));
        // The same count as before: each group is listed once even after two overlapping reloads.
        assertEquals(rows, ((RecyclerView) main.findViewById(R.id.recycler_view_machine_list)).getAdapter().getItemCount());
    }

    @Test
    public void flatModeListsTheMachinesThemselves() throws Exception {
        List<String> shown = listShows(open("dan@example.com", "dan-pass"), "Washer A");
        // In flat mode there are no group rows; the list shows the machines directly.
        assertFalse(shown.stream().anyMatch(s -> s.startsWith("All machines")));
    }

    /** Opens a machine's details from the "All machines" group. */
    private DialogFragment openDetails(MainActivity main, String label) throws Exception {
        tapRow(main, "All machines (6)");
        tapRow(main, label);
        return details(main);
    }

    private static void press(DialogFragment dialog, int button) {
        dialog.requireDialog().findViewById(button).performClick();
        // The dialog acts on the click a moment later.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    @Test
    public void detailsShowTheMachineAndCancelClosesThem() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        DialogFragment dialog = openDetails(main, "Washer 2");
        List<String> shown = Backend.await(() -> {
            List<String> t = texts(dialog.requireDialog().getWindow().getDecorView(), new ArrayList<>());
            return t.contains("Washer 2") ? t : null;
        });
        // The track button must be visible for this machine.
        assertTrue(dialog.requireDialog().findViewById(R.id.vend_machine_finish_session).isShown());
        press(dialog, R.id.vend_machine_cancel);
        // Cancel removes the dialog fragment, not just its window.
        Backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("DialogFragmentMachineDetails") == null);
    }

    @Test
    public void startGoesToTheStartMachineScreen() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        press(openDetails(main, "Washer 1"), R.id.vend_machine_dispatch);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
        // Start navigates the nav host to the laundry destination.
        Backend.await(() -> host.getNavController().getCurrentDestination().getId() == R.id.nav_activity_laundry);
    }

    @Test
    public void requestServiceOpensItsDialog() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        // The button with the forget id is the one that opens request service.
        press(openDetails(main, "Washer 1"), R.id.vend_machine_forget);
        Backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("DialogFragmentRequestService"));
    }

    @Test
    public void trackFollowsTheBusyMachine() throws Exception {
        // Granting the permission beforehand lets tracking go on without a permission request.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The device's WorkManager, which the manifest's start-up provider gives the app there.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        MainActivity main = open("alice@example.com", "alice-pass");
        press(openDetails(main, "Washer 2"), R.id.vend_machine_finish_session);
        main.onBackPressed();
        // The tracked group row appears with a count of one.
        listShows(main, app.getString(R.string.category_unique, 1));
    }

    @Test
    public void headerShowsTheCardAndAddCashOpensAddValue() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        List<String> shown = Backend.await(() -> {
            List<String> t = texts(main.findViewById(R.id.main_header), new ArrayList<>());
            // Waiting for a "2" text means the header has filled in. The card number may be shown
            // with or without a hyphen.
            return t.contains("2") ? t : null;
        });
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains("4000123") || s.contains("400-0123")));
        main.findViewById(R.id.addCashButton).performClick();
        assertEquals(AddValueActivity.class.getName(), Backend.nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void bannerTapRefreshes() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        listShows(main, "Available (4)");
        assertEquals(UserSession.VendResult.Success, app.getUserSession().startMachine(machine("Washer 1")));
        Backend.await(TestSetup::refreshIdle);
        ((View) main.findViewById(R.id.logo_image).getParent()).performClick();
        listShows(main, "Available (3)");
    }

    @Test
    public void allMachinesListsSplitHalvesApartWithPinnedMachinesFirst() throws Exception {
        MainActivity main = open("alice@example.com", "alice-pass");
        tapRow(main, "All machines (6)");
        RecyclerView list = main.findViewById(R.id.recycler_view_machine_list);
        List<String> order = Backend.await(() -> {
            List<String> labels = new ArrayList<>();
            // The adapter's current list holds sort keys. Null is returned until every entry is
            // one and all six are present.
            for (Object key : ((b2.MachineItemListAdapter) list.getAdapter()).getCurrentList()) {
                if (!(key instanceof app.laundry.MachineSortKey)) return null;
                Machine106 m = ((app.laundry.MachineSortKey) key).getMachine();
                // Split halves are named by SplitLabel; a star marks a blocked machine.
                labels.add((m instanceof com.rentedex.laundrylink.defs.SplitMachine ? ((com.rentedex.laundrylink.defs.SplitMachine) m).SplitLabel : m.Label)
                        + (MachineHelper.isBlocked(m) ? "*" : ""));
            }
            return labels.size() == 6 ? labels : null;
        });
        // Dryer 5 (offline) is pinned; Stack 4 is listed as its two halves, the alt one first.
        assertEquals(List.of("Dryer 5*", "Dryer 3", "Stack 4 (Alt)", "Stack 4", "Washer 1", "Washer 2"), order);
    }
}
