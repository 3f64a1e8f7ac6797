/*
 * Coordinates app-wide state for an Android laundry client: it tracks live activities in creation
 * order, holds lazily built session, settings and Bluetooth reader objects, and runs the vend and
 * refresh flows the UI starts. The refresh paths (tryRefreshAll, refreshWithDialog, vendMachine,
 * finishMachineCycle, onAppBecameActive) first claim the shared refreshing flag and copy the
 * registered listeners. They then send an event code to that copy off the main thread and later
 * clear the flag, in several paths after telling Lifecycle activities that the refresh ended. Vend
 * paths pick a machine or split half from the pocket track and send it through LaundryWork after
 * prepareWork. Each send first pauses in showPermissionDialog until a permission screen launched
 * from MainActivity returns. Where this class itself starts a flow that waits on
 * ThreadUtils.postAndWait, it does so on a new thread.
 */
package com.rentedex.laundrylink;

import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ObjectHolder;

import app.laundry.AppEventListener;
import app.laundry.MachineSplitter;
import app.laundry.PlaceholderUi;
import app.laundry.SettingsStore;
import app.laundry.ThreadUtils;

import app.laundry2.Completable;
import app.laundry2.EventHandler;
import app.laundry2.Lifecycle;
import app.laundry2.ActivityProvider;
import app.laundry2.BluetoothProvider;
import app.laundry2.UploadCallback;
import app.laundry2.UserSessionProvider;

import app.location.LocationProvider;
import app.settings.SettingsProvider;
import androidx.multidex.MultiDex;

import bluetooth.callbacks.MachineUpdateListener;
import callbacks.NotificationCallbacks;

import laundry.work.LaundryWork;

import app.bluetooth.BluetoothReader;

import app.dialogs.ProgressDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rentedex.laundrylink.MachineHelper.PocketTrack;
import com.rentedex.laundrylink.MachineHelper.VendMethod;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.activities.SplashActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notificationpermissions.activities.NotificationPermissionsActivity;
import com.rentedex.laundrylink.usersession.UserSession;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;

/**
 * Registered as its own ActivityLifecycleCallbacks in onCreate and handed to PlaceholderUi and
 * NotificationHelper, so one instance serves as the app-wide hub; every field is static, so the
 * state outlives any single reference to the object.
 */
public class SharedApplication extends Application implements Application.ActivityLifecycleCallbacks, LocationProvider, SettingsProvider, MachineUpdateListener, ActivityProvider, BluetoothProvider, UserSessionProvider, NotificationCallbacks
{
    /**
     * Closed before the permission screen is launched and opened by MainActivity's result
     * callback, or at once when no launcher exists; showPermissionDialog blocks on it in between.
     */
    private static final BooleanLatch gate = new BooleanLatch(false);
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static SharedApplication instance;
    /**
     * Created lazily by getDataHelper or by initSession.
     */
    private static SettingsStore dataHelper;
    /**
     * Created on first use by getUserSession or initSession; isMachineListLoaded checks the field
     * directly and treats null as not loaded.
     */
    private static UserSession userSession;
    /**
     * Built only by initDataStore, which getDataStore runs on the main thread.
     */
    private static BluetoothReader dataStore;
    /**
     * Activities in creation order: onActivityCreated pushes and onActivityDestroyed removes, so
     * the top is the newest live activity and iteration runs from oldest to newest.
     */
    static final Stack activityStack = new Stack();
    /**
     * EventHandler objects that receive refresh and vend events; each dispatch first copies this
     * list on the UI thread and then calls the handlers from the copy on a worker thread.
     */
    private static final ArrayList listeners = new ArrayList();
    /**
     * Added in onCreate and removed in onTerminate, so it receives the same event codes as any
     * other listener.
     */
    private static final AppEventListener vendListener = new AppEventListener();
    /**
     * Present only between a MainActivity's creation and its destruction; showPermissionDialog
     * opens the gate at once when it is null.
     */
    private static ActivityResultLauncher<Intent> vendLauncher;
    /**
     * Single guard shared by the refresh and vend flows; a flow that finds it set gives up or, in
     * vendMachine, waits, and the flow that claimed it clears it when it finishes.
     */
    static boolean refreshing = false;
    /**
     * Number of started but not yet stopped activities; the step from 0 to 1 marks the app coming
     * to the foreground.
     */
    private static int startedCount = 0;
    /**
     * Whether the last stopped activity was stopping for a configuration change such as rotation,
     * so the restart that follows does not count as becoming active.
     */
    private static boolean wasChangingConfigurations = false;
    /**
     * Written only at the end of onAppBecameActive when no refresh was started there; the
     * 1800-second check measures from it.
     */
    private static Date lastActiveDate;
    /**
     * Time of the last completed refresh, set by finishMachineCycle and by a successful account
     * refresh in onAppBecameActive; a value no more than 30 seconds old lets onAppBecameActive
     * skip reloading.
     */
    private static Date lastRefreshDate;

    /**
     * A vend with no machine is reported as allowed exactly when the session is valid;
     * vendByMethod relies on this.
     */
    private boolean isVendAllowed()
    {
        return getUserSession().isSessionValid();
    }

    /**
     * Sends the vend at once without polling and writes the chosen side into result: 0 when
     * nothing was decided, 1 for the plain side, 2 for the alt side. A null machine returns true
     * with result 0; a null pocket track is logged and returns false.
     */
    private boolean vendWithAltState(final Machine106 machine, final PocketTrack pocketTrack, ObjectHolder result)
    {
        // Reset first so callers never read a side left over from an earlier attempt.
        result.setValue(0);

        if (machine == null)
        {
            return true;
        }

        if (pocketTrack == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Pocket track is null"));
            return false;
        }

        // prepareWork runs before any sendVend below, with the current session key and split
        // support.
        LaundryWork.prepareWork(getUserSession().getSessionKey(), getUserSession().isSplitSupported());

        // For a machine without an alt state the vend is sent only while it still reports busy
        // time; otherwise result is 1 and true is returned with nothing sent.
        if (!machine.IsAltStatePossible)
        {
            result.setValue(1);

            if (machine.IsBusy && machine.getSecondsRemaining() > 0)
            {
                showPermissionDialog();
                LaundryWork.sendVend(machine, false);
            }
        }
        else
        {
            // Pocket value 1 picks side 1 and value 0 side 2; values 2, 3 and anything else fall
            // back to side 1 and are logged to Crashlytics.
            switch (pocketTrack.value)
            {
                case 1:
                    result.setValue(1);
                    break;

                case 0:
                    result.setValue(2);
                    break;

                case 2:
                case 3:
                    result.setValue(1);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "Pocket track is invalid (%d)", pocketTrack.value)));
                    break;

