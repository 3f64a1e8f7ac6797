/*
 * Tests for the reminder that vends are waiting to upload, the settings item that sets the
 * reminder interval, the events raised when the app comes back to the foreground, and the service
 * request sent from a machine's details. WorkManager runs on a synchronous executor, so enqueued
 * work can be driven from the test. Some tests point the app at another API URL or a second
 * server; they change the app's static fields through reflection so that the foreground checks see
 * the dates they need.
 */
package com.rentedex.laundrylink.fragments;

import static com.rentedex.laundrylink.fragments.MachineTrackingTest.click;
import static com.rentedex.laundrylink.fragments.MachineTrackingTest.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.notification.Workers.UploadOfflineVendsWorkerRequest;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import laundry.MachineTracker;
import stubs.backend.StandInServer;
import testing.AppTest;
import testing.Backend;
import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class RemindersAndServiceTest extends AppTest {
    /**
     * The server the app currently uses; one test replaces it with a server of its own, and
     * tearDown stops only that one.
     */
    private StandInServer server;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The test WorkManager must be in place before any code enqueues work, so it comes before
        // the login.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        server = backend.server;
        logIn();
    }

    @After
    public void tearDown() {
        // Only a server started by the test itself is stopped; the shared backend server is left
        // running.
        if (server != backend.server) server.stop();
    }

    private void logIn() {
        logIn("alice@example.com", "alice-pass");
    }

    private Machine106 machine(String serial) {
        return MachineHelper.findBySerialIn(app.getUserSession().getMachines(), serial);
    }

    /**
     * Writes a private static field of SharedApplication; the null target works only because the
     * field is static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = SharedApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void theReminderShowsWhileVendsWaitAndItsTapUploadsThem() throws Exception {
        MainActivity main = openMain();
        Machine106 washer = machine("100001");
        // Offline: nothing reaches the server, so all three wait.
        System.setProperty("laundry.api.url", "http://127.0.0.1:1/api");
        Date now = new Date();
        // Three records wait: a Bluetooth vend of 1.75, a started state with 32 minutes, and a
        // vend event with code 80000.
        assertTrue(app.getUserSession().logBluetoothVend(washer, 1.75, now, false, -60));
        app.getUserSession().updateMachineStarted(washer, UserSession.MachineState.ActiveNotReadyToVend, 32, now, false);
        app.getUserSession().logVendEvent(washer, now, 1.75, 80000, true, true, null);
        // The URL is set back to the working server before the reminder runs, so its upload can
        // succeed.
        System.setProperty("laundry.api.url", "http://127.0.0.1:" + server.getPort() + "/api");
        assertTrue(app.getUserSession().hasPendingUploads());

        List<WorkInfo> reminders = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(UploadOfflineVendsWorkerRequest.class.getName()).get())
            if (info.getState() == WorkInfo.State.ENQUEUED) reminders.add(info);
        // Exactly one reminder is enqueued, however many records are waiting.
        assertEquals(1, reminders.size());
        // Marks the initial delay as met, so the reminder work runs at once instead of after the
        // interval.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(reminders.get(0).getId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification reminder = Backend.await(() -> Shadows.shadowOf(manager).getNotification(1));
        assertEquals(app.getString(R.string.notification_upload_title), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The tap reaches MainActivity's receiver, which uploads.
        reminder.contentIntent.send();
        // After the upload, the 32 minutes sent earlier show up as more than 30 on the server,
        // since some time passes before the check.
        Backend.await(() -> !app.getUserSession().hasPendingUploads());
        JsonObject vend = server.getOfflineVends().get(0);
        assertTrue(vend.get("Confirmed").getAsBoolean());
        assertEquals(1, server.getVendLog().size());
        assertTrue(server.getMinutesRemaining("100001") > 30);
        // Nothing waits: the reminder is gone.
        Backend.await(() -> Shadows.shadowOf(manager).getNotification(1) == null);
        // The upload does not close the main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsIntervalItemSetsTheReminderInterval() throws Exception {
        MainActivity main = openMain();
        FragmentSettings settings = new FragmentSettings();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // The interval item of the settings' debug menu.
        settings.onItemClick((machine.menu.DebugMenuButtonView) null, 6);
        AlertDialog dialog = (AlertDialog) Backend.await(() -> ShadowDialog.getLatestDialog());
        EditText minutes = Backend.await(() -> MachineTrackingTest.findEdit(dialog.getWindow().getDecorView()));
        minutes.setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the positive button's handler has finished before the work
        // request is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            // 30 minutes gives an initial delay of 30 × 60 × 1000 = 1,800,000 ms.
            assertEquals(30 * 60 * 1000L, UploadOfflineVendsWorkerRequest.createWorkRequest().getWorkSpec().initialDelay);
        } finally {
            // The interval is static, so it is set back to 24 × 60 = 1440 minutes even when the
            // assert fails.
            UploadOfflineVendsWorkerRequest.setIntervalMinutes(24 * 60);
        }
    }

    /**
     * Builds a new main screen that records every event code, then sets the app's counters as if
     * this screen were the only one started.
     */
    private ActivityController<MainActivity> backInForeground() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MachineTrackingTest.findMachinesLoaded(controller.get());
        // The listener may run off the test thread, so adding to the list and reading it both lock
        // on the list.
        app.addListener(e -> { synchronized (events) { events.add(e.code); } return true; });
        // This screen alone is started (earlier tests' screens stay in the host's process).
        set("startedCount", 1);
        set("refreshing", false);
        return controller;
    }

    private List<Integer> events() {
        // Returns a copy, so the waits below check a fixed snapshot while events keep arriving.
        synchronized (events) { return new ArrayList<>(events); }
    }

    @Test
    public void backInTheForegroundAFinishedCycleIsReported() throws Exception {
        ActivityController<MainActivity> controller = backInForeground();
        Machine106 washer = machine("100002");
        // The cycle ended while the app was away: tracking was cleared without the app being told.
        assertTrue(MachineTracker.track(washer, false));
        MachineTracker.clearTracked(washer);
        set("lastActiveDate", new Date());
        // Pause through resume sends the screen through the background and back.
        controller.pause().stop().restart().start().resume();
        Backend.await(() -> events().contains(3));
        assertFalse(events().contains(2));
    }

    @Test
    public void backInTheForegroundAfterHalfAnHourTheFullRefreshRuns() throws Exception {
        ActivityController<MainActivity> controller = backInForeground();
        set("lastActiveDate", new Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        set("lastRefreshDate", null);
        controller.pause().stop().restart().start().resume();
        // Became active, then the full refresh.
        Backend.await(() -> events().indexOf(2) >= 0 && events().lastIndexOf(0) > events().indexOf(2));
    }

    @Test
    public void serviceRequestThroughTheDialogSendsTheMessage() throws Exception {
        MainActivity main = openMain();
        // On this screen the vend_machine_forget button opens the service request dialog.
        click(details(main, "Washer 1"), R.id.vend_machine_forget);
        Dialog request = Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.buttonSend) != null ? d : null;
        });
        ((EditText) request.findViewById(R.id.editText)).setText("Door will not close");
        // The 19 characters of "Door will not close" leave 181, so the limit is 200.
        assertEquals("181 characters left", ((TextView) request.findViewById(R.id.textView57)).getText().toString());
        click(request, R.id.buttonSend);
        Backend.await(() -> "Service request sent.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject sent = server.getServiceRequests().get(0);
        assertEquals("100001", sent.get("SerialNumber").getAsString());
        // The sent message contains the typed text but may hold more than that.
        assertTrue(sent.get("Message").getAsString().contains("Door will not close"));
    }

    @Test
    public void serviceRequestWithoutTheDialogIsSentAtOnce() throws Exception {
        // A server whose settings leave the request dialog off.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")))).getAsJsonObject();
        data.getAsJsonObject("settings").addProperty("SERVICE_REQUEST_DIALOG", "false");
        Path file = Files.createTempFile("backend", ".json");
        Files.write(file, data.toString().getBytes());
        // Port 0 is passed and the actual port is read back with getPort.
        server = StandInServer.start(0, file);
        System.setProperty("laundry.api.url", "http://127.0.0.1:" + server.getPort() + "/api");
        // Resets the app's process state and logs in again, so the session is built from this
        // server's settings.
        TestSetup.newProcess();
        logIn();

        MainActivity main = openMain();
        click(details(main, "Washer 1"), R.id.vend_machine_forget);
        // No dialog is awaited; the button press sends the request straight away.
        Backend.await(() -> "Service request sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100001", server.getServiceRequests().get(0).get("SerialNumber").getAsString());
    }
}
