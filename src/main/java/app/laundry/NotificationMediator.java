/*
 * Runs a notification-permission flow for a fragment as a state machine on one integer code: 1
 * check, 2 requesting, 3 showing the rationale dialog, 4 finished. shouldRequestNotifications
 * advances the code, may show the dialog or launch the system request, and reports whether the
 * flow is still running. The launcher's result marks the flow finished and re-runs the fragment's
 * onResume on the main thread. saveState and restoreState carry the code across recreation;
 * release drops the held references.
 */
package app.laundry;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rentedex.laundrylink.R;

import java.util.Locale;

public final class NotificationMediator {

    /**
     * Supplies the texts of the notification permission rationale dialog.
     */
    public interface PermissionStrings {
        public enum TitleKey { NotificationPermissionRationale }
        public enum MessageKey { NotificationPermissionRationale }

        /**
         * Heading title for alerts.
         *
         * @param key what is the title description
         * @return title resource id
         */
        int titleFor(TitleKey key);

        /**
         * Body message text for alerts.
         *
         * @param key what is the message description
         * @return dialog messsage resource id
         */
        int messageFor(MessageKey key);
    }

    private static class MediatorState {
        private final int code;

        /**
         * @param c state code
         */
        private MediatorState(final int c) {
            this.code = c;
        }

        /**
         * Unknown codes, such as the 0 that getInt returns in restoreState when the key is
         * missing, print as decimal numbers.
         */
        @Override
        public String toString() {
            switch(this.code) {
                case 1:
                    return "CHECK_NOTIFICATION_PERMISSION";
                case 2:
                    return "REQUESTING_NOTIFICATION_PERMISSION";
                case 3:
                    return "SHOWING_NOTIFICATION_PERMISSION_REQUEST_RATIONALE";
                case 4:
                    return "FINISHED";
                default:
                    return String.format(Locale.US,"%d", this.code);
            }
        }
    }

    /**
     * Every flow starts at code 1; transitions replace this object rather than changing it.
     */
    private MediatorState state = new MediatorState(1);
    private ActivityResultLauncher permissionLauncher;
    /**
     * Non-null only while the rationale dialog is up; a null here lets shouldRequestNotifications
     * show the dialog again.
     */
    private AlertDialog permissionDialog;
    private Fragment fragment;
    private PermissionStrings callbacks;

    /**
     * Permission broker for notification system
     */
    public NotificationMediator(final Fragment frag, final PermissionStrings strs) {
        this.fragment = frag;
        this.callbacks = strs;

        // AndroidX expects this registration early in the fragment's lifecycle, so the mediator
        // belongs in the fragment's setup.
        this.permissionLauncher = frag.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback()
                {
                    @Override
                    public void onActivityResult(Object param)
                    {
                        Boolean bool = (Boolean)param;
                        handleResult(bool);
                    }

                    public void handleResult(Boolean bool)
                    {
                        // The grant result is not read: whether permission was granted or denied,
                        // the flow ends at 4.
                        NotificationMediator.this.state = new NotificationMediator.MediatorState(4);
                        NotificationMediator.this.resumeAfterPermission();
                    }
                }
        );
    }

    /**
     * Popup alert dialog with user explanation about why notification permission is needed and
     * option to request it.
     * <p>
     * Upon dialog acceptance, requests POST_NOTIFICATION permission.
     */
    private void showRationaleDialog(){

        final DialogInterface.OnClickListener onAnswerYes =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dif, int wid) {
                        // With code 2 and the dialog reference cleared, later checks wait for the
                        // launcher's result instead of reopening the dialog.
                        NotificationMediator.this.state = new MediatorState(2);
                        NotificationMediator.this.permissionLauncher.launch(
                                "android.permission.POST_NOTIFICATIONS");

                        NotificationMediator.this.permissionDialog = null;

                    }
                };

        final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(
                this.fragment.requireActivity()
        );

        // Title and message come from the injected PermissionStrings; because the dialog is not
        // cancelable, it closes only through OK.
        this.permissionDialog = alertbuilder.setTitle(
                this.callbacks.titleFor(
                        PermissionStrings.TitleKey.NotificationPermissionRationale))
                .setMessage(this.callbacks.messageFor(
                        PermissionStrings.MessageKey.NotificationPermissionRationale))
                .setCancelable(false)
                .setPositiveButton(R.string.prompt_okay,onAnswerYes )
                .show();
    }

    /**
     * If fragment is removed then doesn't attempt to refresh parent fragment.
     */
    private void refreshFragmentUi(){
        Runnable uithread = new Runnable(){

            @Override
            public void run(){
                // After release the fragment is null, so a late refresh does nothing.
                if(fragment == null)
                    return;

                FragmentActivity fm = fragment.getActivity();
                if(fm==null)return;

                // The activity is checked again after the pending transactions run; onResume is
                // then called directly to re-run the fragment's resume logic.
                if(!fm.isDestroyed())
                    fm.getSupportFragmentManager().executePendingTransactions();

                if(!fm.isDestroyed())
                    fragment.onResume();
            }
        };

        ThreadUtils.postToMainThread(uithread);
    }


    /**
     * This method is called when we check whether we should request permission to send
     * notifications or not.
     *
     * @return if state code equals 4, it is finished otherwise it is running state.
     */
    public boolean shouldRequestNotifications() {

        // A flow at code 3 with no dialog showing, as after restoreState, reopens the dialog;
        // below API 33 there is no runtime notification permission, so the flow just finishes.
        if (this.state.code == 3) {
            if (Build.VERSION.SDK_INT >= 33) {
                if (this.permissionDialog == null) {
                    showRationaleDialog();
                }
            } else {
                this.state = new MediatorState(4);
            }
        }

        // Below API 33, or when permission is already granted (0 is PERMISSION_GRANTED), the flow
        // finishes; if the system wants a rationale, the dialog opens at code 3; otherwise the
        // request launches at code 2.
        if (this.state.code == 1) {
            if (Build.VERSION.SDK_INT < 33) {
                this.state = new MediatorState(4);
            } else if (ContextCompat.checkSelfPermission(
                    this.fragment.requireActivity(), "android.permission.POST_NOTIFICATIONS") == 0)
            {

                this.state = new MediatorState(4);
            } else if (fragment.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                this.state = new MediatorState(3);
                this.showRationaleDialog();
            } else {
                this.state = new MediatorState(2);
                this.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        }

        // Code 2 and unknown codes pass through unchanged, so this keeps returning true until the
        // result callback sets 4.
        return this.state.code != 4;
    }

    /**
     * Saves the current state code into the given bundle.
     */
    public void saveState(Bundle outState) {
        outState.putInt("NotificationMediatorState", this.state.code);
    }

    /**
     * Restores the state code from the given bundle, if there is one.
     */
    public void restoreState(Bundle inState) {
        if (inState != null) {
            final int nCode = inState.getInt("NotificationMediatorState");
            this.state = new MediatorState(nCode);
        }
    }

    /**
     * Drops the held references.
     */
    public void release() {
        this.fragment = null;
        this.callbacks = null;
        // Dismissing keeps the dialog from outliving the fragment; once everything is nulled, the
        // mediator is not to be used again.
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
        }
        this.permissionDialog = null;
        this.permissionLauncher = null;
    }

    private void resumeAfterPermission(){
        // The thread only hands refreshFragmentUi's runnable to the main looper, so the refresh
        // runs later on the UI thread, outside the result callback.
        final Thread thread = new Thread(){
            @Override
            public void run(){
                NotificationMediator.this.refreshFragmentUi();
            }
        };

        thread.setName("Notification Mediator Resume Thread");
        thread.start();
    }
}
