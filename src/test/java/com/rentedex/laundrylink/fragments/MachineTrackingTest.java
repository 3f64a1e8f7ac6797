/*
 * Exercises machine tracking end to end: opening a machine's details, the notification permission
 * request, the WorkManager job that posts a countdown notification, swiping it away, split stacks
 * with two pockets, and tracking after a vend. Every test logs in during setup and reaches the
 * list through MainScreenTest's tapping helpers. Delayed work is driven by hand: runDue and
 * setInitialDelayMet make it run at once, and due shows when the worker has queued its next check.
 * Notifications are read back from the shadow NotificationManager by id, and app events land in a
 * shared list filled by a listener on other threads.
 */
package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import app.laundry.MachineSplitter;
import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.notification.Workers.MachineCycleProgressWorkerRequest;
import com.rentedex.laundrylink.notificationpermissions.activities.NotificationPermissionsActivity;
import java.util.Date;
import laundry.work.PocketTracker;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.defs.Machine106;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import laundry.MachineTracker;
import testing.AppTest;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class MachineTrackingTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // WorkManager's own task thread, as on a phone: a worker that replaces its own work is stopped
        // from there, not from inside its own enqueue.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // WorkManager is set up before logging in, so any work queued from then on goes to the
        // test instance.
        logIn("alice@example.com", "alice-pass");
    }

    /** The machine's details dialog, opened from the list. */
    static Dialog details(MainActivity main, String label) throws Exception {
        // Machines are reached through the all-machines group; the count in that label must match
        // the test location, or tapRow keeps waiting without finding the row.
        MainScreenTest.tapRow(main, "All machines (6)");
        MainScreenTest.tapRow(main, label);
        return Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring the finish-session button tells the details dialog apart from any other
            // dialog shown last.
            return d != null && d.isShowing() && d.findViewById(R.id.vend_machine_finish_session) != null ? d : null;
        });
    }

    /**
     * Collects the text of every TextView in depth-first order, hidden ones included, unlike
     * MainScreenTest.texts.
     */
    static void dump(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
    }

    /** The dialog's buttons act one message later. */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Running the main looper for 5 ms lets the click's posted message run before the caller
        // checks its effect.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    static String text(Notification n) {
        // String.valueOf turns a missing big text into the string "null", so a failed match
        // reports that instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    static WorkInfo due(SharedApplication app, String name) {
        try {
            // Only queued work that has never run counts, so a retry of an earlier run doesn't
            // pass for a newly scheduled check.
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
                if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0) return info;
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown unchecked so this can be called
            // inside Backend.await lambdas.
            throw new AssertionError(e);
        }
        return null;
    }

    /** Runs the delayed work of that unique name now, as if its delay had passed. */
    static void runDue(SharedApplication app, String name) throws Exception {
        // Every queued entry under the name is released, not just the first; entries in other
        // states are left alone.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
            if (info.getState() == WorkInfo.State.ENQUEUED)
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
    }

    /**
     * Event codes seen by the listener; listeners run off the test thread, so every read and write
     * locks the list.
     */
    private final List<Integer> events = new ArrayList<>();

    private void listen() {
        app.addListener(e -> { synchronized (events) { events.add(e.code); } return true; });
    }

    private Machine106 machine(String serial) {
        return MachineHelper.findBySerialIn(app.getUserSession().getMachines(), serial);
    }

    @Test
    public void trackFromTheDetailsDialogPostsTheCountdownAndListsTheMachine() throws Exception {
        MainActivity main = openMain();
        // Threads alive before the click. Later the test waits until every thread of the tracking
        // name that is not among these has finished.
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        click(details(main, "Washer 2"), R.id.vend_machine_finish_session);

        // API 33+: the notification permission is asked for first; granting it lets tracking go on.
        ShadowActivity.PermissionsRequest request = Backend.await(() -> Shadows.shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Tracking is in place once findTracked finds the washer's main pocket; only then is its
        // progress work run.
        Backend.await(() -> MachineTracker.findTracked("100002", false, false));
        runDue(app, PROGRESS_WASHER_2);
        // The notification id is the machine's serial.
        Notification shown = Backend.await(() -> manager().getNotification(100002));
        // The pattern accepts either 11 or 12 minutes, so the exact count when the work runs
        // doesn't fail the test; the text doubles as the failure message.
        assertTrue(text(shown), text(shown).matches("1[12] minutes remaining"));
        assertEquals("Washer 2", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // It checks again in 5 s.
        assertNotNull(Backend.await(() -> due(app, PROGRESS_WASHER_2)));
        // The list's tracked group holds it (once the tracking thread has told the listeners).
        Backend.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Track Machine Thread") && !earlier.contains(t)));
        MainActivity next = openMain();
        // A freshly opened main screen must show the tracked group with one machine.
        Backend.await(() -> find(next.getWindow().getDecorView(), "Tracked (1)"));
    }

    /**
     * Unique work name of the washer's progress job: the serial and two flags, both false for an
     * unsplit machine, whereas the split stack's alt half uses true true.
     */
    static final String PROGRESS_WASHER_2 = "EsdMachineCycleProgress 100002 false false";

    /**
     * Shadow used to read posted notifications back by id.
     */
    private org.robolectric.shadows.ShadowNotificationManager manager() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The progress as it is once the cycle has that many seconds left. */
    private String progressAt(Machine106 m, int secondsLeft, String name) throws Exception {
        // Clearing every notification first makes the wait below see only the one this run posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The product is computed as a long: 150 gives an end 150000 ms after start, and a
        // negative value puts the end in the past.
        Date start = new Date(), end = new Date(System.currentTimeMillis() + secondsLeft * 1000L);
        OneTimeWorkRequest request = MachineCycleProgressWorkerRequest.createWorkRequest(m, true, false, start, start, end, end, false);
        // REPLACE under the tracked job's own name takes the place of the worker's queued next
        // check. Waiting on the result makes sure the request is stored before its delay is marked
        // met.
        WorkManager.getInstance(app).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request).getResult().get();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());
        // The id is fixed to the washer's serial, so this helper serves only that machine.
        Notification shown = Backend.await(() -> manager().getNotification(100002));
        return text(shown);
    }

    @Test
    public void theCountdownFollowsTheTimeLeftThenTheCycleEndIsReported() throws Exception {
        openMain();
        listen();
        Machine106 washer = machine("100002");
        assertTrue(PocketTracker.trackPocket(washer, false));
        // The asserted texts show whole minutes rounded down. 150 s is 2.5 minutes, shown as 2,
        // and 90 s shows 1. Under a minute has its own wording, and a past end reports completion.
        assertEquals("2 minutes remaining", progressAt(washer, 150, PROGRESS_WASHER_2));
        // Each step waits for the worker to queue its next check before the next request replaces
        // it.
        Backend.await(() -> due(app, PROGRESS_WASHER_2));
        assertEquals("1 minute remaining", progressAt(washer, 90, PROGRESS_WASHER_2));
        Backend.await(() -> due(app, PROGRESS_WASHER_2));
        assertEquals("Less than 1 minute remaining", progressAt(washer, 30, PROGRESS_WASHER_2));
        Backend.await(() -> due(app, PROGRESS_WASHER_2));
        assertEquals("Cycle complete", progressAt(washer, -1, PROGRESS_WASHER_2));
        // The tracking is cleared and the app told: the cycle-complete event reaches its listeners.
        Backend.await(() -> !MachineTracker.isTracked(washer));
        Backend.await(() -> { synchronized (events) { return events.contains(3); } });
    }

    @Test
    public void swipingTheNotificationAwayStopsItsUpdates() throws Exception {
        openMain();
        Machine106 stack = machine("100004");
        SplitMachine altHalf = null;
        // The test relies on the split giving a half with SplitIsAlt set; only that half is made
        // busy and tracked.
        for (Object half : MachineSplitter.splitMachine(stack)) if (((SplitMachine) half).SplitIsAlt) altHalf = (SplitMachine) half;
        altHalf.IsAltBusy = true;
        altHalf.AltMinutesRemaining = 20;
        altHalf.AltStateDate = new Date();
        assertTrue(PocketTracker.trackPocket(altHalf, false));
        String name = "EsdMachineCycleProgress 100004 true true";
        runDue(app, name);
        // The id is the serial with the split (bit 28) and alt (bit 29) flags.
        int id = 100004 | 0x30000000;
        // 0x30000000 is 805306368, and the serial is below bit 28, so the OR adds them: 805406372.
        Notification shown = Backend.await(() -> manager().getNotification(id));
        Backend.await(() -> due(app, name));

        // The check queued before the swipe, kept so that a later one can be told apart by its id.
        WorkInfo before = due(app, name);
        // Sending the delete intent does what swiping the notification away does.
        shown.deleteIntent.send();
        // A final copy for the lambdas, since altHalf is reassigned inside the loop.
        SplitMachine tracked = altHalf;
        Backend.await(() -> MachineTracker.isAltOnly(tracked));
        // Any notification seen after this must have been posted after the swipe.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A new queued check with another id shows that tracking still schedules work after the
        // swipe.
        WorkInfo next = Backend.await(() -> { WorkInfo d = due(app, name); return d != null && !d.getId().equals(before.getId()) ? d : null; });
        runDue(app, name);
        // Once that check has run and queued its successor it has had its chance to post. The
        // notification must still be absent while the machine stays tracked.
        Backend.await(() -> { WorkInfo d = due(app, name); return d != null && !d.getId().equals(next.getId()); });
        assertNull(manager().getNotification(id));
        assertTrue(MachineTracker.isTracked(tracked));
    }

    @Test
    public void bothPocketsBusyAsksWhichOneThenTheOtherIsAdded() throws Exception {
        MainActivity main = openMain();
        // The fragment is the tracking thread's host, which shows the chooser dialog.
        FragmentMachines list = Backend.await(() -> findMachines(main));
        Machine106 stack = machine("100004");
        // Both pockets busy with different times is what makes tracking ask which one to follow.
        stack.IsBusy = stack.IsAltBusy = true;
        stack.MinutesRemaining = 12;
        stack.AltMinutesRemaining = 30;
        stack.StateDate = stack.AltStateDate = new Date();
        // Tracking runs on its own thread, leaving the test thread free to wait for the dialog and
        // answer it.
        new TrackMachineThread(list, stack).start();
        // The chooser is the AlertDialog that has a neutral button; requiring that button keeps
        // some other dialog from being picked up.
        Dialog chooser = Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()
                    && ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL) != null ? d : null;
        });
        // "12 minutes": the main pocket alone.
        ((androidx.appcompat.app.AlertDialog) chooser).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Backend.await(() -> MachineTracker.isPocketTracked("100004", false));
        assertFalse(MachineTracker.isPocketTracked("100004", true));
        // With the main pocket tracked, tracking again adds the alt pocket without asking.
        new TrackMachineThread(list, stack).start();
        Backend.await(() -> MachineTracker.isPocketTracked("100004", true));
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    static android.widget.EditText findEdit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The main screen's list, once it shows the location's machines. */
    static void findMachinesLoaded(MainActivity main) throws Exception {
        Backend.await(() -> find(main.getWindow().getDecorView(), "All machines (6)"));
    }

    /**
     * The list sits in a child manager of a top-level fragment. Returning null until it has a view
     * lets Backend.await poll for it.
     */
    static FragmentMachines findMachines(MainActivity main) {
        for (androidx.fragment.app.Fragment host : main.getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments())
                if (f instanceof FragmentMachines && f.getView() != null) return (FragmentMachines) f;
        return null;
    }

    @Test
    public void aVendIsTrackedAfterThePermissionScreenAndTheRatePromptShows() throws Exception {
        MainActivity main = openMain();
        RateCounters103 counters = app.getUserSession().getRateCounters();
        // Counters preset so that, together with this vend, they lead to the rate prompt checked
        // at the end.
        counters.TotalAddFunds = 1;
        counters.TotalVends = 2;
        Machine106 washer = machine("100002");
        // The vend runs on its own thread because it goes on only after the permission screen
        // returns, and this thread supplies that result.
        new Thread(() -> app.vendMachine(washer, new MachineHelper.PocketTrack(1), new MachineHelper.VendMethod(1), false)).start();
        Intent permission = Backend.nextStarted(app);
        assertEquals(NotificationPermissionsActivity.class.getName(), permission.getComponent().getClassName());
        // Handing RESULT_OK back to the main activity acts as the user accepting on the permission
        // screen.
        Shadows.shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        Backend.await(() -> MachineTracker.findTracked("100002", false, false));
        dialogText(app.getString(R.string.rate_prompt_title));
    }
}
