package com.rentedex.laundrylink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.ObjectHolder;
import laundry.MachineTracker;
import testing.Backend;
import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class MachineTrackingTest {
    private SharedApplication app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        TestSetup.host(app);
        TestSetup.newProcess();
        // WorkManager's own task thread, as on a phone: a worker that replaces its own work is stopped
        // from there, not from inside its own enqueue.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        backend = new Backend();
        assertEquals(UserSession.LoginStatus.Success, app.getUserSession().login("alice@example.com", "alice-pass", new ObjectHolder<>(null)));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger's tap on the list row that shows the text. */
    static void tapRow(MainActivity main, String text) throws Exception {
        View row = Backend.await(() -> find(main.getWindow().getDecorView(), text));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The machine's details dialog, opened from the list. */
    static Dialog details(MainActivity main, String label) throws Exception {
        tapRow(main, "All machines (6)");
        tapRow(main, label);
        return Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.vend_machine_finish_session) != null ? d : null;
        });
    }

    static void dump(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
    }

    /** The dialog's buttons act one message later. */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    static WorkInfo due(SharedApplication app, String name) {
        try {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
                if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0) return info;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** Runs the delayed work of that unique name now, as if its delay had passed. */
    static void runDue(SharedApplication app, String name) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
            if (info.getState() == WorkInfo.State.ENQUEUED)
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
    }

    @Test
    public void trackFromTheDetailsDialogPostsTheCountdown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        Dialog dialog = details(main, "Washer 2");
        click(dialog, R.id.vend_machine_finish_session);

        // API 33+: the notification permission is asked for first; granting it lets tracking go on.
        ShadowActivity.PermissionsRequest request = Backend.await(() -> Shadows.shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Machine106 washer = Backend.await(() -> MachineTracker.findTracked("100002", false, false));
        runDue(app, "EsdMachineCycleProgress 100002 false false");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = Backend.await(() -> Shadows.shadowOf(manager).getNotification(100002));
        assertTrue(text(shown), text(shown).matches("1[12] minutes remaining"));
        assertEquals("Washer 2", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(washer);
        // It checks again in 5 s.
        assertNotNull(Backend.await(() -> due(app, "EsdMachineCycleProgress 100002 false false")));
    }
}
