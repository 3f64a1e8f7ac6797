/*
 * Walks the user through the notification permission as a small state machine, then finishes
 * itself. The state starts at CHECK_NOTIFICATION_PERMISSION or is restored from the saved bundle,
 * and checkPermissionState advances it on every onResume and after each asynchronous step. Below
 * API 33 it goes straight to FINISHED. On 33 and up it checks POST_NOTIFICATIONS, launches the
 * system request if needed, and after a denial that warrants a rationale shows a one-button dialog
 * whose texts come from the intent. The launcher callback and the dialog button only set the next
 * state and call startResumeThread, which hands the check back to the UI thread.
 */
package com.rentedex.laundrylink.notificationpermissions.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.rentedex.laundrylink.activities.BaseActivity;

import com.rentedex.laundrylink.R;

import java.util.Locale;

public class NotificationPermissionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate; on API 26 the requested orientation is left as it is.
        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        super.onCreate(savedInstanceState);

        // Restores the value written by onSaveInstanceState; the default applies only when the key
        // is absent.
        if(savedInstanceState!=null) {
            //  If not first time...
            this.state = new PermissionState(savedInstanceState.getInt("NotificationPermissionsState",PermissionState.CHECK_NOTIFICATION_PERMISSION));
        }

        // Registered here in onCreate because the Activity Result API requires registration before
        // the activity is started.
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {

                        // A denial leads to the rationale dialog only when the system reports that
                        // a rationale should be shown; any other denial ends the flow without
                        // further prompts.
                        if(granted)
                            state = new PermissionState(PermissionState.FINISHED);
                        else if(shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS))
                            state = new PermissionState(PermissionState.SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE);
                        else
                            state = new PermissionState(PermissionState.FINISHED);
                        // The callback only changes state; the next step runs through
                        // checkPermissionState on the UI thread.
                        startResumeThread();
                    }
                }
        );

        // shouldIntercept returns false for every back press.
        this.backPressInterceptor = new BackInterceptor() {
            @Override
            public boolean shouldIntercept() {
                return false;
            }
        };
        setBackInterceptor(this.backPressInterceptor);
    }

    @Override
    protected void onDestroy() {

        // Dismissed here so the dialog window does not outlive the activity, and the field is
        // cleared.
        if(this.dialog!=null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        setBackInterceptor(null);
        super.onDestroy();
        this.permissionLauncher = null;
        this.backPressInterceptor = null;
    }

    private void showPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationPermissionsActivity.this);

        // Only the first entry of each array is used, so the caller must supply both extras with
        // at least one resource ID each; a missing extra makes the indexing below throw.
        final int[] titleIDs = getIntent().getIntArrayExtra("TitleIDs");
        final int[] messageIDs = getIntent().getIntArrayExtra("MessageIDs");
        //noinspection DataFlowIssue
        builder.setTitle(titleIDs[0])
                .setMessage(messageIDs[0])
                .setCancelable(false)
                .setPositiveButton(R.string.continue_button_title,new DialogInterface.OnClickListener() {
                    // The dialog is not cancelable, so this button is the only way out of it, and
                    // it ends the flow whatever the permission result was.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NotificationPermissionsActivity.this.state = new PermissionState(PermissionState.FINISHED);
                        startResumeThread();
                    }
                });
        // Keeping the reference stops checkPermissionState from showing a second dialog on later
        // resumes.
        NotificationPermissionsActivity.this.dialog = builder.show();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Each resume re-runs the check, which also covers returning from the system permission
        // prompt.
        checkPermissionState();
    }

    private void startResumeThread() {
        //  Re-runs the state check from a separate thread, which hands it back to the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                resumeOnUiThread();
            }
        };
        thread.setName("Notification Permissions Activity Resume Thread");
        thread.start();
    }

    private void resumeOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkPermissionState();
            }
        });
    }

    /**
     * The three blocks run in order, and each reads the state the previous one may have set, so
     * one call can go from CHECK or the rationale state straight to FINISHED and finish().
     * Example: on API 33 without the permission, CHECK becomes REQUESTING and the prompt launches.
     * REQUESTING matches no block, so later resumes do nothing until the launcher callback sets
     * the next state.
     */
    private void checkPermissionState() {

        {
            //  Rationale state: show the dialog once (>= 33); below 33 there is nothing to show...
            if(this.state.value==PermissionState.SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE) {
                if(Build.VERSION.SDK_INT>=33) {
                    if(this.dialog==null) {
                        //  Dialog not created yet - show it
                        showPermissionDialog();
                    }
                } else
                    this.state = new PermissionState(PermissionState.FINISHED);
            }

            if(this.state.value==PermissionState.CHECK_NOTIFICATION_PERMISSION) {
                if(Build.VERSION.SDK_INT<33) {
                    //  We have no use for permission... Not applicable< 33 anyway...
                    this.state = new PermissionState(PermissionState.FINISHED);
                } else {
                    //  Modern (>= 33) phone; Check permission state...
                    boolean granted = ContextCompat.checkSelfPermission(NotificationPermissionsActivity.this,Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
                    if(granted) {
                        this.state = new PermissionState(PermissionState.FINISHED);
                    } else {
                        // The state is set before launch so that a resume during the system prompt
                        // does not launch it again.
                        this.state = new PermissionState(PermissionState.REQUESTING_NOTIFICATION_PERMISSION);
                        //noinspection DataFlowIssue
                        this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }

            if(this.state.value==PermissionState.FINISHED)
                finish();
        }
    }

    //  The rationale dialog for the notifications permission (>= 33)
    private AlertDialog dialog;

    //  Handles call to request notifications permission (>= 33)
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Every transition replaces this with a new PermissionState whose value is one of the four
     * constants below.
     */
    private PermissionState state = new PermissionState(PermissionState.CHECK_NOTIFICATION_PERMISSION);
    /**
     * Immutable holder for one state value; toString gives the constant's name, or the plain
     * number for any other value.
     */
    private static class PermissionState {
        private final int value;

        private PermissionState(int value) {
            this.value = value;
        }

        @Override
        public String toString() {

            switch(value) {
                case CHECK_NOTIFICATION_PERMISSION:
                    return "CHECK_NOTIFICATION_PERMISSION";
                case REQUESTING_NOTIFICATION_PERMISSION:
                    return "REQUESTING_NOTIFICATION_PERMISSION";
                case SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE";
                case FINISHED:
                    return "FINISHED";
                default:
                    return String.format(Locale.US,"%d",value);
            }
        }

        //  What is the current state of the activity??
        private static final int CHECK_NOTIFICATION_PERMISSION = 1;
        private static final int REQUESTING_NOTIFICATION_PERMISSION = 2;
        private static final int SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE = 3;
        private static final int FINISHED = 4;
    }

    private BackInterceptor backPressInterceptor;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same key.
        savedInstanceState.putInt("NotificationPermissionsState",this.state.value);
    }
}