                default:
                    result.setValue(1);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "Unknown pocket track type (%d)", pocketTrack.value)));
                    break;
            }

            // Without split support the whole machine is vended and the flag passed is true only
            // for side 2.
            if (!getUserSession().isSplitSupported())
            {
                showPermissionDialog();
                LaundryWork.sendVend(machine, (int) result.getValue() != 1);
            }
            else
            {
                // With split support index 1 of the split list takes side 1 and index 0 takes side
                // 2, the same mapping vendWithWait and vendImmediately use.
                ArrayList splitMachines = MachineSplitter.splitMachine(machine);
                if ((int) result.getValue() == 1)
                {
                    showPermissionDialog();
                    LaundryWork.sendVend((Machine106) splitMachines.get(1), false);
                }
                else if ((int) result.getValue() == 2)
                {
                    showPermissionDialog();
                    LaundryWork.sendVend((Machine106) splitMachines.get(0), true);
                }
            }
        }

        // True is returned whatever was sent, so false comes only from a null pocket track.
        return true;
    }

    // Polls every 15 seconds for up to 30 seconds until the machine reports the vend
    private boolean vendWithWait(Machine106 machine, PocketTrack pocketTrack, VendMethod method, ObjectHolder state)
    {
        // state receives 1 or 2 from isVendReady once the machine shows the expected busy time;
        // the vend itself is sent only after the loop, using that state.
        Date startDate = new Date();
        boolean done = false;
        boolean result = false;

        // Each pass checks a gate (session validity for method 1, machine readiness otherwise) and
        // then readiness; a gate that passes sets result even when readiness fails, so polling
        // goes on but the method can still succeed.
        while (!done)
        {
            if (method.value == 1)
            {
                if (getUserSession().isSessionValid())
                {
                    if (isVendReady(machine, pocketTrack, state))
                    {
                        done = true;
                        result = true;
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
            else
            {
                if (getUserSession().isMachineReady(machine))
                {
                    if (isVendReady(machine, pocketTrack, state))
                    {
                        done = true;
                        result = true;
                    }
                    else
                    {
                        result = true;
                    }
                }
            }

            // The deadline test is strictly greater than 30 seconds, so with quick checks they
            // fall near 0, 15, 30 and 45 seconds before the loop ends.
            if (CommonUtils.secondsBetween(startDate, new Date()) > 30)
            {
                done = true;
            }

            if (!done)
            {
                try
                {
                    // The sleep is skipped once done, so a machine found ready returns right after
                    // its check.
                    Thread.sleep(15000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only prints the trace; the loop continues and the deadline
                    // still ends it.
                    e.printStackTrace();
                }
            }
        }

        // For method 2 when the gate never passed, readiness gets one last check after the
        // deadline.
        if (!result && method.value == 2)
        {
            if (isVendReady(machine, pocketTrack, state))
            {
                result = true;
            }
        }

        if (result)
        {
            LaundryWork.prepareWork(getUserSession().getSessionKey(), getUserSession().isSplitSupported());

            // Nothing is sent while state is 0, which happens when the gate passed but readiness
            // was never seen; result stays true in that case.
            if (state != null && (int) state.getValue() != 0)
            {
                // The machine is looked up again by serial so the send uses the record
                // MachineHelper holds rather than the object passed in; an unknown serial sends
                // nothing.
                Machine106 realMachine = MachineHelper.findMachineBySerial(machine.SerialNumber);

                if (realMachine != null)
                {
                    // Same side mapping as vendWithAltState: side 1 passes false, side 2 passes
                    // true, and split machines use index 1 for side 1 and index 0 for side 2.
                    if (!realMachine.IsAltStatePossible)
                    {
                        showPermissionDialog();
                        LaundryWork.sendVend(realMachine, false);
                    }
                    else if (!getUserSession().isSplitSupported())
                    {
                        if ((int) state.getValue() == 1)
                        {
                            showPermissionDialog();
                            LaundryWork.sendVend(realMachine, false);
                        }
                        else if ((int) state.getValue() == 2)
                        {
                            showPermissionDialog();
                            LaundryWork.sendVend(realMachine, true);
                        }
                    }
                    else
                    {
                        ArrayList splitMachines = MachineSplitter.splitMachine(realMachine);
                        if ((int) state.getValue() == 1)
                        {
                            showPermissionDialog();
                            LaundryWork.sendVend((Machine106) splitMachines.get(1), false);
                        }
                        else if ((int) state.getValue() == 2)
                        {
                            showPermissionDialog();
                            LaundryWork.sendVend((Machine106) splitMachines.get(0), true);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Used by vendByMethod for method 2 when the machine is not both web-service vended and
     * online; it never polls, and its pocket track must be non-null whenever the machine has an
     * alt state.
     */
    private boolean vendImmediately(Machine106 machine, PocketTrack pocketTrack, ObjectHolder state)
    {
        // Reset first so an exception thrown below leaves state at 0.
        state.setValue(0);

        LaundryWork.prepareWork(getUserSession().getSessionKey(), getUserSession().isSplitSupported());

        // A machine with no alt state always vends side 1 regardless of the pocket track, which is
        // not read on this branch.
        if (!machine.IsAltStatePossible)
        {
            state.setValue(1);
            showPermissionDialog();
            LaundryWork.sendVend(machine, false);
        }
        else if (!getUserSession().isSplitSupported())
        {
            // Without split support any pocket value other than 0 or 1 throws, and the exception
            // propagates through vendByMethod out of vendMachine.
            switch (pocketTrack.value)
            {
                case 1:
                    state.setValue(1);
                    showPermissionDialog();
                    LaundryWork.sendVend(machine, false);
                    break;

                case 0:
                    state.setValue(2);
                    showPermissionDialog();
                    LaundryWork.sendVend(machine, true);
                    break;

                default:
                    throw new RuntimeException("Machine pocket vended unknown");
            }
        }
        else
        {
            // With split support an unknown pocket value returns false with state still 0 instead
            // of throwing.
            ArrayList splitMachines = MachineSplitter.splitMachine(machine);
            switch (pocketTrack.value)
            {
                case 1:
                    state.setValue(1);
                    showPermissionDialog();
                    LaundryWork.sendVend((Machine106) splitMachines.get(1), false);
                    break;

                case 0:
                    state.setValue(2);
                    showPermissionDialog();
                    LaundryWork.sendVend((Machine106) splitMachines.get(0), true);
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the object set in onCreate, or null before it has run.
     */
    public static SharedApplication getInstance()
    {
        return instance;
    }

    // Launches the notification permission screen and blocks until it returns
    private void showPermissionDialog()
    {
        // Title and message go as one-element resource id arrays under the TitleIDs and MessageIDs
        // extras.
        Intent intent = new Intent(this, NotificationPermissionsActivity.class);
        int[] titleIDs = new int[]{ R.string.permission_notif_prompt_vend_prompt_title };
        int[] messageIDs = new int[]{ R.string.permission_notif_prompt_vend_prompt_msg };
        intent.putExtra("TitleIDs", titleIDs);
        intent.putExtra("MessageIDs", messageIDs);

        // Closed before posting so a result that arrives quickly cannot open the gate ahead of the
        // close and leave the waiter stuck.
        gate.close();
        // The launcher is read on the main thread, where onActivityCreated and onActivityDestroyed
        // set and clear it.
        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                if (vendLauncher != null)
                {
                    vendLauncher.launch(intent);
                    return;
                }

                // With no MainActivity to launch from, the gate opens at once and the vend goes
                // ahead without the prompt.
                gate.open();
            }
        });
        // The caller must not be the main thread: the gate is opened by the activity result
        // callback, which Android delivers on the main thread.
        gate.await();
    }

    /**
     * Replays the refresh callbacks over Lifecycle activities in three separate passes, oldest
     * first, so every activity gets onRefreshBegin before any gets onRefreshEnd, and all ends come
     * before any onRefreshUpdate.
     */
    private void notifyActivities()
    {
        Iterator itr = activityStack.iterator();
        while (itr.hasNext())
        {
            Activity activity = (Activity) itr.next();
            if (activity instanceof Lifecycle)
            {
                ((Lifecycle) activity).onRefreshBegin();
            }
        }

        itr = activityStack.iterator();
        while (itr.hasNext())
        {
            Activity activity = (Activity) itr.next();
            if (activity instanceof Lifecycle)
            {
                ((Lifecycle) activity).onRefreshEnd();
            }
        }

        itr = activityStack.iterator();
        while (itr.hasNext())
        {
            Activity activity = (Activity) itr.next();
            if (activity instanceof Lifecycle)
            {
                ((Lifecycle) activity).onRefreshUpdate();
            }
        }
    }

    /**
     * Called for each machine update; the machine is remembered even when the reload is skipped
     * because another flow holds refreshing.
     */
    private void finishMachineCycle(final Machine106 machine)
    {
        // Captured before the worker starts so the later dismissal checks the same activity that
        // showed the dialog.
        Activity activity = getCurrentActivity();
        final ArrayList pending = new ArrayList();
        MachineHelper.rememberMachine(machine, new Date());

        // The flag is checked and set on the calling thread here, not through postAndWait as in
        // tryRefreshAll and refreshWithDialog.
        if (refreshing)
        {
            return;
        }

        refreshing = true;
        // A one-element array so the anonymous classes below can read the dialog, which stays null
        // unless a live MainActivity was current.
        final ProgressDialog[] progressDialog = {null};

        if (activity instanceof MainActivity && !activity.isDestroyed() && !activity.isFinishing())
        {
            progressDialog[0] = new ProgressDialog(activity);
            progressDialog[0].setCancelable(false);
            progressDialog[0].show();
        }

        Thread thread = new Thread("Refresh Machine Cycle Complete Thread")
        {
            @Override
            public void run()
            {
                // Pending LaundryWork is flushed first, on this worker, before any listener gets
                // event 3.
                LaundryWork.flushPending();

                // Listeners are copied on the main thread and called from the copy here, so
                // handlers may block without holding up the UI and addListener calls during
                // dispatch do not touch the list being iterated.
                ThreadUtils.postAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pending.addAll(SharedApplication.listeners);
                    }
                });

                Iterator itr = pending.iterator();
                while (itr.hasNext())
                {
                    EventHandler handler = (EventHandler) itr.next();
                    handler.handle(new EventHandler.Event(3));
                }

                ThreadUtils.postAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismissal and notifyActivities happen only when a dialog was shown;
                        // without one, Lifecycle activities get no refresh callbacks from this
                        // path, but the refresh time and flag are updated either way.
                        if (activity instanceof MainActivity && !activity.isDestroyed() && progressDialog[0] != null)
                        {
                            try
                            {
                                progressDialog[0].dismiss();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            notifyActivities();
                        }

                        lastRefreshDate = new Date();
                        refreshing = false;
                    }
                });

                // Uploads run on their own thread after the flag is cleared, because
                // uploadOfflineVends blocks on main-thread posts and a two-second minimum.
                if (userSession.hasPendingUploads())
                {
                    Thread uploadThread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            uploadOfflineVends(null);
                        }
                    };

                    uploadThread.setName("Upload Offline Vends Thread");
                    uploadThread.start();
                }
            }
        };

        thread.start();
    }

    /**
     * Decides whether the machine already shows the vend and writes the side to state: 1 for the
     * IsBusy time, 2 for the alt busy time. It returns false and leaves state untouched otherwise,
     * including when the serial is not found.
     */
    private boolean isVendReady(final Machine106 search, final PocketTrack pocketTrack, ObjectHolder state)
    {
        final Machine106 machine = MachineHelper.findMachineBySerial(search.SerialNumber);
        boolean isBusy = false;
        boolean isAltBusy = false;

        if (machine != null)
        {
            // Busy flags count only with positive seconds remaining, so a machine still flagged
            // busy at 0 seconds is treated as idle.
            isBusy = machine.IsBusy && machine.getSecondsRemaining() > 0;
            isAltBusy = machine.IsAltBusy && machine.getAltSecondsRemaining() > 0;

            if (!machine.IsAltStatePossible)
            {
                if (isBusy)
                {
                    state.setValue(1);
                    return true;
                }
            }
            else
            {
                // Pocket value 1 waits on IsBusy and 0 on IsAltBusy; value 3 and unknown values
                // never match, so vendWithWait keeps polling until its deadline.
                switch (pocketTrack.value)
                {
                    case 1:
                        if (isBusy)
                        {
                            state.setValue(1);
                            return true;
                        }
                        break;

                    case 0:
                        if (isAltBusy)
                        {
                            state.setValue(2);
                            return true;
                        }
                        break;

                    // Value 2 accepts whichever side is busy; when both are, the side whose
                    // remaining time grew compared with the caller's earlier copy wins. Example: a
                    // copy with 0 seconds remaining and a current record with 1800 gives side 1.
                    case 2:
                        if (isBusy && !isAltBusy)
                        {
                            state.setValue(1);
                            return true;
                        }
                        else if (!isBusy && isAltBusy)
                        {
                            state.setValue(2);
                            return true;
                        }
                        else if (isBusy && isAltBusy)
                        {
                            if (search.getSecondsRemaining() < machine.getSecondsRemaining())
                            {
                                state.setValue(1);
                                return true;
                            }
                            else if (search.getAltSecondsRemaining() < machine.getAltSecondsRemaining())
                            {
                                state.setValue(2);
                                return true;
                            }
                        }
                        break;
                }
            }
        }

        return false;
    }

    final void maybeShowPrompt()
    {
        // The prompt fires only at exactly one add-funds and two vends, and only the first
        // Completable activity from the bottom of the stack gets it. Example: one add-funds and
        // three vends shows nothing.
        RateCounters103 counters = getUserSession().getRateCounters();
        if (counters.TotalAddFunds == 1 && counters.TotalVends == 2)
        {
            Iterator itr = activityStack.iterator();
            while (itr.hasNext())
            {
                Activity activity = (Activity) itr.next();
                if (activity instanceof Completable)
                {
                    ((Completable) activity).complete();
                    break;
                }
            }
        }
    }

    /**
     * Offers a retry of refreshWithDialog; a failed retry posts this dialog again from
     * refreshWithDialog's failure path, so the user can keep retrying.
     */
    final void showRefreshFailure()
    {
        // Without any activity there is no window to attach the dialog to, so nothing is shown.
        if (getCurrentActivity() == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle(R.string.app_title).setMessage(R.string.vend_refresh_failed).setCancelable(false).setNegativeButton(R.string.mp_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.mp_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // refreshWithDialog waits on runnables posted to the main thread, so it runs on a
                // new thread rather than inside this click handler.
                Thread thread = new Thread("Refresh With Progress Dialog And Failure Alert Thread")
                {
                    @Override
                    public void run()
                    {
                        refreshWithDialog();
                    }
                };

                // The failure dialog is closed before the thread starts; refreshWithDialog then
                // shows its own progress dialog.
                dialog.dismiss();
                thread.start();
            }
        });

        builder.show();
    }

    /**
     * Shown by vendMachine after a successful vend with pocket value 2 when no side was chosen.
     */
    final void showAlertDialog()
    {
        if (getCurrentActivity() == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle(R.string.pocket_pos_title);
        builder.setMessage(R.string.pocket_pos_alert_message);
        builder.setNegativeButton(R.string.mp_ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Retries through vendMachine on a new thread with withAltState false, so a retry always goes
     * through vendByMethod even if the first attempt used vendWithAltState.
     */
    final void showRetryDialog(final Machine106 machine, final PocketTrack pocketTrack, final VendMethod vendMethod)
    {
        if (getCurrentActivity() == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle(R.string.vend_refresh_timeout_title);
        builder.setMessage(R.string.vend_refresh_timeout);
        builder.setPositiveButton(R.string.mp_retry, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Thread thread = new Thread("Refresh Thread")
                {
                    @Override
                    public void run()
                    {
                        vendMachine(machine, pocketTrack, vendMethod, false);
                    }
                };

                thread.start();
            }
        });

        // Cancel only closes the dialog; vendMachine has already cleared refreshing once this
        // dialog was shown.
        builder.setNegativeButton(R.string.mp_cancel, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Routes a vend by method: 2 polls only for a web-service machine that is online and otherwise
     * sends at once, 1 always polls, and other values are logged and fail. A null machine returns
     * session validity with state 0.
     */
    private boolean vendByMethod(Machine106 machine, PocketTrack pocketTrack, VendMethod vendMethod, ObjectHolder state)
    {
        if (machine == null)
        {
            state.setValue(0);
            return isVendAllowed();
        }

        // Both nulls are checked before returning so each one gets its own Crashlytics entry.
        boolean hasErrors = false;

        if (pocketTrack == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Pocket track is null"));
            state.setValue(0);
            hasErrors = true;
        }

        if (vendMethod == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Vend method is null"));
            state.setValue(0);
            hasErrors = true;
        }

        if (!hasErrors)
        {
            if (vendMethod.value == 2)
            {
                if (machine.VendWebService && machine.IsOnline)
                {
                    return vendWithWait(machine, pocketTrack, vendMethod, state);
                }
                else
                {
                    return vendImmediately(machine, pocketTrack, state);
                }
            }
            else if (vendMethod.value == 1)
            {
                return vendWithWait(machine, pocketTrack, vendMethod, state);
            }
            else
            {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US, "Unsupported vend method (%d)", vendMethod.value)));
            }
        }

        return false;
    }

    /**
     * Creates the reader on the main thread, directly when already there and otherwise by posting
     * and waiting, so the field is set before it is returned.
     */
    public BluetoothReader getDataStore()
    {
        if (dataStore == null)
        {
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
            {
                initDataStore();
            }
            else
            {
                ThreadUtils.postAndWait(() -> initDataStore());
            }
        }

        return dataStore;
    }

    /**
     * Fetched from the system on each call rather than cached.
     */
    public LocationManager getLocationManager()
    {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the live list, not a copy; changes made through it affect every later dispatch.
     */
    public ArrayList getListeners()
    {
        return listeners;
    }

    /**
     * Lazy creation; initSession builds it the same way.
     */
    public SettingsStore getDataHelper()
    {
        if (dataHelper == null)
        {
            dataHelper = new SettingsStore(this);
        }

        return dataHelper;
    }

    /**
     * Lazy creation; initSession also fills this field.
     */
    public UserSession getUserSession()
    {
        if (userSession == null)
        {
            userSession = new UserSession();
        }

        return userSession;
    }

    /**
     * True once the session holds the location's machines.
     */
    public boolean isMachineListLoaded()
    {
        return userSession != null && !userSession.getMachines().isEmpty();
    }

    /**
     * Makes sure the settings store and session exist before asking LaundryWork to refresh the
     * account with the session key; the call runs on the calling thread.
     */
    public void initSession()
    {
        BooleanHolder result = new BooleanHolder();
        if (dataHelper == null)
        {
            dataHelper = new SettingsStore(this);
        }

        if (userSession == null)
        {
            userSession = new UserSession();
        }

        LaundryWork.refreshAccount(userSession.getSessionKey(), result);
    }

    /**
     * Refreshes without a progress dialog: claims the flag on the main thread, sends event 0 if
     * the session is valid, then ends the refresh on the main thread. It returns false at once,
     * with no callbacks, when another flow holds the flag.
     */
    public boolean tryRefreshAll()
    {
        final BooleanHolder canRefresh = new BooleanHolder(false);
        final ArrayList pending = new ArrayList();

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                // Claim, Begin callbacks and listener copy happen together in one main-thread run.
                if (!refreshing)
                {
                    refreshing = true;

                    Iterator itr = activityStack.iterator();
                    while (itr.hasNext())
                    {
                        Activity activity = (Activity) itr.next();
                        if (activity instanceof Lifecycle)
                        {
                            ((Lifecycle) activity).onRefreshBegin();
                        }
                    }

                    pending.addAll(listeners);
                    canRefresh.setValue(true);
                }
            }
        });

        if (!canRefresh.getValue())
        {
            return false;
        }

        final BooleanHolder result = new BooleanHolder();

        // Session validity decides both whether listeners hear event 0 and what is returned.
        result.setValue(getUserSession().isSessionValid());
        if (result.getValue())
        {
            Iterator itr = pending.iterator();
            while (itr.hasNext())
            {
                EventHandler handler = (EventHandler) itr.next();
                handler.handle(new EventHandler.Event(0));
            }
        }

        // End and Update run even when the session is invalid, so the Begin callbacks above are
        // always followed by the matching ones.
        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                Iterator itr = activityStack.iterator();
                while (itr.hasNext())
                {
                    Activity activity = (Activity) itr.next();
                    if (activity instanceof Lifecycle)
                    {
                        ((Lifecycle) activity).onRefreshEnd();
                    }
                }

                itr = activityStack.iterator();
                while (itr.hasNext())
                {
                    Activity activity = (Activity) itr.next();
                    if (activity instanceof Lifecycle)
                    {
                        ((Lifecycle) activity).onRefreshUpdate();
                    }
                }

                refreshing = false;
            }
        });

        return result.getValue();
    }

    /**
     * Runs a vend under the refreshing flag with a progress dialog, sends event 1 to listeners on
     * success, then shows a prompt, the pocket alert, or a retry or failure dialog. It blocks on
     * main-thread posts and on showPermissionDialog, so it must run off the main thread.
     */
    public boolean vendMachine(final Machine106 machine, final PocketTrack pocketTrack, final VendMethod vendMethod, boolean withAltState)
    {
        final BooleanHolder canRefresh = new BooleanHolder();
        final ObjectHolder activity = new ObjectHolder(null);
        final ObjectHolder progressDialog = new ObjectHolder(null);
        final ObjectHolder state = new ObjectHolder(0);
        final ArrayList pending = new ArrayList();

        // Waits until no other refresh is running
        while (!canRefresh.getValue())
        {
            // Rechecks every 100 ms with no time limit.
            ThreadUtils.postAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!refreshing)
                    {
                        Activity currentActivity = getCurrentActivity();
                        refreshing = true;
                        canRefresh.setValue(true);

                        // The activity holder stays null when there is no activity or it is dying,
                        // and only then is no dialog made; later steps use it to tell whether a
                        // dialog and Begin callbacks exist.
                        if (currentActivity != null)
                        {
                            activity.setValue(currentActivity);

                            if (!currentActivity.isDestroyed() && !currentActivity.isFinishing())
                            {
                                Dialog dialog = new ProgressDialog(currentActivity);
                                progressDialog.setValue(dialog);
                                dialog.setCancelable(false);
                                dialog.show();

                                Iterator itr = activityStack.iterator();
                                while (itr.hasNext())
                                {
                                    Activity runningActivity = (Activity) itr.next();
                                    if (runningActivity instanceof Lifecycle)
                                    {
                                        ((Lifecycle) runningActivity).onRefreshBegin();
                                    }
                                }
                            }
                            else
                            {
                                activity.setValue(null);
                            }
                        }

                        // Listeners are copied whether or not a dialog was shown.
                        pending.addAll(listeners);
                    }
                }
            });

            if (!canRefresh.getValue())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        boolean result;

        // withAltState selects the send-now path with a pocket-based side; otherwise vendByMethod
        // chooses by vend method.
        if (!withAltState)
        {
            result = vendByMethod(machine, pocketTrack, vendMethod, state);
        }
        else
        {
            result = vendWithAltState(machine, pocketTrack, state);
        }

        if (result)
        {
            Iterator itr = pending.iterator();
            while (itr.hasNext())
            {
                EventHandler handler = (EventHandler) itr.next();
                handler.handle(new EventHandler.Event(1));
            }
        }

        // Copied into a final local so the main-thread runnable can read it.
        final boolean ok = result;

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                // Without a recorded activity no Begin callbacks were sent, so only the flag is
                // cleared and no prompt or retry dialog appears, even on failure.
                if (activity.getValue() != null)
                {
                    Activity currentActivity = (Activity) activity.getValue();
                    Objects.requireNonNull(currentActivity);

                    // An activity destroyed during the vend skips dismissal, callbacks and prompts
                    // entirely.
                    if (currentActivity.isDestroyed())
                    {
                        refreshing = false;
                        return;
                    }

                    try
                    {
                        ((ProgressDialog) progressDialog.getValue()).dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    Iterator itr = activityStack.iterator();
                    while (itr.hasNext())
                    {
                        Activity runningActivity = (Activity) itr.next();
                        if (runningActivity instanceof Lifecycle)
                        {
                            ((Lifecycle) runningActivity).onRefreshEnd();
                        }
                    }

                    itr = activityStack.iterator();
                    while (itr.hasNext())
                    {
                        Activity runningActivity = (Activity) itr.next();
                        if (runningActivity instanceof Lifecycle)
                        {
                            ((Lifecycle) runningActivity).onRefreshUpdate();
                        }
                    }

                    if (ok)
                    {
                        // With pocket value 2 and state 0 the vend succeeded but no side was seen
                        // busy, so the pocket-position alert replaces maybeShowPrompt; any other
                        // value or a null pocket track gets maybeShowPrompt.
                        if (pocketTrack != null)
                        {
                            switch (pocketTrack.value)
                            {
                                case 2:
                                    if ((int) state.getValue() == 0)
                                    {
                                        showAlertDialog();
                                        break;
                                    }
                                    // falls through

                                default:
                                    maybeShowPrompt();
                                    break;
                            }
                        }
                        else
                        {
                            maybeShowPrompt();
                        }

                        refreshing = false;
                    }
                    else
                    {
                        // The choice is posted again so it runs after this runnable returns; the
                        // flag stays set until then, so other flows still see a refresh in
                        // progress.
                        ThreadUtils.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Activity uiActivity = getCurrentActivity();

                                if (uiActivity != null && !uiActivity.isDestroyed() && !uiActivity.isFinishing())
                                {
                                    // A retry needs the machine, pocket track and vend method.
                                    // Without them, only the refresh failure dialog is offered.
                                    if (machine != null && pocketTrack != null && vendMethod != null)
                                    {
                                        showRetryDialog(machine, pocketTrack, vendMethod);
                                    }
                                    else
                                    {
                                        showRefreshFailure();
                                    }
                                }

                                refreshing = false;
                            }
                        });
                    }
                }
                else
                {
                    refreshing = false;
                }
            }
        });

        return result;
    }

    /**
     * Reloads data when the app returns to the foreground: claims the flag on the calling thread,
     * shows a dialog on the current activity and works on a new thread. A successful account
     * refresh sends event 3; otherwise a recent refresh is reused, or listeners get event 2 and an
     * absence over 1800 seconds triggers refreshWithDialog.
     */
    public void onAppBecameActive()
    {
        final Activity activity = getCurrentActivity();
        final ArrayList pending = new ArrayList();

        // A running refresh cancels this call without updating lastActiveDate.
        if (refreshing)
        {
            return;
        }

        // The first activation after launch only records lastActiveDate, since the later checks
        // need an earlier active time to measure from.
        if (lastActiveDate != null && activity != null && !activity.isDestroyed() && !activity.isFinishing())
        {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            refreshing = true;
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread thread = new Thread("Refresh Application Became Active Thread")
            {
                @Override
                public void run()
                {
                    BooleanHolder accountResult = new BooleanHolder();
                    // refreshAccount returns whether the call worked and fills accountResult; both
                    // must be true for this fast path.
                    boolean refreshed = LaundryWork.refreshAccount(getUserSession().getSessionKey(), accountResult);

                    if (refreshed && accountResult.getValue())
                    {
                        final Date refreshDate = new Date();

                        // Waits for the activity's thread so the listener copy is complete before
                        // dispatch; a destroyed activity leaves the copy empty, and no listener is
                        // told.
                        ThreadUtils.runOnActivityAndWait(activity, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!activity.isDestroyed())
                                {
                                    lastRefreshDate = refreshDate;
                                    pending.addAll(listeners);
                                }
                            }
                        });

                        Iterator itr = pending.iterator();
                        while (itr.hasNext())
                        {
                            EventHandler handler = (EventHandler) itr.next();
                            handler.handle(new EventHandler.Event(3));
                        }

                        // Not waited for: the worker returns while dismissal, notifyActivities and
                        // the flag reset are still queued.
                        ThreadUtils.runOnActivity(activity, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (activity.isDestroyed())
                                {
                                    refreshing = false;
                                    return;
                                }

                                try
                                {
                                    progressDialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                notifyActivities();
                                refreshing = false;
                            }
                        });

                        // Returning here skips the recent-refresh check and the event 2 path
                        // below.
                        return;
                    }

                    // A refresh within the last 30 seconds is recent enough
                    if (lastRefreshDate != null)
                    {
                        Date now = new Date();

                        // Example: a refresh 20 seconds ago ends here with only the dialog
                        // dismissed; one 45 seconds ago falls through.
                        if (CommonUtils.secondsBetween(lastRefreshDate, now) <= 30)
                        {
                            ThreadUtils.runOnActivity(activity, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!activity.isDestroyed())
                                    {
                                        try
                                        {
                                            progressDialog.dismiss();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                    refreshing = false;
                                }
                            });

                            return;
                        }

                        // A stale refresh time is cleared so later activations do not compare
                        // against it.
                        lastRefreshDate = null;
                    }

                    // The listener copy again waits on the activity's thread; a destroyed activity
                    // means no listener gets event 2.
                    ThreadUtils.runOnActivityAndWait(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!activity.isDestroyed())
                            {
                                pending.addAll(listeners);
                            }
                        }
                    });

                    Iterator itr = pending.iterator();
                    while (itr.hasNext())
                    {
                        EventHandler handler = (EventHandler) itr.next();
                        handler.handle(new EventHandler.Event(2));
                    }

                    // Dismissal is queued without waiting, so the 1800-second check below may run
                    // while the dialog is still on screen.
                    ThreadUtils.runOnActivity(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!activity.isDestroyed())
                            {
                                try
                                {
                                    progressDialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    });

                    Date now = new Date();

                    // After 30 minutes away everything is reloaded
                    if (CommonUtils.secondsBetween(lastActiveDate, now) > 1800)
                    {
                        // The flag is released so refreshWithDialog can claim it and show its own
                        // dialog; that call blocks this worker until it finishes. Example:
                        // returning 1801 seconds after lastActiveDate takes this branch, 1800 does
                        // not.
                        refreshing = false;
                        refreshWithDialog();
                    }
                    else
                    {
                        ThreadUtils.runOnActivity(activity, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyActivities();
                            }
                        });
                    }

                    // Clears the flag on the activity's thread whichever branch ran above.
                    ThreadUtils.runOnActivity(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshing = false;
                        }
                    });
                }
            };

            thread.start();
            return;
        }

        // Reached only when no refresh was started here; this is the only write to lastActiveDate.
        lastActiveDate = new Date();
    }

    /**
     * Like tryRefreshAll but needs a live current activity for its progress dialog; without one it
     * releases the flag and returns false. On failure it posts showRefreshFailure, whose Yes
     * button calls this again on a new thread.
     */
    public boolean refreshWithDialog()
    {
        final ObjectHolder activity = new ObjectHolder(null);
        final ObjectHolder progressDialog = new ObjectHolder(null);
        final BooleanHolder canRefresh = new BooleanHolder(false);
        final ArrayList pending = new ArrayList();

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                Activity currentActivity = getCurrentActivity();

                if (!refreshing)
                {
                    refreshing = true;

                    if (currentActivity != null)
                    {
                        activity.setValue(currentActivity);

                        if (!currentActivity.isDestroyed() && !currentActivity.isFinishing())
                        {
                            progressDialog.setValue(new ProgressDialog(currentActivity));
                            ((ProgressDialog) progressDialog.getValue()).setCancelable(false);
                            ((ProgressDialog) progressDialog.getValue()).show();

                            Iterator itr = activityStack.iterator();
                            while (itr.hasNext())
                            {
                                Activity runningActivity = (Activity) itr.next();
                                if (runningActivity instanceof Lifecycle)
                                {
                                    ((Lifecycle) runningActivity).onRefreshBegin();
                                }
                            }

                            pending.addAll(listeners);
                            canRefresh.setValue(true);
                            return;
                        }
                        else
                        {
                            activity.setValue(null);
                        }
                    }

                    // Reached when there is no usable activity; the flag is released at once and
                    // canRefresh stays false.
                    refreshing = false;
                }
            }
        });

        if (!canRefresh.getValue())
        {
            return false;
        }

        final BooleanHolder result = new BooleanHolder();

        result.setValue(getUserSession().isSessionValid());
        if (result.getValue())
        {
            Iterator itr = pending.iterator();
            while (itr.hasNext())
            {
                EventHandler handler = (EventHandler) itr.next();
                handler.handle(new EventHandler.Event(0));
            }
        }

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                if (activity.getValue() != null)
                {
                    Activity currentActivity = (Activity) activity.getValue();
                    Objects.requireNonNull(currentActivity);

                    // The activity may have been destroyed during the listener calls; then
                    // dismissal, callbacks and the failure dialog are all skipped.
                    if (currentActivity.isDestroyed())
                    {
                        refreshing = false;
                        return;
                    }

                    try
                    {
                        ((ProgressDialog) progressDialog.getValue()).dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    Iterator itr = activityStack.iterator();
                    while (itr.hasNext())
                    {
                        Activity runningActivity = (Activity) itr.next();
                        if (runningActivity instanceof Lifecycle)
                        {
                            ((Lifecycle) runningActivity).onRefreshEnd();
                        }
                    }

                    itr = activityStack.iterator();
                    while (itr.hasNext())
                    {
                        Activity runningActivity = (Activity) itr.next();
                        if (runningActivity instanceof Lifecycle)
                        {
                            ((Lifecycle) runningActivity).onRefreshUpdate();
                        }
                    }

                    if (result.getValue())
                    {
                        refreshing = false;
                    }
                    else
                    {
                        // Posted so the failure dialog appears after this runnable returns; the
                        // flag is cleared there even if no live activity remains to show it.
                        ThreadUtils.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Activity uiActivity = getCurrentActivity();
                                if (uiActivity != null && !uiActivity.isDestroyed() && !uiActivity.isFinishing())
                                {
                                    showRefreshFailure();
                                }

                                refreshing = false;
                            }
                        });
                    }
                }
                else
                {
                    refreshing = false;
                }
            }
        });

        return result.getValue();
    }

    /**
     * Removes only the first equal entry, so a handler added twice stays registered once.
     */
    public void removeListener(EventHandler listener)
    {
        listeners.remove(listener);
    }

    /**
     * Creates the reader only while the field is null; getDataStore calls it on the main thread.
     */
    public void initDataStore()
    {
        if (dataStore == null)
        {
            dataStore = new BluetoothReader();
        }
    }

    /**
     * MultiDex.install loads the secondary dex files, so it runs here before onCreate uses any
     * class from them.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public Class getLoginActivity()
    {
        return SplashActivity.class;
    }

    /**
     * The top of the stack is the newest created and not yet destroyed activity, which need not be
     * the one in front; null when none exist.
     */
    @Override
    public Activity getCurrentActivity()
    {
        if (!activityStack.isEmpty())
        {
            return (Activity) activityStack.peek();
        }

        return null;
    }

    // Shows the upload message for at least two seconds
    public void uploadOfflineVends(final UploadCallback callback)
    {
        // The holder stays null when no live activity exists, and the upload still runs without a
        // dialog.
        final ObjectHolder progressDialog = new ObjectHolder(null);

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = getCurrentActivity();
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing())
                {
                    progressDialog.setValue(new ProgressDialog(activity));
                    ((ProgressDialog) progressDialog.getValue()).setMessageResId(R.string.vend_finishing_uploads_msg);
                    ((ProgressDialog) progressDialog.getValue()).setCancelable(false);
                    ((ProgressDialog) progressDialog.getValue()).show();
                }
            }
        });

        Date startDate = new Date();
        // The upload runs on the calling thread between two main-thread posts, so it is started on
        // its own thread, as finishMachineCycle does.
        boolean result = getUserSession().uploadOfflineVends();
        long millisBetween = CommonUtils.millisBetween(startDate, new Date());

        // Example: an upload taking 500 ms sleeps another 1500 ms; one taking 2500 ms does not
        // sleep.
        if (millisBetween < 2000)
        {
            try
            {
                Thread.sleep(2000 - millisBetween);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        ThreadUtils.postAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = getCurrentActivity();
                // Checks the current activity, which may differ from the one that showed the
                // dialog; dismissal needs some live activity to remain.
                if (activity != null && !activity.isDestroyed() && progressDialog.getValue() != null)
                {
                    try
                    {
                        ((ProgressDialog) progressDialog.getValue()).dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Marks the matching machine online with zero minutes left on the side that reported, then
     * always runs finishMachineCycle with the incoming record, even when no match was found.
     */
    @Override
    public void onMachineUpdate(Machine106 record)
    {
        Machine106 realMachine = MachineHelper.findMachineBySerial(record.SerialNumber);

        if (realMachine != null)
        {
            // A split half resets only its own side: the non-alt half uses StateDate and
            // MinutesRemaining, the alt half AltStateDate and AltMinutesRemaining.
            if (realMachine instanceof SplitMachine)
            {
                SplitMachine splitMachine = (SplitMachine) realMachine;
                splitMachine.IsOnline = true;

                if (!splitMachine.SplitIsAlt)
                {
                    splitMachine.StateDate = new Date();
                    splitMachine.MinutesRemaining = 0;
                }
                else
                {
                    splitMachine.AltStateDate = new Date();
                    splitMachine.AltMinutesRemaining = 0;
                }
            }
            else
            {
                realMachine.IsOnline = true;
                realMachine.StateDate = new Date();
                realMachine.MinutesRemaining = 0;
            }
        }

        finishMachineCycle(record);
    }

    @Override
    public void onCreate()
    {
        // instance is set right after super.onCreate so getInstance works for everything below,
        // and the lifecycle callbacks are registered before the first activity is created so
        // activityStack and vendLauncher see it.
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        NotificationHelper.initialize(this);
        NotificationHelper.setCallbacks(this);
        LaundryApiClient.setDebug(false);
        addListener(vendListener);
        PlaceholderUi.setupEmptyView(this, this, this, this, this, this);

        BluetoothReader.setLoggingEnabled(false);
        BluetoothReader.setVerboseLoggingEnabled(true);
        File logFile = MachineHelper.getReaderLogFile();

        // The reader log file from an earlier run is deleted on every start.
        if (logFile.exists())
        {
            logFile.delete();
        }

        // Deletes ZoomTables.data until it has been removed once
        final String SHARED_PREF_NAME = "google_bug";
        final String FIXED_KEY = "fixed";
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // The flag is written only when delete returns true; File.delete returns false for a
        // missing file, so a launch that finds nothing to delete checks again next time.
        if (!preferences.contains(FIXED_KEY))
        {
            File zoomTables = new File(getFilesDir(), "ZoomTables.data");

            try
            {
                if (zoomTables.delete())
                {
                    preferences.edit().putBoolean(FIXED_KEY, true).apply();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onTerminate()
    {
        // Android calls onTerminate only in emulated process environments, so this cleanup does
        // not run on devices.
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(this);
        PlaceholderUi.reset();
        removeListener(vendListener);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Example: opening MainActivity from the background moves the count from 0 to 1 and calls
        // onAppBecameActive; switching activities does not, because the next activity starts
        // before the previous one stops.
        startedCount++;
        if (startedCount == 1 && !wasChangingConfigurations)
        {
            // Only a live MainActivity triggers the refresh; coming back on any other screen does
            // not.
            if (activity instanceof MainActivity && !activity.isDestroyed() && !activity.isFinishing())
            {
                onAppBecameActive();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedCount--;
        // Example: rotation stops the old activity with this true, so the recreated activity's
        // start is skipped even though the count returns to 1.
        wasChangingConfigurations = activity.isChangingConfigurations();
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // The launcher was registered by that MainActivity, so it is dropped with it and
        // showPermissionDialog stops launching until another one is created.
        if (activity instanceof MainActivity)
        {
            vendLauncher = null;
        }

        // Removes only the first matching entry, leaving the order of the rest intact.
        for ( int i = 0; i < activityStack.size(); i++ )
        {
            if ( ((Activity) activityStack.get(i)).equals(activity))
            {
                activityStack.remove(i);
                break;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Pushed here and removed in onActivityDestroyed, which keeps getCurrentActivity pointing
        // at the newest activity.
        activityStack.push(activity);

        if (activity instanceof MainActivity)
        {
            // Registering in the create callback meets the rule that registerForActivityResult
            // happen before the activity is started; every result, whatever its code, opens the
            // gate.
            vendLauncher = ((AppCompatActivity) activity).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    gate.open();
                }
            });
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    /**
     * Appends without a duplicate check, so a handler added twice gets each event twice.
     */
    public void addListener(EventHandler listener)
    {
        listeners.add(listener);
    }

    /**
     * Finishes every tracked activity and then empties the stack at once, so later
     * onActivityDestroyed calls find nothing to remove and getCurrentActivity returns null right
     * away.
     */
    public void finishAllActivities()
    {
        Iterator itr = activityStack.iterator();
        while (itr.hasNext())
        {
            Activity activity = (Activity) itr.next();
            activity.finish();
        }

        activityStack.clear();
    }
}
