/*
 * Runs the dialog that starts a washer or dryer vend, either over a Bluetooth reader or through a
 * web service. A numeric VendState moves through connect, price, confirm, charge, start and
 * dismiss. Lifecycle callbacks and button clicks run on the main thread and start named worker
 * threads for slow steps. Those workers come back to the UI with ThreadUtils.postAndWait or
 * postToMainThread, and most reader-driven steps hold operationLock so price, charge, start and
 * failure handling do not interleave. The fragment registers itself as the data store's
 * connection, machine status, management card and key manager listener, while BluetoothMediator
 * runs the permission and adapter prompts before any connect.
 */
package com.rentedex.laundrylink.fragments;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import app.bluetooth.BluetoothReader;

import bluetooth.callbacks.BleController;
import bluetooth.callbacks.BluetoothEventListener;
import bluetooth.callbacks.ConnectionListener;
import bluetooth.callbacks.SerialDataListener;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.defs.VendTotals;
import com.rentedex.laundrylink.usersession.UserSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;
import sync.StateLock;
import app.dialogs.ProgressDialog;

import app.laundry.BluetoothMediator;
import app.laundry.GlideHelper;
import app.laundry.MachineClassifier;
import app.laundry.MachineSplitter;
import app.laundry.MachineTypes;
import app.laundry.SafeCalls;
import app.laundry.ThreadUtils;

import app.laundry2.Attachable;
import app.laundry2.Stoppable;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ObjectHolder;
import app.util.StringHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DialogFragmentStartMachine extends BaseDialogFragment
        implements View.OnClickListener, BluetoothEventListener, BleController, SerialDataListener, ConnectionListener {

    /**
     * Status code handed to reportManagementCardResult. The family query, machine setup,
     * clear-card and network-parameter callbacks set -1, an unknown error sets -2, a timeout sets
     * -3, and a reported card error stores the reader's own code.
     */
    private int lastStatusCode;

    /**
     * The machine being vended, possibly one half of a SplitMachine. onViewStateRestored sets it,
     * and resolveSplitMachine, logMachineStart and completeBluetoothVend may swap it for a fresher
     * copy or the other half. The cannot-start and Bluetooth-off endings set it to null.
     */
    private Machine106 machine;

    /**
     * Base cycle price and per-unit top-off price. They are filled either from the web-service
     * totals or from the reader's price report. vendPrice also holds the amount actually charged
     * in onMachineDeductFunds, which executeRefund reverses.
     */
    private double vendPrice;
    private double topoffPrice;

    /**
     * Base cycle minutes and per-unit top-off minutes, from the same sources as the prices.
     * vendMinutes also feeds getVendTimeLimit and the minutes recorded for alt cycles.
     */
    private int vendMinutes;
    private int topoffMinutes;

    /**
     * vendReady holds the machine's busy flag, so it is true while the machine is already running.
     * vendActive holds whether anything can be bought now. Every display method branches on this
     * pair, e.g. busy and not active means nothing can be bought.
     */
    private boolean vendReady;
    private boolean vendActive;
    /**
     * Turned on when the reader offers a base-plus-units price with a unit price above 0. It
     * switches the layout to the quantity controls and makes onMachineDeductFunds charge totalCost
     * instead of the reader's price.
     */
    private boolean preTopoffEnabled;

    /**
     * Base and per-unit price of the pre-topoff offer, copied from the reader's price report. Both
     * are reset to 0 when the offer has no unit price.
     */
    private double preTopoffPrice;
    private double preTopoffUnitPrice;

    /**
     * Base and per-unit minutes of the pre-topoff offer. The quantity buttons stop adding units
     * once base plus units passes 120 minutes.
     */
    private int preTopoffMinutes;
    private int preTopoffUnitMinutes;

    /**
     * The pre-topoff sum that onMachineDeductFunds charges, kept by updateVendDisplayTotals.
     */
    private double totalCost;

    /**
     * Restart mode from onConnectionScanningError. It is cleared at each connect. If it is
     * non-null after a failed connect, executeGetVendPrice shows a Bluetooth restart or permission
     * prompt instead of a connect-failure screen.
     */
    private BluetoothEventListener.RestartMode scanErrorAction;

    /**
     * Worker running executeConnectionLost. onConnectionLost joins any earlier one before starting
     * a new one, so two connection-lost handlers never run side by side.
     */
    private Thread connectionLostThread;

    /**
     * Minutes (capped at 120) and seconds captured in onMachineDeductFunds. executeMachineStarted
     * falls back to them when the start report gives zero for both.
     */
    private int machineMinutes;
    private int machineSecondaryMinutes;

    /**
     * Modal spinner shown while rate counters are saved, a lost connection is handled, or a late
     * price is cancelled. Only dismissProgressDialog closes it.
     */
    private ProgressDialog progressDialog;

    /**
     * Makes loadMachineView fill the labels and images only once per dialog, even though onResume
     * calls it every time.
     */
    private boolean titleLoaded;

    /**
     * Created in onViewCreated, then released and set to null in onDestroyView.
     */
    private BluetoothMediator bluetoothMediator;

    /**
     * Latest signal strength from the reader. It is attached to logged vend events and passed to
     * every logBluetoothVend charge or refund.
     */
    private int rssi;

    /**
     * Both are reset at each connect and set by the listener callbacks while connect runs.
     * Afterwards executeGetVendPrice reads them to choose the error screen.
     */
    private boolean deviceNotFound;

    /**
     * GATT error code of the last failed connect, shown in the connect-failed title. Codes 40 and
     * 41 lead to the close-only connect-error screen instead.
     */
    private int connectErrorCode;

    /**
     * Value passed to updateRateCounters when the dialog quits. True after a completed start,
     * which raises TotalVends; false resets TotalVends to 0.
     */
    private boolean rateCountersUpdated;

    /**
     * True when a management card request was sent to the reader in this session.
     * completeBluetoothVend then starts the thread that reports its result.
     */
    private boolean hasManagementData;

    /**
     * Result bytes from the reader's management card callback. They are cleared just before a
     * request is sent and read when the report thread runs.
     */
    private byte[] managementCardData;

    /**
     * Starting values are method NONE, state Initialize and status code 0. onViewStateRestored
     * replaces them from saved state or from the arguments.
     */
    private VendMethod vendMethod = new VendMethod(0);
    private VendState vendState = new VendState(1);
    private MachineHelper.AlertCode machineStatus = new MachineHelper.AlertCode(0);

    /**
     * Number of extra top-off units chosen with the more and less buttons. For web-service vends,
     * completeWebVend later counts it down once per extra start.
     */
    private int vendQuantity = 0;

    /**
     * Set once a start succeeds. A later web-service failure then shows the extra-time-failed
     * message and finishes, instead of offering a retry.
     */
    private boolean vendStarted = false;
    /**
     * Set by checkChargeSkip when the previous start on this reader is still within its time
     * limit. No charge or refund is then logged, and the failure events are not logged either.
     */
    private boolean vendSkipped = false;
    /**
     * Set by the cancel button, by onPause, by the mediator's finish and by the pause worker.
     * Worker threads check it between steps and end through finishVend when it is set.
     */
    private boolean cancelRequested = false;
    /**
     * True only while startVendSession's connect call runs. onPause and the cancel button send
     * cancelConnect only in that window.
     */
    private boolean sessionOpen = false;
    /**
     * Starts true, so the first releaseRateCounters disconnects even before any connect. After
     * that, startVendSession sets it to the connect result.
     */
    private boolean rateCountersPending = true;

    /**
     * Held by workers around reader-driven steps. Every acquire is matched by a close, and reader
     * callbacks queue behind whichever step holds it.
     */
    private final StateLock operationLock = new StateLock();

    /**
     * Pocket the start applies to: true when the bottom (alt) pocket was reported or chosen, false
     * for top. logMachineStart and completeBluetoothVend read it.
     */
    private boolean splitIsAlt = false;
    /**
     * Opened by the pocket-selected callbacks. executeMachineStarted waits up to one second on it,
     * and logMachineStart asks the user when it is still closed.
     */
    private final BooleanLatch waitTimer = new BooleanLatch(false);

    /**
     * Whether setProgressTimeout may show the move-closer warning. Before connecting, it is taken
     * from the user session.
     */
    private boolean showMoveCloserWarning = true;
    /**
     * True until the first error screen that offers the move-closer picture. Each such screen
     * clears it, so later errors show the plain retry button.
     */
    private boolean showingMoveCloserInstructions = true;

    /**
     * RSSI readings since the last retry. Signal images appear from the third reading on, and a
     * retry resets the count to 0.
     */
    private int connectAttempts = 0;

    /**
     * Main-looper handler that carries the delayed warning timeout as message 100.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Hides the move-closer warning when the delayed message fires. onDestroyView sets it to null.
     */
    private Runnable progressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            setViewVisible(R.id.start_warning_move_closer, false);
        }
    };

    /**
     * Bit mask from the user session, read by checkVendCapabilities: bit value 1 allows
     * web-service vends and bit value 2 allows Bluetooth vends. executeInitializing fills it, and
     * saved state restores it.
     */
    private int userSessionVendMethods = 0;

    /**
     * Ids of the buttons handled in onClick. onClick throws for any id it does not handle.
     */
    @Override
    protected int[] getClickableViewIds() {
        return new int[]
                {
                        R.id.start_button_cancel,
                        R.id.start_button_start,
                        R.id.start_button_close,
                        R.id.start_button_retry,
                        R.id.start_button_retry_closer,
                        R.id.start_button_more,
                        R.id.start_button_less
                };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the dialog layout. Later view lookups all go through getDialog().
        return inflater.inflate(R.layout.fragment_start_machine, container);
    }

    /**
     * Copies the reader and vend settings and registers this fragment for all four reader
     * callbacks. They are removed in onDestroyView or by cleanupAfterDestroy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SharedApplication application = SharedApplication.getInstance();

        super.onViewCreated(view, savedInstanceState);

        // Back press and outside touches cannot close the dialog, so it closes only through its
        // own buttons and flows.
        setCancelable(false);

        application.getDataStore().setDetectBluetoothDisabled(application.getUserSession().getReaderSettings());
        application.getDataStore().setStartOnTimeout(application.getUserSession().getVendSettings());

        application.getDataStore().setConnectionStatusListener(this);
        application.getDataStore().setMachineStatusListener(this);
        application.getDataStore().setManagementCardListener(this);
        application.getDataStore().setKeyManager(this);

        // Keeps the screen on during the vend; onDestroyView clears the flag.
        if (getActivity() != null)
        {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        bluetoothMediator = new BluetoothMediator(this, new BluetoothMediator.MediatorHost() {

            @Override
            public void onCancel() {
                // Mediator asks to stop: a Stoppable host activity is told to cancel.
                if (getActivity() instanceof Stoppable)
                {
                    ((Stoppable) getActivity()).cancel();
                }
            }

            @Override
            public boolean isBluetoothEnabled() {
                // checkVendCapabilities fills both holders, and only the Bluetooth result is used
                // here. The answer is whether Bluetooth vending is supported for this machine and
                // user, not the adapter state.
                BooleanHolder bluetoothSupported = new BooleanHolder(false);
                BooleanHolder webServiceSupported = new BooleanHolder(false);

                checkVendCapabilities(bluetoothSupported, webServiceSupported);

                return bluetoothSupported.getValue();
            }

            @Override
            public boolean shouldShowRationale() {
                // Answers with whether web-service vending is supported, computed the same way as
                // isBluetoothEnabled.
                BooleanHolder bluetoothSupported = new BooleanHolder(false);
                BooleanHolder webServiceSupported = new BooleanHolder(false);

                checkVendCapabilities(bluetoothSupported, webServiceSupported);

                return webServiceSupported.getValue();
            }

            @Override
            public void dismissDialog() {
                // Returns the view to the connecting layout.
                showConnectingState();
            }

            // Unlisted values are reported and fall back to R.string.start_blank.
            @Override
            public int getMessageRes(DialogMessage dialogMessage) {
                if (dialogMessage == DialogMessage.BluetoothConnectToEnableBluetoothPermissionsRequired)
                {
                    return R.string.start_connect_to_enable_permission_message;
                }

                if (dialogMessage == DialogMessage.BluetoothEnabledRequired)
                {
                    return R.string.start_bluetooth_enabled_message;
                }

                if (dialogMessage == DialogMessage.BluetoothLocationEnabledRequired)
                {
                    return R.string.start_location_enabled_message;
                }

                if (dialogMessage == DialogMessage.BluetoothLocationPermissionsRequired)
                {
                    return R.string.start_location_permission_message;
                }

                if (dialogMessage == DialogMessage.BluetoothFineLocationPermissionsRequired)
                {
                    return R.string.start_fine_location_permission_message;
                }

                if (dialogMessage == DialogMessage.BluetoothScanPermissionsRequired)
                {
                    return R.string.start_scan_permission_message;
                }

                if (dialogMessage == DialogMessage.BluetoothConnectPermissionsRequired)
                {
                    return R.string.start_connect_permission_message;
                }

                if (dialogMessage == DialogMessage.BluetoothGpsTurnedOff)
                {
                    return R.string.start_gps_turned_off_message;
                }

                if (dialogMessage == DialogMessage.BluetoothNotSupported)
                {
                    return R.string.start_bluetooth_not_supported_message;
                }

                if (dialogMessage == DialogMessage.BluetoothUnavailable)
                {
                    return R.string.start_bluetooth_unavailable_message;
                }

                if (dialogMessage == DialogMessage.BluetoothTurnedOff)
                {
                    return R.string.start_bluetooth_turned_off_message;
                }

                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "provideTitleStringResource - Unknown bluetooth mediator message type (%s)",
                        dialogMessage)));

                return R.string.start_blank;
            }

            @Override
            public int getTitleRes(DialogTitle dialogTitle) {
                // Maps the seven title kinds listed here; any other title is reported and shown
                // blank.
                if (dialogTitle == DialogTitle.BluetoothConnectToEnableBluetoothPermissionsRequired)
                {
                    return R.string.start_connect_to_enable_permission_title;
                }

                if (dialogTitle == DialogTitle.BluetoothEnabledRequired)
                {
                    return R.string.start_bluetooth_enabled_title;
                }

                if (dialogTitle == DialogTitle.BluetoothLocationEnabledRequired)
                {
                    return R.string.start_location_enabled_title;
                }

                if (dialogTitle == DialogTitle.BluetoothLocationPermissionsRequired)
                {
                    return R.string.start_location_permission_title;
                }

                if (dialogTitle == DialogTitle.BluetoothFineLocationPermissionsRequired)
                {
                    return R.string.start_fine_location_permission_title;
                }

                if (dialogTitle == DialogTitle.BluetoothScanPermissionsRequired)
                {
                    return R.string.start_scan_permission_title;
                }

                if (dialogTitle == DialogTitle.BluetoothConnectPermissionsRequired)
                {
                    return R.string.start_connect_permission_title;
                }

                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "provideTitleStringResource - Unknown bluetooth mediator title type (%s)",
                        dialogTitle)));

                return R.string.start_blank;
            }

            @Override
            public void onFinished() {
                // The mediator has finished without a vend. The flag makes running workers end,
                // and EXECUTE_DISMISS with cancel disabled means the next advanceVendState pass,
                // once the mediator reports nothing left to do, starts the dismiss.
                cancelRequested = true;
                vendState = new VendState(22);
                setViewEnabled(R.id.start_button_cancel, false);
                startResumeThread();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header needs getDialog(), which exists by now. titleLoaded keeps this to one fill,
        // while advanceVendState runs on every resume so the vend continues where it left off.
        loadMachineView();

        advanceVendState();
    }

    @Override
    public void dismiss() {
        try
        {
            // super.dismiss can throw IllegalStateException, e.g. once the state has been saved.
            // It is logged to Crashlytics instead of crashing the app.
            super.dismiss();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        SharedApplication application = SharedApplication.getInstance();

        super.onPause();

        // A pause leaves idle, in-progress and terminal states alone. It cancels a price fetch or
        // a retry screen toward EXECUTE_DISMISS, and ends a pending Bluetooth confirmation on a
        // worker thread.
        switch (vendState.state)
        {
            case 1:
            case 2:
            case 3:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
                break;

            case 6:
            {
                // cancelConnect is sent only while startVendSession's connect is running. The
                // price worker sees cancelRequested once connect returns.
                if (sessionOpen)
                {
                    application.getDataStore().cancelConnect();
                }

                cancelRequested = true;
                vendState = new VendState(22);

                setViewEnabled(R.id.start_button_cancel, false);
            }
            break;

            case 7:
            case 9:
            case 10:
            case 14:
            {
                // These states wait on buttons. Disabling retry and cancel keeps the user from
                // starting anything else before the next onResume dismisses the dialog.
                cancelRequested = true;
                vendState = new VendState(22);

                setViewEnabled(R.id.start_button_retry, false);

                setViewEnabled(R.id.start_button_cancel, false);
            }
            return;

            case 8:
            {
                // The reader session may be open. executePauseWaitForUser cancels it under
                // operationLock, then sets EXECUTE_DISMISS.
                vendState = new VendState(24);

                startPauseWaitThread();
            }
            return;

            default:
            {
                // States START_VEND, EXECUTE_GET_VEND_PRICE, EXECUTING_QUIT,
                // EXECUTE_INSUFFICIENT_FUNDS, BLUETOOTH_SESSION_TIMEOUT, EXECUTE_DISMISS and the
                // paused state are only reported.
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "onPause - Unsupported vend state (%s)", vendState)));
            }
        }
    }

    /**
     * Restores from saved state, or else from the getArguments() bundle. A stored SplitMachine overrides the
     * plain Machine entry. The mediator state is restored before the null check.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        bluetoothMediator.restoreState(savedInstanceState);

        if (savedInstanceState != null)
        {
            machine = CommonUtils.getParcelableCompat(savedInstanceState,
                    "Machine", Machine106.class);

            SplitMachine splitMachine = CommonUtils.getParcelableCompat(
                    savedInstanceState, "SplitMachine", SplitMachine.class);

            if (splitMachine != null)
            {
                machine = splitMachine;
            }

            // Missing keys read as 0 or false, which gives method NONE and status code 0.
            vendMethod = new VendMethod(savedInstanceState.getInt("VendMethod"));
            vendState = new VendState(savedInstanceState.getInt("VendState"));
            machineStatus = new MachineHelper.AlertCode(savedInstanceState.getInt("VendMachineStatus"));
            showMoveCloserWarning = savedInstanceState.getBoolean("ShowBluetoothMoveCloserWarning");
            showingMoveCloserInstructions = savedInstanceState.getBoolean("ShowingBluetoothMoveCloserInstructions");
            rateCountersUpdated = savedInstanceState.getBoolean("RateCountersVendSuccessful");
            userSessionVendMethods = savedInstanceState.getInt("UserSessionVendMethods");

            // Only a dialog saved in EXECUTING_BLUETOOTH_MEDIATOR carries on. Every other saved
            // state becomes EXECUTE_DISMISS, and onResume's advanceVendState closes the dialog
            // once the mediator is done.
            if (vendState.state != 3)
            {
                vendState = new VendState(22);
            }

        } else if (getArguments() != null)
        {
            machine = CommonUtils.getParcelableCompat(getArguments(),
                    "Machine", Machine106.class);

            SplitMachine splitMachine = CommonUtils.getParcelableCompat(getArguments(),
                    "SplitMachine", SplitMachine.class);

            if (splitMachine != null)
            {
                machine = splitMachine;
            }

            // A fresh dialog keeps the Initialize state, so onResume starts the whole sequence.
            // Only the machine and its status come from the arguments.
            machineStatus = new MachineHelper.AlertCode(getArguments().getInt("VendMachineStatus", 0));
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Writes the keys onViewStateRestored reads. Null values are saved as defaults: VendState 3, and 0 for the
     * method and status.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mediator state goes into the same bundle, and onViewStateRestored reads it back before
        // anything else.
        bluetoothMediator.saveState(outState);

        outState.putParcelable("Machine", machine);

        Machine106 currentMachine = machine;

        if (currentMachine instanceof SplitMachine)
        {
            // For a split machine the same object is written under both keys. On restore the
            // SplitMachine entry wins.
            outState.putParcelable("SplitMachine", currentMachine);
        } else
        {
            outState.putParcelable("SplitMachine", null);
        }

        VendMethod currentVendMethod = vendMethod;

        if (currentVendMethod != null)
        {
            outState.putInt("VendMethod", currentVendMethod.value);
        } else
        {
            outState.putInt("VendMethod", 0);
        }

        VendState currentVendState = vendState;

        if (currentVendState != null)
        {
            outState.putInt("VendState", currentVendState.state);
        } else
        {
            // A null state is saved as EXECUTING_BLUETOOTH_MEDIATOR, the one state that survives
            // restore.
            outState.putInt("VendState", 3);
        }

        MachineHelper.AlertCode currentMachineStatus = machineStatus;

        if (currentMachineStatus != null)
        {
            outState.putInt("VendMachineStatus", currentMachineStatus.code);
        } else
        {
            outState.putInt("VendMachineStatus", 0);
        }

        outState.putBoolean("ShowBluetoothMoveCloserWarning", showMoveCloserWarning);
        outState.putBoolean("ShowingBluetoothMoveCloserInstructions", showingMoveCloserInstructions);
        outState.putBoolean("RateCountersVendSuccessful", rateCountersUpdated);
        outState.putInt("UserSessionVendMethods", userSessionVendMethods);
    }

    @Override
    public void onDestroyView() {
        SharedApplication application = SharedApplication.getInstance();

        super.onDestroyView();

        int state = vendState.state;

        // Listeners are removed at once only in EXECUTING_BLUETOOTH_MEDIATOR, START_VEND,
        // RETRY_GET_VEND_PRICE, WAITING_FOR_USER_RESPONSE, RETRY_VEND and FINISHED. In any other
        // state a worker may still be running, so cleanupAfterDestroy waits for FINISHED first.
        if (state != 3 && state != 4 && state != 7 && state != 8 && state != 14 && state != 21)
        {
            startCleanupThread();
        } else
        {
            application.getDataStore().setConnectionStatusListener(null);
            application.getDataStore().setMachineStatusListener(null);
            application.getDataStore().setManagementCardListener(null);
            application.getDataStore().setKeyManager(null);
        }

        if (getActivity() != null)
        {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (getActivity() instanceof Attachable)
        {
            ((Attachable) getActivity()).attach(this);
        }

        // The mediator is released before its field is cleared. After this, progressDialog,
        // bluetoothMediator and the timeout runnable are all null.
        bluetoothMediator.release();

        progressDialog = null;

        bluetoothMediator = null;

        progressTimeoutRunnable = null;
    }

    @Override
    public void onMachineTopPocketSelected() {
        // Reader reports the top pocket. Opening waitTimer ends the wait in executeMachineStarted
        // and stops logMachineStart from asking the user.
        splitIsAlt = false;
        waitTimer.open();
    }

    @Override
    public void onMachineBottomPocketSelected() {
        // Reader reports the bottom pocket, which marks an alt start.
        splitIsAlt = true;
        waitTimer.open();
    }

    @Override
    public void onKeyManagerInvalidEncryptionKey() {
        // When the reader rejects the key, the session is asked to refresh this machine.
        SharedApplication.getInstance().getUserSession().refreshMachine(machine);
    }

    @Override
    public void onConnectionDeviceFound(int rssi, String name) {
        // Runs on a reader thread. The connected layout is drawn on the main thread unless the
        // dialog is gone or cancel was pressed.
        this.rssi = rssi;

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed() && !cancelRequested)
                {
                    showConnectedState();
                }
            }
        });
    }

    @Override
    public void onConnectionRSSI(int signalStrength) {
        // rssi is updated on every reading, even the early ones that show no image.
        rssi = signalStrength;

        // Signal indicators are only shown after a few readings
        if (++connectAttempts < 3)
        {
            return;
        }

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    hideKeypadButtons();

                    // Levels 1 and 2 also start the move-closer warning, while 3 and 4 only show
                    // their image. Any other level leaves all four images hidden.
                    int level = MachineHelper.signalStrengthLevel(signalStrength);

                    if (level != 1)
                    {
                        if (level == 2)
                        {
                            setViewVisible(R.id.start_image_signal_2, true);

                            setProgressTimeout(true);

                            return;
                        }

                        if (level == 3)
                        {
                            setViewVisible(R.id.start_image_signal_3, true);

                            return;
                        }

                        if (level == 4)
                        {
                            setViewVisible(R.id.start_image_signal_4, true);

                            return;
                        }
                    } else
                    {
                        setViewVisible(R.id.start_image_signal_1, true);

                        setProgressTimeout(true);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionScanningError(BluetoothEventListener.RestartMode scanErrorAction) {
        Date date = new Date();
        Machine106 thatMachine = machine;

        SharedApplication application = SharedApplication.getInstance();

        // The log call runs on its own thread. The machine and time are captured before the thread
        // starts, so later changes to machine do not affect it.
        Thread thread = new Thread() {

            @Override
            public void run() {
                application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80001, false, true, null);
            }
        };

        // Read by executeGetVendPrice after connect returns, where a non-null value picks the
        // restart or permission prompt.
        this.scanErrorAction = scanErrorAction;

        if (thatMachine != null)
        {
            thread.setName("Scanning Error Vend Log Thread");
            thread.start();
        }

        // Reported with the state as it is on the callback thread at this moment.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                String.format(Locale.US, "Bluetooth scanning error (Scan Error Action: %s, " +
                                "Vend State: %s)",
                        scanErrorAction,
                        vendState)));
    }

    @Override
    public void onMachineStarted(final double price,
                                 final BleController.VendingStatus vendingStatus,
                                 final int minutes,
                                 final int seconds,
                                 final boolean altCycle) {

        // Each reader callback starts a named worker. The execute methods wait on operationLock
        // and on main-thread steps, which this callback thread does not do.
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachineStarted(price, vendingStatus, minutes, seconds, altCycle);
            }
        };

        thread.setName("Execute Machine Status (Started) Thread");

        thread.start();
    }

    @Override
    public void onManagementCardBegin(int statusCode) {

    }

    @Override
    public void onMachineStartFailedNoAckNackReceived(final BleController.BluetoothState bluetoothState) {
        // Reported before the worker starts, so the report shows the state the failure arrived in.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                "Bluetooth machine start failed no ack/nack received (Vend State: %s, " +
                        "Bluetooth Reader State: %s)", vendState, bluetoothState)));

        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachineStartFailedNoAck(bluetoothState);
            }
        };

        thread.setName("Execute Machine Status (Start Failed No Ack/Nack) Thread");

        thread.start();
    }

    @Override
    public void onManagementFamilyQueryCard(Map values) {
        // The family query, machine setup, clear-card and network-parameter callbacks all store -1
        // for the card report.
        lastStatusCode = -1;
    }

    @Override
    public void onMachineStartError(final int error) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachineStartError(error);
            }
        };

        // Error codes are reported as given. The worker chooses between refund and no refund by
        // the current state.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                "Bluetooth machine start error (Error Code: %d, Vend State: %s)",
                Integer.valueOf(error), vendState)));

        thread.setName("Execute Machine Status (Start Error) Thread");

        thread.start();
    }

    @Override
    public void onMachineStartFailed() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachineStartFailed();
            }
        };

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                "Bluetooth machine start failed (Vend State: %s)", vendState)));

        thread.setName("Execute Machine Status (Start Failed) Thread");

        thread.start();
    }

    @Override
    public void onManagementMachineSetupCard(byte[] cardId) {
        lastStatusCode = -1;
    }

    @Override
    public void onConnectionLost() {
        Date date = new Date();
        Machine106 thatMachine = machine;

        SharedApplication application = SharedApplication.getInstance();

        Thread thread = new Thread() {

            @Override
            public void run() {
                Hashtable<String, String> additionalInformation = new Hashtable<>();

                additionalInformation.put("RSSI", Integer.toString(rssi));
                additionalInformation.put("VendState", vendState.toString());

                // The state is checked inside the thread, so it is the state at that later moment.
                // FINISHED, EXECUTING_MACHINE_STATUS_VEND and MACHINE_START_SUCCESSFUL are not
                // logged as a lost connection.
                if (vendState.state != 21 &&
                        vendState.state != 12 &&
                        vendState.state != 18)
                {
                    application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80002,
                            false,
                            true,
                            additionalInformation);
                }
            }
        };

        // A skipped vend logs nothing for a lost connection.
        if ((thatMachine != null) && !vendSkipped)
        {
            thread.setName("Connection Lost Vend Log Thread");
            thread.start();
        }

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                String.format(Locale.US, "Bluetooth connection lost (Vend State: %s)",
                        vendState)));

        // Waits on this callback thread for any earlier handler to end before starting the next
        // one, so their state changes never overlap.
        joinConnectionLostThread();

        startConnectionLostThread();
    }

    @Override
    public void onManagementCardTimeout() {
        lastStatusCode = -3;
    }

    @Override
    public void onManagementCardResultData(byte[] code) {
        // Kept for the management card report that completeBluetoothVend starts after a successful
        // Bluetooth start.
        managementCardData = code;
    }

    @Override
    public void onConnectionScanningDeviceNotFound() {
        Machine106 thatMachine = machine;
        SharedApplication application = SharedApplication.getInstance();

        Date date = new Date();

        Thread thread = new Thread() {

            @Override
            public void run() {
                application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80000, false, true, null);
            }
        };

        // Read after connect fails, and makes executeGetVendPrice show the device-not-found
        // screen.
        deviceNotFound = true;

        if (thatMachine != null)
        {
            thread.setName("Device Not Found Vend Log Thread");
            thread.start();
        }

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                String.format(Locale.US, "Bluetooth device not found (Vend State: %s)", vendState)));
    }

    @Override
    public void onManagementClearCard() {
        lastStatusCode = -1;
    }

    @Override
    public void onMachinePriceFailed() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                handleMachinePriceFailed();
            }
        };

        thread.setName("Execute Machine Status (Price Failed) Thread");

        thread.start();
    }

    @Override
    public boolean onKeyManagerSerialNumberKey(StringHolder defaultKey) {
        // Key request from the reader: defaultKey is passed to the session's
        // prepareMachineCommand, and its result is returned.
        return SharedApplication.getInstance().getUserSession().prepareMachineCommand(machine, false, defaultKey);
    }

    @Override
    public void onMachinePriceError(final int error) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                handleMachinePriceError(error);
            }
        };

        thread.setName("Execute Machine Status (Price Error) Thread");

        thread.start();
    }

    @Override
    public void onManagementCardEnd() {

    }

    @Override
    public void onManagementCardFragment(int progress) {

    }

    @Override
    public void onConnectionFailed(BluetoothEventListener.GattError gattError) {
        Date date = new Date();
        Machine106 thatMachine = machine;

        SharedApplication application = SharedApplication.getInstance();

        Thread thread = new Thread() {

            @Override
            public void run() {
                Hashtable<String, String> additionalInformation = new Hashtable<>();

                // The GATT code and rssi go into the logged event. connectErrorCode is also kept
                // for the connect-failed title.
                additionalInformation.put("ErrorCode", Integer.toString(gattError.code));
                additionalInformation.put("RSSI", Integer.toString(rssi));

                application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80003,
                        false,
                        true,
                        additionalInformation);
            }
        };

        connectErrorCode = gattError.code;

        if (thatMachine != null)
        {
            thread.setName("Connect Failed Vend Log Thread");
            thread.start();
        }

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                String.format(Locale.US, "Bluetooth connection failed (Vend State: %s, " +
                                "Connection Error: %d)",
                        vendState,
                        Integer.valueOf(gattError.code))));
    }

    @Override
    public void onMachineSessionTimeout() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeSessionTimeout();
            }
        };

        thread.setName("Execute Machine Status (Session Timeout) Thread");

        thread.start();
    }

    @Override
    public void onManagementCardError(int statusCode, BooleanHolder shouldClearAlert) {
        // The holder is always set to true, and the status code is kept for the management card
        // report.
        shouldClearAlert.setValue(true);

        lastStatusCode = statusCode;
    }

    @Override
    public void onMachineStartFailedConnectionLost(final BleController.BluetoothState bluetoothState) {
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                "Bluetooth machine start failed connection lost (Vend State: %s, " +
                        "Bluetooth Reader State: %s)", vendState, bluetoothState)));

        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachineStartFailedConnectionLost(bluetoothState);
            }
        };

        thread.setName("Execute Machine Status (Start Failed Connection Lost) Thread");

        thread.start();
    }

    @Override
    public void onConnectionScanning() {
        // Shows the retrying layout while the reader scans again, unless cancel was pressed or the
        // dialog is gone.
        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed() && !cancelRequested)
                {
                    showRetryState();
                }
            }
        });
    }

    @Override
    public boolean onMachineDeductFunds(double price, BleController.VendingStatus vendingStatus, int minutes, int seconds, ObjectHolder amount) {
        // Charge step before the reader starts the machine. The balance is checked on the main
        // thread, WAITING_FOR_USER_RESPONSE moves to EXECUTING_MACHINE_STATUS_VEND, the charge is
        // logged through logBluetoothVend unless the vend was skipped, and a cancel pressed
        // meanwhile reverses it. Returns true only when the charge was logged (or skipped) and no
        // cancel arrived; every other outcome returns false.
        SharedApplication application = SharedApplication.getInstance();

        // Holders carry results out of the runnables posted to the main thread. This callback
        // thread reads them after each post.
        final BooleanHolder shouldContinue = new BooleanHolder();
        final BooleanHolder refundRequired = new BooleanHolder();

        // Reported minutes are capped at 120 before being stored, e.g. 150 is stored as 120 and 90
        // stays 90.
        int cappedMinutes = 120;

        if (minutes <= 120)
        {
            cappedMinutes = minutes;
        }

        // With pre-topoff, the reader's price is replaced by totalCost from
        // updateVendDisplayTotals and amount is set to the chosen unit count. Otherwise amount is
        // 0.
        if (preTopoffEnabled)
        {
            price = totalCost;

            amount.setValue(vendQuantity);
        } else
        {
            amount.setValue(0);
        }

        // Held for the whole charge, so price updates and start reports queue behind it until the
        // finally block closes it.
        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            machineMinutes = cappedMinutes;
            machineSecondaryMinutes = seconds;

            final double vendAmount = price;

            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    // Only WAITING_FOR_USER_RESPONSE may charge. Any other state, or a gone
                    // dialog, becomes FINISHED and the start is refused.
                    if ((getActivity() != null) && !getActivity().isDestroyed() && vendState.state == 8)
                    {
                        setViewVisible(R.id.start_button_more, false);
                        setViewVisible(R.id.start_button_less, false);

                        boolean sufficientFunds = false;

                        // A price of zero or less leaves sufficientFunds false. Zero refuses
                        // quietly and keeps the state, while a negative price takes the
                        // insufficient-funds path.
                        if (vendAmount > 0.0)
                        {
                            CardInformation cardInformation = application.getUserSession().getCardInformation();
                            Objects.requireNonNull(cardInformation);

                            // An equal balance is enough: a price of 2.50 with a balance of 2.50
                            // goes ahead.
                            sufficientFunds = vendAmount <= cardInformation.Balance;
                        }

                        if (sufficientFunds)
                        {
                            setViewVisible(R.id.start_button_cancel, true);
                            setViewVisible(R.id.start_button_close, false);

                            setViewEnabled(R.id.start_button_cancel, true);

                            setTitleText(R.string.start_blank);

                            setMessageText(R.string.start_starting_message);

                            // vendPrice now holds the amount to be charged, which executeRefund
                            // reverses if the start later fails.
                            vendPrice = vendAmount;

                            vendState = new VendState(12);

                            shouldContinue.setValue(true);
                        } else if (vendAmount == 0.0)
                        {
                            shouldContinue.setValue(false);
                        } else
                        {
                            setViewVisible(R.id.start_panel_price, false);
                            setViewVisible(R.id.start_button_cancel, false);
                            setViewVisible(R.id.start_button_close, true);

                            setViewEnabled(R.id.start_button_close, false);

                            setTitleText(R.string.start_insufficient_funds_title);

                            setMessageText(R.string.start_insufficient_funds_message);

                            // EXECUTE_INSUFFICIENT_FUNDS: a worker disconnects the reader, then
                            // enables close, which only navigates back.
                            vendState = new VendState(16);

                            startInsufficientFundsThread();

                            shouldContinue.setValue(false);
                        }

                        // A cancel pressed before this point refuses the start, even though the
                        // state has already moved to EXECUTING_MACHINE_STATUS_VEND.
                        if (cancelRequested)
                        {
                            shouldContinue.setValue(false);
                        }

                        return;
                    }

                    vendState = new VendState(21);

                    shouldContinue.setValue(false);
                }
            });

            if (!shouldContinue.getValue())
            {
                return false;
            }

            // Skipped vends log no charge, so only the last cancel check is repeated before
            // allowing the start.
            if (vendSkipped)
            {
                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if (cancelRequested)
                        {
                            shouldContinue.setValue(false);

                            return;
                        }

                        setViewEnabled(R.id.start_button_cancel, false);
                    }
                });

                if (!shouldContinue.getValue())
                {
                    return false;
                }
            } else
            {
                // Checks for cancel once more right before the charge, then disables cancel while
                // the charge is logged.
                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if (cancelRequested)
                        {
                            shouldContinue.setValue(false);

                            return;
                        }

                        setViewEnabled(R.id.start_button_cancel, false);
                    }
                });

                if (!shouldContinue.getValue())
                {
                    return false;
                }

                // A failed charge log shows the charge-failed screen and moves to
                // DISCONNECT_BLUETOOTH_BEFORE_ALLOW_RETRY. A worker then disconnects and enables
                // retry.
                if (!application.getUserSession().logBluetoothVend(machine, vendAmount, new Date(), false, rssi))
                {
                    ThreadUtils.postAndWait(new Runnable() {

                        @Override
                        public void run() {
                            if ((getActivity() != null) && !getActivity().isDestroyed())
                            {
                                setProgressTimeout(false);

                                setViewVisible(R.id.start_panel_price, false);
                                setViewVisible(R.id.start_button_retry, true);
                                setViewVisible(R.id.start_button_cancel, true);
                                setViewVisible(R.id.start_button_close, false);

                                setViewEnabled(R.id.start_button_cancel, false);
                                setViewEnabled(R.id.start_button_retry, false);

                                setTitleText(R.string.start_charge_failed_title);

                                setMessageText(R.string.start_charge_failed_message);

                                vendState = new VendState(13);

                                startDisconnectBeforeRetryThread();

                                return;
                            }

                            vendState = new VendState(21);
                        }
                    });

                    return false;
                }

                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        // Cancel was pressed while the charge was being logged. The charge stands,
                        // so it is reversed below with a negative amount and the start is refused.
                        if (cancelRequested)
                        {
                            refundRequired.setValue(true);

                            setMessageText(R.string.start_cancel_refund_message);

                            return;
                        }

                        setViewEnabled(R.id.start_button_cancel, false);
                    }
                });

                if (refundRequired.getValue())
                {
                    long now = System.currentTimeMillis();

                    // The refund is logged as a negative charge of the same amount, flagged as a
                    // refund. Its result picks the refunded or not-refunded message.
                    boolean refunded = application.getUserSession().logBluetoothVend(machine, -vendAmount, new Date(), true, rssi);

                    long delta = System.currentTimeMillis() - now;

                    // Keep the refund message on screen for at least five seconds
                    if (delta < 5000L)
                    {
                        try
                        {
                            Thread.sleep(5000L - delta);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();

                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    ThreadUtils.postAndWait(new Runnable() {

                        @Override
                        public void run() {
                            if ((getActivity() != null) && !getActivity().isDestroyed())
                            {
                                setProgressTimeout(false);

                                setViewVisible(R.id.start_panel_price, false);
                                setViewVisible(R.id.start_button_retry, true);
                                setViewVisible(R.id.start_button_cancel, true);
                                setViewVisible(R.id.start_button_close, false);

                                setViewEnabled(R.id.start_button_cancel, false);
                                setViewEnabled(R.id.start_button_retry, false);

                                // Either way the state becomes
                                // DISCONNECT_BLUETOOTH_BEFORE_ALLOW_RETRY, and the disconnect
                                // worker later enables retry in RETRY_GET_VEND_PRICE.
                                setMessageText(refunded ? R.string.start_not_started_refunded_message : R.string.start_not_started_message);

                                vendState = new VendState(13);

                                startDisconnectBeforeRetryThread();

                                return;
                            }

                            vendState = new VendState(21);
                        }
                    });

                    return false;
                }
            }
        } finally
        {
            // Releases operationLock on every return path, including the early false returns
            // inside the try.
            operationLock.close();
        }

        return true;
    }

    @Override
    public void onManagementCardUnknownError() {
        lastStatusCode = -2;
    }

    @Override
    public void onManagementNetworkParameterCard() {
        lastStatusCode = -1;
    }

    @Override
    public void onMachineSessionCancelled() {

    }

    @Override
    public void onMachinePriceUpdate(
            final double price,
            final BleController.VendingStatus vendingStatus,
            final int minutes,
            final int seconds,
            final double basePrice,
            final double unitPrice,
            final int baseMinutes,
            final int unitMinutes) {

        // Both the single price and its base and unit parts are passed on;
        // executeMachinePriceUpdate picks which to use by vending status.
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeMachinePriceUpdate(price, vendingStatus, minutes, seconds,
                        basePrice, unitPrice, baseMinutes, unitMinutes);
            }
        };

        thread.setName("Execute Machine Price Update Thread");

        thread.start();
    }

    @Override
    public void onClick(View view) {
        // Retry and retry-closer share one handler. Any other id is treated as a programming error
        // and throws.
        if (view.getId() == R.id.start_button_cancel)
        {
            onCancelButtonClick();
        } else if (view.getId() == R.id.start_button_start)
        {
            onConfirmButtonClick();
        } else if (view.getId() == R.id.start_button_close)
        {
            onCloseButtonClick();
        } else if ((view.getId() == R.id.start_button_retry) ||
                (view.getId() == R.id.start_button_retry_closer))
        {
            onRetryButtonClick();
        } else if (view.getId() == R.id.start_button_more)
        {
            onVendAmountUpClick();
        } else if (view.getId() == R.id.start_button_less)
        {
            onVendAmountDownClick();
        } else
        {
            throw new RuntimeException("Unknown view id for click listener");
        }
    }

    /**
     * Minutes within which a new start counts as repeating the last one, for checkChargeSkip. A
     * known vend time is cut by 10% and truncated, e.g. 45 gives (int) 40.5 = 40. Otherwise the
     * result is 0 for always-idle machines, else the session's washer or dryer base time by setup
     * type.
     */
    private int getVendTimeLimit() {
        SharedApplication application = SharedApplication.getInstance();

        int minutes = vendMinutes;

        if (minutes > 0)
        {
            return (int) (minutes - minutes * 0.1);
        }

        if (isAlwaysIdle())
        {
            return 0;
        }

        if (MachineTypes.isWasher(machine.SetupType))
        {
            return application.getUserSession().getWasherBaseTime();
        }

        // A washer-dryer uses the split half's type. An unsplit washer-dryer falls through to the
        // washer base time at the end.
        if (MachineTypes.isWasherDryer(machine.SetupType))
        {
            Machine106 currentMachine = machine;

            if (currentMachine instanceof SplitMachine)
            {
                if (MachineTypes.isWasher(((SplitMachine) currentMachine).SplitSetupType))
                {
                    return application.getUserSession().getWasherBaseTime();
                }

                return application.getUserSession().getDryerBaseTime();
            }
        } else if (MachineTypes.isDryer(machine.SetupType))
        {
            return application.getUserSession().getDryerBaseTime();
        }

        return application.getUserSession().getWasherBaseTime();
    }

    /**
     * True unless AdditionalInformation holds AlwaysIdle equal to "0" in any case. A missing key
     * also counts as always idle, and a key mapped to null throws.
     */
    private boolean isAlwaysIdle() {
        if (machine.AdditionalInformation.containsKey("AlwaysIdle"))
        {
            String value = machine.AdditionalInformation.get("AlwaysIdle");
            Objects.requireNonNull(value);

            if (value.equalsIgnoreCase("0"))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces machine with the current copy from the session list, matched by serial number
     * ignoring case. This happens only when the machine can have an alt state and the list is
     * loaded. A split machine is split again and its half picked: index 1 when SplitIsAlt is
     * false, 0 when true.
     */
    private void resolveSplitMachine() {
        SharedApplication application = SharedApplication.getInstance();

        if (machine.IsAltStatePossible &&
                application.isMachineListLoaded())
        {
            ArrayList machines = application.getUserSession().getMachines();

            int size = machines.size();

            for (int index = 0; index < size; index++)
            {
                Machine106 listedMachine = (Machine106) machines.get(index);

                if (listedMachine.SerialNumber.equalsIgnoreCase(machine.SerialNumber))
                {
                    if (machine instanceof SplitMachine)
                    {
                        machine = (Machine106) MachineSplitter.splitMachine(listedMachine)
                                .get(!((SplitMachine) machine).SplitIsAlt ? 1 : 0);

                        return;
                    }

                    machine = listedMachine;

                    return;
                }
            }
        }
    }

    /**
     * Runs once, when getDialog() and getActivity() both exist. Split machines use their half's label and type.
     */
    private void loadMachineView() {
        if (!titleLoaded && (getDialog() != null) && (getActivity() != null))
        {
            Machine106 currentMachine = machine;

            String title = currentMachine.Label;
            String type = currentMachine.SetupType;

            if (currentMachine instanceof SplitMachine)
            {
                SplitMachine splitMachine = (SplitMachine) currentMachine;

                title = splitMachine.SplitLabel;
                type = splitMachine.SplitSetupType;
            }

            ImageView machineImageView = (ImageView) getDialog().findViewById(R.id.start_image_machine);
            ImageView iconImageView = (ImageView) getDialog().findViewById(R.id.start_image_type);
            ImageView bluetoothImageView = (ImageView) getDialog().findViewById(R.id.start_image_bluetooth);
            ImageView cellularWarningImageView = (ImageView) getDialog().findViewById(R.id.start_image_move_closer);
            ImageView cellularSignalImageView = (ImageView) getDialog().findViewById(R.id.start_image_signal_1);
            ImageView cellularSignalLowImageView = (ImageView) getDialog().findViewById(R.id.start_image_signal_2);
            ImageView cellularSignalMediumImageView = (ImageView) getDialog().findViewById(R.id.start_image_signal_3);
            ImageView cellularSignalHighImageView = (ImageView) getDialog().findViewById(R.id.start_image_signal_4);

            // Status code 2 switches the price label to the add-time wording.
            if (machineStatus.code != 2)
            {
                setPriceText(getString(R.string.start_price_label));
            } else
            {
                setPriceText(getString(R.string.start_price_label_add_time));
            }

            setSubtitleText(title);

            // The machine picture depends on the type and base price, and the small type icon on
            // the type only. The remaining images are fixed drawables loaded once.
            GlideHelper.with(this)
                    .loadResourceId(MachineClassifier.classifyWithLoad(type, machine.BasePrice))
                    .into(machineImageView);

            GlideHelper.with(this)
                    .loadResourceId(MachineClassifier.secondaryCategory(type))
                    .into(iconImageView);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_bluetooth)
                    .into(bluetoothImageView);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_move_closer)
                    .placeholder(R.drawable.start_move_closer_placeholder)
                    .into(new DrawableImageViewTarget(cellularWarningImageView));

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_signal_1)
                    .into(cellularSignalImageView);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_signal_2)
                    .into(cellularSignalLowImageView);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_signal_3)
                    .into(cellularSignalMediumImageView);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.start_signal_4)
                    .into(cellularSignalHighImageView);

            titleLoaded = true;
        }
    }

    /**
     * Disconnects the reader once per connection. rateCountersPending is cleared while the object
     * lock is held, so later calls from other workers do nothing until startVendSession sets it
     * again.
     */
    private synchronized void releaseRateCounters() {
        SharedApplication application = SharedApplication.getInstance();

        if (rateCountersPending)
        {
            application.getDataStore().disconnect();

            rateCountersPending = false;
        }
    }

    /**
     * Counts successful vends in a row, stopping at 2: 0 goes to 1, 1 to 2, then it stays at 2.
     * Any unsuccessful finish resets it to 0, and the result is saved back to the session.
     */
    private void updateRateCounters(boolean vendSuccessful) {
        SharedApplication application = SharedApplication.getInstance();

        RateCounters103 rateCounters = application.getUserSession().getRateCounters();

        if (vendSuccessful)
        {
            int totalVends = rateCounters.TotalVends;

            if (totalVends < 2)
            {
                totalVends++;
                rateCounters.TotalVends = totalVends;
            }
        } else
        {
            rateCounters.TotalVends = 0;
        }

        application.getUserSession().saveRateCounters(rateCounters);
    }

    /**
     * Web-service quantity display. When running and purchasable it shows (1 + quantity) top-off
     * units, e.g. 10 min at 0.50 with quantity 2 shows 30 minutes and 1.50. When idle and
     * purchasable it shows base plus units, e.g. 30 min at 2.00 plus 2 units gives 50 minutes and
     * 3.00. When not purchasable only the message changes.
     */
    private void updateVendDisplayForMethod() {
        boolean ready = vendReady;

        if (ready && vendActive)
        {
            setTitleText(R.string.start_add_cycle_title);

            int minutes = topoffMinutes;

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_extra_minutes, minutes + vendQuantity * minutes));

            double price = topoffPrice;

            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price + vendQuantity * price));
        } else if (!ready && vendActive)
        {
            setTitleText(R.string.start_start_machine_title);

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_minutes_short, vendMinutes + topoffMinutes * vendQuantity));

            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(vendPrice + topoffPrice * vendQuantity));
        }

        int quantity = vendQuantity;

        // Three-way choice by quantity (one, none, or many with the count), each split by whether
        // the machine is running.
        setMessageText(quantity == 1 ? vendReady ? getString(R.string.start_quantity_one_busy) : getString(R.string.start_quantity_one_idle)
                : quantity == 0 ? vendReady ? getString(R.string.start_quantity_none_busy) : getString(R.string.start_quantity_none_idle)
                : vendReady ? getString(R.string.start_quantity_many_busy, Integer.valueOf(quantity)) : getString(R.string.start_quantity_many_idle, Integer.valueOf(quantity)));
    }

    /**
     * Bluetooth pre-topoff display, and the totalCost that onMachineDeductFunds charges. A running
     * machine pays units only, while an idle one pays base plus units. Base 2.00 and unit 0.25
     * with quantity 4 gives 3.00 idle, or 1.00 when running.
     */
    private void updateVendDisplayTotals() {
        if (vendReady)
        {
            setTitleText(R.string.start_add_drying_time_title);

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_extra_minutes, preTopoffUnitMinutes * vendQuantity));

            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(preTopoffUnitPrice * vendQuantity));
        } else
        {
            setTitleText(R.string.start_start_with_extra_time_title);

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_extra_minutes, preTopoffMinutes + preTopoffUnitMinutes * vendQuantity));

            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(preTopoffPrice + preTopoffUnitPrice * vendQuantity));
        }

        int quantity = vendQuantity;

        setMessageText(quantity == 1 ? vendReady ? getString(R.string.start_quantity_one_busy) : getString(R.string.start_quantity_one_idle)
                : quantity == 0 ? vendReady ? getString(R.string.start_quantity_none_busy) : getString(R.string.start_quantity_none_idle)
                : vendReady ? getString(R.string.start_quantity_many_busy, Integer.valueOf(quantity)) : getString(R.string.start_quantity_many_idle, Integer.valueOf(quantity)));

        if (vendReady)
        {
            totalCost = preTopoffUnitPrice * vendQuantity;

            return;
        }

        totalCost = preTopoffPrice + preTopoffUnitPrice * vendQuantity;
    }

    /**
     * Main-thread step of the state machine, called from onResume and executeResume. Initialize
     * shows connecting and becomes Initializing, which starts executeInitializing and returns;
     * that worker sets EXECUTING_BLUETOOTH_MEDIATOR and calls back here. When the mediator's
     * advanceState returns true, nothing further runs in this pass. Otherwise START_VEND and
     * EXECUTE_GET_VEND_PRICE pass straight to EXECUTING_GET_VEND_PRICE with the price worker, and
     * EXECUTE_DISMISS starts the dismiss.
     */
    private void advanceVendState() {
        if (vendState.state == 1)
        {
            showConnectingState();

            vendState = new VendState(2);
        }

        if (vendState.state == 2)
        {
            startInitializingThread();

            return;
        }

        if (!bluetoothMediator.advanceState())
        {
            if (vendState.state == 3)
            {
                vendState = new VendState(4);
            }

            if (vendState.state == 4)
            {
                showConnectingState();

                vendState = new VendState(5);
            }

            // The price worker starts only from EXECUTE_GET_VEND_PRICE, which retries and the
            // Bluetooth restart also set before resuming.
            if (vendState.state == 5)
            {
                vendState = new VendState(6);

                startGetVendPriceThread();
            }

            if (vendState.state == 22)
            {
                vendState = new VendState(23);

                startDismissThread();
            }

            // Reached on every pass where the mediator has nothing left to do, whatever the state,
            // so a Stoppable host is told to cancel each time.
            if (getActivity() instanceof Stoppable)
            {
                ((Stoppable) getActivity()).cancel();
            }
        }
    }

    /**
     * Web-service confirm path that reads the price back from the amount text. Text with a $ that
     * parses gives that price; text with a $ that fails to parse leads to the machine-unavailable
     * screen. Text without a $ keeps 0.0, which passes whenever the balance is not negative. E.g.
     * "$2.50" with a balance of 3.00 moves to EXECUTING_VEND and starts executeVend.
     */
    private void submitVendRequest() {
        SharedApplication application = SharedApplication.getInstance();

        Double price = 0.0;

        ObjectHolder priceHolder = new ObjectHolder(price);

        if (getTextViewText(R.id.start_text_amount).contains("$"))
        {
            if (CommonUtils.parseDoubleInto(getTextViewText(R.id.start_text_amount).replace("$", ""), priceHolder))
            {
                price = (Double) priceHolder.getValue();
            } else
            {
                price = null;
            }
        }

        if (price != null)
        {
            double amount = price;

            CardInformation cardInformation = application.getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (amount <= cardInformation.Balance)
            {
                setTitleText(R.string.start_blank);
                setMessageText(R.string.start_starting_web_message);
                vendState = new VendState(11);
                startVendThread();

                return;
            }

            setTitleText(R.string.start_insufficient_funds_title);
            setMessageText(R.string.start_insufficient_funds_message);

            setViewVisible(R.id.start_button_cancel, false);
            setViewVisible(R.id.start_button_start, false);
            setViewVisible(R.id.start_button_close, true);

            // On insufficient funds, Bluetooth waits for a worker to disconnect before enabling
            // close. Web service has no connection, so it goes straight to FINISHED.
            if (vendMethod.value == 2)
            {
                setViewEnabled(R.id.start_button_close, false);
                vendState = new VendState(16);
                startInsufficientFundsThread();

                return;
            }

            if (vendMethod.value != 1)
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "submitVendRequest - Unsupported vend method (%s)", vendMethod)));

                throw new AssertionError("Unsupported vend method");
            }

            vendState = new VendState(21);

            return;
        }

        // Unreadable price: UPDATE_RATE_COUNTERS with a failed count, so close saves the counters
        // and leaves.
        rateCountersUpdated = false;

        vendState = new VendState(20);

        setTitleText(R.string.start_machine_unavailable_title);
        setMessageText(R.string.start_try_later_message);

        setViewVisible(R.id.start_button_cancel, false);
        setViewVisible(R.id.start_button_start, false);
        setViewVisible(R.id.start_button_close, true);
    }

    private void onCancelButtonClick() {
        SharedApplication application = SharedApplication.getInstance();

        // Set before anything else so workers already running see it. hideVendButtons then
        // disables every vend button.
        cancelRequested = true;

        hideVendButtons();

        switch (vendState.state)
        {
            // These states have a worker in progress or nothing to cancel. The flag alone is
            // enough.
            case 1:
            case 2:
            case 3:
            case 9:
            case 11:
            case 12:
            case 18:
            case 19:
            case 20:
            case 24:
                break;

            // START_VEND is set and left within one advanceVendState call on the main thread, so a
            // click cannot arrive in it.
            case 4:
                throw new AssertionError("Cancel button pressed while starting vend.  This state should never occur!");

            case 6:
            {
                // While fetching the price, an open connect is cancelled now. Otherwise the
                // running price worker notices cancelRequested after connect returns.
                setMessageText(R.string.start_cancelling_message);

                if (sessionOpen)
                {
                    application.getDataStore().cancelConnect();

                    return;
                }
            }
            break;

            case 7:
            case 14:
            case 17:
            {
                // Retry screens and a timed-out session save the counters as failed and leave
                // through executeUpdateRateCountersAndQuit.
                vendState = new VendState(20);

                startRateCountersThread();
            }
            return;

            case 8:
            {
                // A Bluetooth confirmation cancels the reader session and finishes on a worker.
                // Web service has nothing open, so it goes straight to updating the counters.
                if (vendMethod.value == 2)
                {
                    vendState = new VendState(15);

                    application.getDataStore().cancelMachineSession();

                    startCycleCancelThread();

                    return;
                }

                if (vendMethod.value != 1)
                {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                            "onCancelButtonClick - Unsupported vend method (%s) for vend state (%s)",
                            vendMethod,
                            vendState)));

                    throw new AssertionError("Unsupported vend method");
                }

                vendState = new VendState(20);

                startRateCountersThread();
            }
            return;

            case 21:
            {
                // FINISHED: the cancel button just leaves.
                navigateBack();
            }
            return;

            default:
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "onCancelButtonClick - Unsupported vend state (%s)",
                        vendState)));

                // Any unexpected state is reported and ends with the error dialog, whose OK
                // navigates back.
                vendState = new VendState(21);

                showCancelDialog();
            }
        }
    }

    private void onConfirmButtonClick() {
        // Hides the price panel and start button, and disables the other vend buttons, before
        // deciding. Cancel is then re-enabled.
        int[] viewIds = {R.id.start_panel_price, R.id.start_button_start};

        hideVendButtons();

        for (int viewId : viewIds)
        {
            setViewVisible(viewId, false);
        }

        setViewEnabled(R.id.start_button_cancel, true);

        // Only web-service vends submit from here. EXECUTING_VEND is set now, and
        // submitVendRequest sets it again when funds suffice.
        if (vendMethod.value == 1)
        {
            vendState = new VendState(11);

            submitVendRequest();

            return;
        }

        // A Bluetooth press is reported. Unless the state is MACHINE_START_SUCCESSFUL or
        // MACHINE_START_FAILED, it ends with the error dialog.
        if (vendMethod.value == 2)
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                    "onConfirmButtonClick - Unsupported vend method (%s) for vend state (%s)",
                    vendMethod,
                    vendState)));

            if (vendState.state == 21)
            {
                showCancelDialog();

                return;
            }

            if ((vendState.state != 18) &&
                    (vendState.state != 19))
            {
                vendState = new VendState(21);

                showCancelDialog();
            }

            return;
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                "onConfirmButtonClick - Unsupported vend method (%s) for vend state (%s)",
                vendMethod,
                vendState)));

        vendState = new VendState(21);

        showCancelDialog();
    }

    private void onCloseButtonClick() {
        // UPDATE_RATE_COUNTERS saves the counters before leaving, FINISHED leaves at once, and
        // other states are reported and still leave.
        int state = vendState.state;

        if (state != 20)
        {
            if (state != 21)
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "onCloseButtonClick - Unsupported vend state (%s)",
                        vendState)));

                navigateBack();
            } else
            {
                navigateBack();
            }
        } else
        {
            startRateCountersThread();
        }

        // Disabling every click listener keeps a second tap from starting a second exit.
        setClickListenersEnabled(false);
    }

    private void onRetryButtonClick() {
        setViewVisible(R.id.start_button_retry, false);
        setViewVisible(R.id.start_button_retry_closer, false);

        // Retry after a failed price fetch resets the mediator and the RSSI count and runs the
        // state machine again from EXECUTE_GET_VEND_PRICE.
        if (vendState.state == 7)
        {
            showConnectingState();

            bluetoothMediator.reset();

            vendState = new VendState(5);

            connectAttempts = 0;

            startResumeThread();

            return;
        }

        // In RETRY_VEND only WEB_SERVICE retries the start directly, after executeVend's wait.
        // NONE and BLUETOOTH reconnect from the price fetch.
        if (vendState.state == 14)
        {
            if ((vendMethod.value != 2) &&
                    (vendMethod.value != 0))
            {
                if (vendMethod.value == 1)
                {
                    vendState = new VendState(11);

                    setTitleText(R.string.start_blank);

                    setMessageText(R.string.start_starting_web_message);

                    startVendThread();

                    return;
                }

                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "onRetryButtonClick - Unsupported vend method (%s) for vend state (%s)",
                        vendMethod,
                        vendState)));

                vendState = new VendState(21);

                showCancelDialog();

                return;
            }

            showConnectingState();

            bluetoothMediator.reset();

            vendState = new VendState(5);

            connectAttempts = 0;

            startResumeThread();

            return;
        }

        // The retry button in FINISHED is reported and ends with the error dialog, keeping the
        // state.
        if (vendState.state == 21)
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                    "onRetryButtonClick - Unsupported vend method (%s) when the vend state is " +
                            "finished",
                    vendMethod)));

            showCancelDialog();

            return;
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                "onRetryButtonClick - Unsupported vend method (%s) for vend state (%s)",
                vendMethod,
                vendState)));

        vendState = new VendState(21);

        showCancelDialog();
    }

    /**
     * Adds one unit and redraws totals for the active method. less turns on, and more turns off at
     * the session maximum. For Bluetooth, more also turns off past 120 minutes or when one more
     * unit would exceed the balance. E.g. base 2.00, unit 0.25, quantity now 3, balance 3.00: 2.00
     * + 0.25 × 4 = 3.00 is allowed, but at quantity 4 the next total 3.25 disables more.
     */
    private void onVendAmountUpClick() {
        SharedApplication application = SharedApplication.getInstance();

        vendQuantity++;

        if (vendMethod.value == 2)
        {
            updateVendDisplayTotals();
        } else if (vendMethod.value == 1)
        {
            updateVendDisplayForMethod();
        } else
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                    "onVendAmountUpImageViewClick - Unsupported vend method (%s)", vendMethod)));
        }

        if (vendQuantity > 0)
        {
            setViewEnabled(R.id.start_button_less, true);
        }

        if (vendQuantity >= application.getUserSession().getMaxTopoffQuantity())
        {
            setViewEnabled(R.id.start_button_more, false);
        }

        if (vendMethod.value == 2)
        {
            if ((preTopoffMinutes + (preTopoffUnitMinutes * vendQuantity)) > 120)
            {
                setViewEnabled(R.id.start_button_more, false);
            }

            // The next-unit check always adds the base price, even when the machine is running.
            double nextTotalCost = preTopoffPrice + (preTopoffUnitPrice * (vendQuantity + 1));

            CardInformation cardInformation = SharedApplication.getInstance().getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (nextTotalCost > cardInformation.Balance)
            {
                setViewEnabled(R.id.start_button_more, false);
            }
        }
    }

    /**
     * Mirror of the up click. more is re-enabled below the maximum, then the Bluetooth minute and
     * balance checks may turn it off again.
     */
    private void onVendAmountDownClick() {
        SharedApplication application = SharedApplication.getInstance();

        vendQuantity--;

        if (vendMethod.value == 2)
        {
            updateVendDisplayTotals();
        } else if (vendMethod.value == 1)
        {
            updateVendDisplayForMethod();
        } else
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                    "onVendAmountUpImageViewClick - Unsupported vend method (%s)", vendMethod)));
        }

        if (vendQuantity <= 0)
        {
            setViewEnabled(R.id.start_button_less, false);
        }

        if (vendQuantity < application.getUserSession().getMaxTopoffQuantity())
        {
            setViewEnabled(R.id.start_button_more, true);
        }

        if (vendMethod.value == 2)
        {
            // For a running machine on Bluetooth, less is disabled at quantity 1, so at least one
            // unit stays chosen.
            if (vendReady && vendQuantity == 1)
            {
                setViewEnabled(R.id.start_button_less, false);
            }

            if ((preTopoffMinutes + (preTopoffUnitMinutes * vendQuantity)) > 120)
            {
                setViewEnabled(R.id.start_button_more, false);
            }

            double nextTotalCost = preTopoffPrice + (preTopoffUnitPrice * (vendQuantity + 1));

            CardInformation cardInformation = SharedApplication.getInstance().getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (nextTotalCost > cardInformation.Balance)
            {
                setViewEnabled(R.id.start_button_more, false);
            }
        }
    }

    /**
     * Modal error dialog that cannot be dismissed by back or outside touch. Its only button
     * navigates back, and nothing is shown when the fragment is detached.
     */
    private void showCancelDialog() {
        if (getActivity() == null)
        {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.start_unexpected_error_message);
        alertDialogBuilder.setTitle(R.string.start_unexpected_error_title);

        alertDialogBuilder.setPositiveButton(R.string.start_button_ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                navigateBack();
            }
        });

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.create().show();
    }

    /**
     * Crashlytics markers that record which way checkChargeSkip decided and why.
     */
    private void reportNoLastVendEventFound() {
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("reportNoLastVendEventFound - No last vend event found"));
    }

    private void reportBaseTimeIsZero() {
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("reportBaseTimeIsZero - Found last vend event but base time is zero"));
    }

    private void reportChargeSkipped() {
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("reportChargeShouldBeSkipped - Charge should be skipped for bluetooth vend"));
    }

    private void reportChargeNotSkipped() {
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("reportChargeShouldNotBeSkipped - Charge should not be skipped for bluetooth vend"));
    }

    /**
     * Decides whether a Bluetooth start repeats a recent start on the same reader and so should
     * not be charged. It uses the newest event of type 20030 for this reader and the limit from
     * getVendTimeLimit. Skips when at least 1 and at most the limit in whole minutes have passed:
     * with a 40-minute limit, 25 minutes ago skips, while 45 minutes or 30 seconds ago charges.
     */
    private boolean checkChargeSkip() {
        Date now = new Date();

        EventInfo lastVendEvent = findLastVendEvent();

        if (lastVendEvent == null)
        {
            reportNoLastVendEventFound();

            return false;
        }

        int baseTime = getVendTimeLimit();

        // A zero limit, as for always-idle machines, never skips.
        if (baseTime == 0)
        {
            reportBaseTimeIsZero();

            return false;
        }

        // Seconds are cast to int and TimeUnit truncates, so 119 seconds counts as 1 minute.
        int usedTime = (int) CommonUtils.secondsBetween(lastVendEvent.EventDate, now);

        long usedTimeMinutes = TimeUnit.SECONDS.toMinutes(usedTime);

        // The charge is skipped when the last start is still within the base time
        if ((usedTimeMinutes > 0L) &&
                (usedTimeMinutes <= baseTime))
        {
            reportChargeSkipped();

            return true;
        }

        reportChargeNotSkipped();

        return false;
    }

    private void hideVendButtons() {
        // Disables cancel, start, more and less together, so no second action can begin while one
        // is running.
        int[] viewIds = {R.id.start_button_cancel, R.id.start_button_start, R.id.start_button_more, R.id.start_button_less};

        for (int viewId : viewIds)
        {
            setViewEnabled(viewId, false);
        }
    }

    private void hideKeypadButtons() {
        // Clears all four signal images; the caller then shows at most one.
        int[] viewIds = {R.id.start_image_signal_1, R.id.start_image_signal_2, R.id.start_image_signal_3, R.id.start_image_signal_4};

        for (int viewId : viewIds)
        {
            setViewVisible(viewId, false);
        }
    }

    /**
     * Connects to the reader. sessionOpen is true only while connect runs, which is when onPause and
     * the cancel button call cancelConnect. A serial number that does not parse connects as device
     * 0. The result also sets rateCountersPending, so releaseRateCounters disconnects only after a
     * successful connect.
     */
    private boolean startVendSession(boolean webServiceSupported) {
        SharedApplication application = SharedApplication.getInstance();

        FragmentActivity activity = getActivity();

        if (activity == null)
        {
            return false;
        }

        sessionOpen = true;
        scanErrorAction = null;
        deviceNotFound = false;
        connectErrorCode = 0;

        // The session's discovery ids are copied into an array for connect.
        int idCount = application.getUserSession().getDiscoveryIds().size();

        String[] discoveryIds = new String[idCount];

        for (int index = 0; index < idCount; index++)
        {
            discoveryIds[index] = (String) application.getUserSession().getDiscoveryIds().get(index);
        }

        // With web service also available, connection type 1 is requested; otherwise type 0.
        BluetoothReader.ConnectionType connectionType = webServiceSupported ? new BluetoothReader.ConnectionType(1) :
                new BluetoothReader.ConnectionType(0);

        // Drops any earlier reader connection first, so connect always starts fresh.
        application.getDataStore().disconnect();

        int deviceNumber = CommonUtils.parseIntOr(machine.SerialNumber, 0);

        // Blocks until connect returns. Only the price worker calls this method, never the main
        // thread.
        boolean success = application.getDataStore().connect(deviceNumber, discoveryIds, connectionType, true, activity);

        sessionOpen = false;

        rateCountersPending = success;

        return success;
    }

    private void checkVendCapabilities(BooleanHolder bluetoothVendSupported, BooleanHolder webVendSupported) {
        // Bluetooth needs bit value 2 in the user's mask, the machine's VendBluetooth flag and the
        // mediator allowing prompts. Web service needs bit value 1 and VendWebService. E.g. mask 3
        // on a machine with both flags allows both, while mask 1 allows only web service.
        bluetoothVendSupported.setValue((userSessionVendMethods & 2) != 0 &&
                machine.VendBluetooth &&
                bluetoothMediator.isPromptAllowed());

        webVendSupported.setValue((userSessionVendMethods & 1) != 0 &&
                machine.VendWebService);
    }

    /**
     * Linear scan for the newest event of type 20030 on this machine's reader id, compared
     * ignoring case. A later date must be strictly greater, so the first of two equal dates is
     * kept. Returns null when nothing matches.
     */
    private EventInfo findLastVendEvent() {
        ArrayList events = SharedApplication.getInstance().getUserSession().getEvents();

        int size = events.size();

        EventInfo lastVendEvent = null;

        for (int index = 0; index < size; index++)
        {
            EventInfo event = (EventInfo) events.get(index);

            if (machine.ReaderID.equalsIgnoreCase(event.ReaderID) &&
                    event.EventTypeID == 20030 &&
                    ((lastVendEvent == null) ||
                            (event.EventDate.compareTo(lastVendEvent.EventDate) > 0)))
            {
                lastVendEvent = event;
            }
        }

        return lastVendEvent;
    }

    /**
     * First session machine with the same serial number, ignoring case. Split-machine callers
     * split this entry again. Returns null when it is absent.
     */
    private Machine106 findSplitMachineBySerial() {
        ArrayList machines = SharedApplication.getInstance().getUserSession().getMachines();

        int size = machines.size();

        for (int index = 0; index < size; index++)
        {
            Machine106 listedMachine = (Machine106) machines.get(index);

            if (machine.SerialNumber.equalsIgnoreCase(listedMachine.SerialNumber))
            {
                return listedMachine;
            }
        }

        return null;
    }

    /**
     * Rewrites the reader's status before pricing. An alt-capable dryer without web-service
     * vending that reports Busy is treated as BusyAndReadyToVend and returns at once, so it never
     * gets a pre-topoff variant. With pre-topoff on, BusyAndReadyToVend and ReadyToVend become
     * their PreTopoff variants. The result is read from preTopoffEnabled as it stands when the
     * report arrives.
     */
    private BleController.VendingStatus adjustMachineStatus(BleController.VendingStatus vendingStatus) {
        Machine106 currentMachine = machine;

        if (currentMachine != null &&
                currentMachine.IsAltStatePossible &&
                !currentMachine.VendWebService &&
                MachineTypes.isDryer(currentMachine.SetupType) &&
                vendingStatus == BleController.VendingStatus.Busy)
        {
            return BleController.VendingStatus.BusyAndReadyToVend;
        }

        if (currentMachine != null && preTopoffEnabled)
        {
            if (vendingStatus == BleController.VendingStatus.BusyAndReadyToVend)
            {
                return BleController.VendingStatus.BusyAndReadyToVendAndPreTopoff;
            }

            if (vendingStatus == BleController.VendingStatus.ReadyToVend)
            {
                vendingStatus = BleController.VendingStatus.ReadyToVendAndPreTopoff;
            }
        }

        return vendingStatus;
    }

    /**
     * Shows or hides the move-closer warning, and only while showMoveCloserWarning allows. Hiding
     * also drops the pending timeout. Showing does nothing while a timeout is already queued, so
     * repeated weak readings do not extend it.
     */
    private void setProgressTimeout(boolean show) {
        if (showMoveCloserWarning)
        {
            if (!show)
            {
                setViewVisible(R.id.start_warning_move_closer, false);

                uiHandler.removeMessages(100);

                return;
            }

            // The warning hides itself after five seconds
            if (!uiHandler.hasMessages(100))
            {
                setViewVisible(R.id.start_warning_move_closer, true);

                // The message carries progressTimeoutRunnable as its callback. Its what of 100
                // lets hasMessages and removeMessages find it.
                Message message = Message.obtain(uiHandler, progressTimeoutRunnable);
                message.what = 100;
                uiHandler.sendMessageDelayed(message, (long) CommonUtils.toMillis(5.0));
            }
        }
    }

    /**
     * The resource overloads check getContext first, because getString needs an attached fragment.
     */
    private void setMessageTextWithColor(int stringResourceId, int textColor, Object... arguments) {
        if (getContext() != null)
        {
            setMessageTextWithColor(getString(stringResourceId, arguments), textColor);
        }
    }

    private void setMessageText(int stringResourceId, Object... arguments) {
        if (getContext() != null)
        {
            setMessageText(getString(stringResourceId, arguments));
        }
    }

    private void setTitleText(int stringResourceId, Object... arguments) {
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            ((TextView) dialog.findViewById(R.id.start_text_title)).setText(CommonUtils.formatHtmlResource(requireContext(), stringResourceId, arguments));
        }
    }

    private void setMessageText(String message) {
        if (getDialog() != null)
        {
            TextView messageTextView = (TextView) getDialog().findViewById(R.id.start_text_message);
            messageTextView.setText(message);
            // Plain messages always reset the color to black, undoing an earlier colored prompt.
            messageTextView.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setMessageTextWithColor(String message, int textColor) {
        if (getDialog() != null)
        {
            TextView messageTextView = (TextView) getDialog().findViewById(R.id.start_text_message);

            messageTextView.setText(message);
            messageTextView.setTextColor(textColor);
        }
    }

    private void setPriceText(String price) {
        if (getDialog() != null)
        {
            ((TextView) getDialog().findViewById(R.id.start_text_price_label)).setText(price);
        }
    }

    private void setSubtitleText(String subtitle) {
        if (getDialog() != null)
        {
            ((TextView) getDialog().findViewById(R.id.start_text_subtitle)).setText(subtitle);
        }
    }

    /**
     * Connecting layout: spinner on, price, Bluetooth and move-closer images hidden, signal images
     * cleared and cancel disabled. Any pending warning timeout is cleared too.
     */
    private void showConnectingState() {
        setTitleText(R.string.start_blank);

        setMessageText(R.string.start_connecting_message);

        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, true);
        setViewVisible(R.id.start_panel_price, false);
        setViewVisible(R.id.start_image_bluetooth, false);
        setViewVisible(R.id.start_image_move_closer, false);
        setViewVisible(R.id.start_button_start, false);

        hideKeypadButtons();

        setViewEnabled(R.id.start_button_cancel, false);
    }

    /**
     * Reader found: the Bluetooth image shows and cancel is enabled while the price is fetched.
     */
    private void showConnectedState() {
        setTitleText(R.string.start_blank);

        setMessageText(R.string.start_message_getting_price);

        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, true);
        setViewVisible(R.id.start_panel_price, false);
        setViewVisible(R.id.start_image_bluetooth, true);
        setViewVisible(R.id.start_button_start, false);

        hideKeypadButtons();

        setViewEnabled(R.id.start_button_cancel, true);
    }

    /**
     * Same as the connected layout but without the Bluetooth image, for web-service price fetches.
     */
    private void showWebServiceConnectingState() {
        setTitleText(R.string.start_blank);

        setMessageText(R.string.start_message_getting_price);

        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, true);
        setViewVisible(R.id.start_panel_price, false);
        setViewVisible(R.id.start_image_bluetooth, false);
        setViewVisible(R.id.start_button_start, false);

        hideKeypadButtons();

        setViewEnabled(R.id.start_button_cancel, true);
    }

    /**
     * Only the texts, spinner, price panel and start button change. The warning and images stay as
     * they are.
     */
    private void showRetryState() {
        setTitleText(R.string.start_blank);

        setMessageText(R.string.start_message_retrying);

        setViewVisible(R.id.start_progress_connecting, true);
        setViewVisible(R.id.start_panel_price, false);
        setViewVisible(R.id.start_button_start, false);

        setViewEnabled(R.id.start_button_cancel, true);
    }

    /**
     * Modal spinner that cannot be cancelled. dismissProgressDialog closes the one held in the
     * field.
     */
    private void showProgressDialog() {
        (progressDialog = new ProgressDialog(requireContext())).setCancelable(false);

        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // With no dialog shown, this only clears the field.
        AppCompatDialog dialog = progressDialog;

        if (dialog != null)
        {
            dialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Runs after onDestroyView when the vend was mid-flight. It polls every 100 ms and starts the dismiss
     * when the state is EXECUTE_DISMISS. The listeners are removed only once the state reaches
     * FINISHED, and the loop has no other exit.
     */
    private void cleanupAfterDestroy() {
        SharedApplication application = SharedApplication.getInstance();

        // Wait until the dismiss sequence has finished
        while (true)
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    // The dismiss is started on the main thread, the same thread advanceVendState
                    // starts it from.
                    if (vendState.state == 22)
                    {
                        vendState = new VendState(23);

                        startDismissThread();
                    }
                }
            });

            // vendState is read here on the cleanup thread. The dismiss worker sets FINISHED
            // through executeDismiss's main-thread step.
            if (vendState.state == 21)
            {
                break;
            }

            try
            {
                Thread.sleep(100L);
            } catch (InterruptedException ie)
            {
                ie.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(ie);
            }
        }

        // Listener removal is posted to the main thread, where onDestroyView removes them in its
        // other branch.
        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                application.getDataStore().setConnectionStatusListener(null);
                application.getDataStore().setMachineStatusListener(null);
                application.getDataStore().setManagementCardListener(null);
                application.getDataStore().setKeyManager(null);
            }
        });
    }

    /**
     * Price worker for EXECUTING_GET_VEND_PRICE. It resets method, pre-topoff and quantity, then
     * tries Bluetooth when supported: connect, maybe send a management card, start RSSI reading
     * and ask for the cycle price, which later arrives through onMachinePriceUpdate. If Bluetooth
     * is unsupported or fails and web service is supported, it falls back to
     * executeGetVendPriceWebService; otherwise it shows an error screen. A cancel seen at any
     * check ends through finishVend.
     */
    private void executeGetVendPrice() {
        SharedApplication application = SharedApplication.getInstance();

        final BooleanHolder bluetoothVendSupported = new BooleanHolder(false);
        final BooleanHolder webVendSupported = new BooleanHolder(false);
        final BooleanHolder lockHeld = new BooleanHolder(false);

        final ObjectHolder cardRequest = new ObjectHolder(null);

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                // Per-attempt fields are reset on the main thread, where the display code reads
                // them.
                vendMethod = new VendMethod(0);
                preTopoffEnabled = false;
                vendQuantity = 0;

                checkVendCapabilities(bluetoothVendSupported, webVendSupported);
            }
        });

        if (cancelRequested)
        {
            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    finishVend();
                }
            });

            return;
        }

        if (bluetoothVendSupported.getValue())
        {
            // Precedence groups this as (enabled and permitted) or not read-only. A session that
            // is not read-only connects even when Bluetooth vending is not enabled.
            if (application.getUserSession().isBluetoothVendEnabled() &&
                    application.getUserSession().isBluetoothVendPermitted() ||
                    !application.getUserSession().isReadOnlySession())
            {
                final boolean extendedProtocol = application.getUserSession().usesExtendedProtocol(machine.SerialNumber);

                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if ((getActivity() != null) && !getActivity().isDestroyed())
                        {
                            setViewVisible(R.id.start_image_bluetooth, true);

                            application.getDataStore().setSkipKeyVerification(extendedProtocol);
                        }
                    }
                });

                // Read before connect, so setProgressTimeout follows the session's setting during
                // this attempt.
                showMoveCloserWarning = application.getUserSession().shouldShowMoveCloserWarning();

                // A management card request is fetched only when the index is not -1 and the
                // session is not read-only; otherwise cardRequest stays null.
                if (machine.ManagementCardRequestIndex.intValue() != -1 && !application.getUserSession().isReadOnlySession())
                {
                    application.getUserSession().getManagementCardRequest(machine, cardRequest);
                }

                // lockHeld tells the finally block whether it still has to release operationLock,
                // since several branches release it early.
                lockHeld.setValue(true);

                CommonUtils.awaitUninterruptibly(operationLock);
                try
                {
                    // startVendSession blocks for the whole connect. onPause and the cancel button
                    // may call cancelConnect meanwhile.
                    if (startVendSession(webVendSupported.getValue()))
                    {
                        // Connected, but cancel was pressed: the lock is released, the reader
                        // disconnected and the dialog finished.
                        if (cancelRequested)
                        {
                            operationLock.close();
                            lockHeld.setValue(false);

                            releaseRateCounters();

                            ThreadUtils.postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    finishVend();
                                }
                            });

                            return;
                        }

                        ThreadUtils.postAndWait(new Runnable() {

                            @Override
                            public void run() {
                                // BLUETOOTH is set before the price inquiry, so the price
                                // callbacks that check vendMethod see it.
                                vendMethod = new VendMethod(2);
                            }
                        });

                        // The session records this reader as connected by serial number.
                        application.getUserSession().markReaderConnected(machine.SerialNumber);

                        if (cardRequest.getValue() != null)
                        {
                            // The card data from any earlier attempt is cleared before a new
                            // request is sent.
                            hasManagementData = true;
                            managementCardData = null;

                            BluetoothReader reader = application.getDataStore();

                            byte[] requestData = (byte[]) cardRequest.getValue();
                            Objects.requireNonNull(requestData);

                            reader.sendManagementCard(requestData);
                        } else
                        {
                            hasManagementData = false;
                        }

                        application.getDataStore().startReadingRssi();

                        // The holder starts with result code 1000, and inquireCyclePrice may
                        // replace it. On failure its code is shown in the not-acknowledged title.
                        final ObjectHolder priceHolder = new ObjectHolder(new BluetoothReader.CyclePriceResult(1000));

                        // On success the worker ends here. The screen advances when the reader's
                        // price report arrives.
                        if (application.getDataStore().inquireCyclePrice(priceHolder))
                        {
                            operationLock.close();
                            lockHeld.setValue(false);

                            return;
                        }

                        // Price inquiry failed: disconnect, then prefer web service, else show the
                        // not-acknowledged screen with the result code.
                        operationLock.close();
                        lockHeld.setValue(false);

                        releaseRateCounters();

                        if (cancelRequested)
                        {
                            ThreadUtils.postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    finishVend();
                                }
                            });

                            return;
                        }

                        if (webVendSupported.getValue())
                        {
                            executeGetVendPriceWebService();

                            return;
                        }

                        ThreadUtils.postAndWait(new Runnable() {

                            @Override
                            public void run() {
                                if ((getActivity() != null) && !getActivity().isDestroyed())
                                {
                                    BluetoothReader.CyclePriceResult result = (BluetoothReader.CyclePriceResult) priceHolder.getValue();
                                    Objects.requireNonNull(result);

                                    showVendNotAcknowledged(result);
                                }
                            }
                        });

                        return;
                    }

                    // Connect failed. Without a scan error, the screen follows what the callbacks
                    // recorded during connect: device not found, GATT code 40 or 41, or a generic
                    // failure showing connectErrorCode.
                    operationLock.close();
                    lockHeld.setValue(false);

                    if (cancelRequested)
                    {
                        ThreadUtils.postToMainThread(new Runnable() {

                            @Override
                            public void run() {
                                finishVend();
                            }
                        });

                        return;
                    }

                    if (webVendSupported.getValue())
                    {
                        executeGetVendPriceWebService();

                        return;
                    }

                    if (scanErrorAction == null)
                    {
                        ThreadUtils.postAndWait(new Runnable() {

                            @Override
                            public void run() {
                                if (cancelRequested)
                                {
                                    finishVend();

                                    return;
                                }

                                if ((getActivity() != null) && !getActivity().isDestroyed())
                                {
                                    // The method is still expected to be NONE here; anything else
                                    // is reported and reset to NONE.
                                    if (vendMethod.value != 0)
                                    {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                                                "executeGetVendPrice - Unsupported vend method (%s)",
                                                vendMethod)));

                                        vendMethod = new VendMethod(0);
                                    }

                                    if (deviceNotFound)
                                    {
                                        showDeviceNotFoundState();

                                        return;
                                    }

                                    if (connectErrorCode == 40)
                                    {
                                        showConnectErrorState();

                                        return;
                                    }

                                    if (connectErrorCode == 41)
                                    {
                                        showConnectErrorState();

                                        return;
                                    }

                                    showConnectFailedState();
                                }
                            }
                        });

                        return;
                    }

                    // posted without waiting: the worker returns at once and the finally block
                    // releases the lock while the prompt is on screen.
                    ThreadUtils.postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            if (cancelRequested)
                            {
                                finishVend();

                                return;
                            }

                            if ((getActivity() != null) && !getActivity().isDestroyed())
                            {
                                // Restart mode 3 prompts the user: a permission notice on Android
                                // 13 and later, or a restart-Bluetooth dialog before that. Any
                                // other mode ends with the Bluetooth-off message in FINISHED.
                                if (scanErrorAction.mode == 3)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                    {
                                        showBluetoothPermissionDialog();

                                        return;
                                    }

                                    showBluetoothDisabledDialog();

                                    return;
                                }

                                setTitleText(R.string.start_bluetooth_off_title);
                                setMessageText(R.string.start_bluetooth_off_message);

                                setViewVisible(R.id.start_progress_connecting, false);
                                setViewVisible(R.id.start_button_cancel, false);
                                setViewVisible(R.id.start_button_close, true);

                                setViewEnabled(R.id.start_button_close, true);

                                vendState = new VendState(21);

                                machine = null;
                            }
                        }
                    });
                } finally
                {
                    // Releases operationLock only if no branch already did.
                    if (lockHeld.getValue())
                    {
                        operationLock.close();
                    }
                }

                return;
            }

            // Bluetooth is supported but not allowed for this session: cancel finishes, web
            // service is used when possible, else a retry screen in RETRY_VEND. Retry then
            // reconnects, because the method is still NONE.
            if (cancelRequested)
            {
                ThreadUtils.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        finishVend();
                    }
                });

                return;
            }

            if (webVendSupported.getValue())
            {
                executeGetVendPriceWebService();

                return;
            }

            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        setTitleText(R.string.start_cannot_start_title);
                        setMessageText(R.string.start_bluetooth_vend_unavailable_message);

                        setViewVisible(R.id.start_progress_connecting, false);
                        setViewVisible(R.id.start_button_close, false);
                        setViewVisible(R.id.start_button_cancel, true);
                        setViewVisible(R.id.start_button_retry, true);

                        setViewEnabled(R.id.start_button_cancel, true);
                        setViewEnabled(R.id.start_button_retry, true);

                        vendState = new VendState(14);
                    }
                }
            });

            return;
        }

        // No Bluetooth support: web service if supported, otherwise a cannot-start screen that
        // ends in FINISHED.
        if (webVendSupported.getValue())
        {
            executeGetVendPriceWebService();

            return;
        }

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if (cancelRequested)
                {
                    finishVend();

                    return;
                }

                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    setTitleText(R.string.start_cannot_start_title);
                    setMessageText(R.string.start_cannot_start_message);

                    setViewVisible(R.id.start_progress_connecting, false);
                    setViewVisible(R.id.start_button_cancel, false);
                    setViewVisible(R.id.start_button_close, true);

                    setViewEnabled(R.id.start_button_close, true);

                    vendState = new VendState(21);

                    machine = null;
                }
            }
        });
    }

    /**
     * Used when the price report arrives after cancel: disconnect, then finish on the main thread.
     */
    private void executeGetVendPriceCancel() {
        releaseRateCounters();

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                finishVend();
            }
        });
    }

    /**
     * Web-service price fetch, also the fallback from Bluetooth. It sets WEB_SERVICE, refreshes
     * the machine from the session list and asks getVendPrice. On success it loads prices, minutes
     * and the busy and active flags from the totals, and EXECUTING_GET_VEND_PRICE moves to
     * WAITING_FOR_USER_RESPONSE. Any failure shows a retry screen in RETRY_GET_VEND_PRICE. If the
     * dialog is gone or cancelled by then, it finishes instead.
     */
    private void executeGetVendPriceWebService() {
        SharedApplication application = SharedApplication.getInstance();

        final VendTotals lastVendTotals = new VendTotals();
        final BooleanHolder handledUi = new BooleanHolder(true);

        if (cancelRequested)
        {
            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    finishVend();
                }
            });

            return;
        }

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                vendMethod = new VendMethod(1);

                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    showWebServiceConnectingState();
                }
            }
        });

        // The machine is refreshed from the session list before pricing, so the request uses the
        // current entry.
        resolveSplitMachine();

        // getVendPrice runs on this worker and fills lastVendTotals, which is read only on
        // Success.
        final UserSession.VendPriceResult result = application.getUserSession().getVendPrice(machine, lastVendTotals);

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed() && !cancelRequested)
                {
                    setMessageText(R.string.start_blank);
                    setViewVisible(R.id.start_progress_connecting, false);

                    if (result == UserSession.VendPriceResult.Success)
                    {
                        // Washer-dryers never show the price panel here; showVendPrices hides it
                        // again for them.
                        if (!MachineTypes.isWasherDryer(machine.SetupType))
                        {
                            setViewVisible(R.id.start_panel_price, true);
                        }

                        vendPrice = lastVendTotals.totalAmount;
                        topoffPrice = lastVendTotals.totalDiscount;

                        vendMinutes = lastVendTotals.vendCount;
                        topoffMinutes = lastVendTotals.addFundsCount;

                        vendActive = lastVendTotals.isAltState;
                        vendReady = lastVendTotals.isBusy;

                        if (vendMethod.value == 1)
                        {
                            showVendPrices(vendPrice, topoffPrice, vendMinutes, topoffMinutes, vendActive, vendReady);
                        } else
                        {
                            CommonUtils.reportError(String.format(Locale.US,
                                    "executeGetVendPrice - Unsupported vend method (%s)",
                                    vendMethod));
                        }

                        if (vendState.state == 6)
                        {
                            vendState = new VendState(8);

                            return;
                        }

                        // UPDATE_RATE_COUNTERS was set just above by showVendPrices when the
                        // machine is busy and cannot take a vend, so it is kept.
                        if (vendState.state == 20)
                        {
                            return;
                        }

                        CommonUtils.reportError(String.format(Locale.US,
                                "executeGetVendPrice - Invalid vend state (%s)",
                                vendState));

                        return;
                    }

                    // An offline reader, an unavailable reader and any other failure all end in
                    // RETRY_GET_VEND_PRICE with retry shown; only the title and message differ.
                    if (result == UserSession.VendPriceResult.ReaderTcpHandleNotFound)
                    {
                        setTitleText(R.string.start_machine_offline_title);

                        setMessageText(getString(R.string.start_machine_offline_message, 118));

                        setViewVisible(R.id.start_button_retry, true);
                        setViewEnabled(R.id.start_button_cancel, true);

                        vendState = new VendState(7);

                        return;
                    }

                    if (result == UserSession.VendPriceResult.ReaderUnavailable)
                    {
                        setMessageText(R.string.start_blank);

                        setTitleText(R.string.start_machine_unavailable_title);

                        setViewVisible(R.id.start_button_retry, true);
                        setViewEnabled(R.id.start_button_cancel, true);

                        vendState = new VendState(7);

                        return;
                    }

                    setTitleText(R.string.start_machine_unavailable_title);

                    setMessageText(R.string.start_blank);

                    setViewVisible(R.id.start_button_retry, true);
                    setViewEnabled(R.id.start_button_cancel, true);

                    vendState = new VendState(7);

                    return;
                }

                handledUi.setValue(false);
            }
        });

        // Reached only when the dialog was gone or cancel was pressed before the result could be
        // shown.
        if (!handledUi.getValue())
        {
            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    if ((vendMethod.value != 1) &&
                            (vendMethod.value != 0))
                    {
                        CommonUtils.reportError(String.format(Locale.US,
                                "executeGetVendPriceWebService - Unsupported vend method (%s) for vend state (%s)",
                                vendMethod,
                                vendState));

                        return;
                    }

                    finishVend();
                }
            });
        }
    }

    private void executeInitializing() {
        // Reads the allowed vend methods off the main thread, then re-enters advanceVendState in
        // EXECUTING_BLUETOOTH_MEDIATOR so the mediator can run its checks. A destroyed activity
        // ends in FINISHED.
        userSessionVendMethods = SharedApplication.getInstance().getUserSession().getVendMethods();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    vendState = new VendState(3);

                    advanceVendState();

                    return;
                }

                vendState = new VendState(21);
            }
        });
    }

    private void executeInsufficientFunds() {
        // Disconnects first, then marks FINISHED and enables close. Close in FINISHED only
        // navigates back, so the rate counters are not saved on this path.
        releaseRateCounters();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                vendState = new VendState(21);

                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    setViewEnabled(R.id.start_button_close, true);
                }
            }
        });
    }

    /**
     * Started from onPause in WAITING_FOR_USER_RESPONSE. It ends a Bluetooth session and marks
     * EXECUTE_DISMISS. If the fragment is not resumed, the advanceVendState call in onResume starts the
     * dismiss later.
     */
    private void executePauseWaitForUser() {
        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            // Web-service vends have nothing open on the reader, so only Bluetooth cancels a
            // session and disconnects.
            if (vendMethod.value == 2)
            {
                SharedApplication.getInstance().getDataStore().cancelMachineSession();
                releaseRateCounters();
            } else if (vendMethod.value != 1)
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "executePauseWaitForUserResponse - Unsupported vend method (%s)",
                        vendMethod)));
            }
        } finally
        {
            operationLock.close();
        }

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    cancelRequested = true;
                    vendState = new VendState(22);

                    // The dismiss starts now only when the fragment is resumed. Otherwise
                    // onResume's advanceVendState picks up EXECUTE_DISMISS.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    {
                        advanceVendState();
                    }

                    return;
                }

                vendState = new VendState(21);
            }
        });
    }

    /**
     * Ends a cancelled Bluetooth confirmation: disconnect, then finishVend on the main thread.
     */
    private void executeCycleCancel() {
        releaseRateCounters();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                finishVend();
            }
        });
    }

    /**
     * After a failed or refunded charge: disconnect, then enable retry and cancel in
     * RETRY_GET_VEND_PRICE, where retry reconnects from the price fetch.
     */
    private void executeDisconnectBeforeRetry() {
        releaseRateCounters();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    setProgressTimeout(false);

                    setViewEnabled(R.id.start_button_cancel, true);
                    setViewEnabled(R.id.start_button_retry, true);

                    vendState = new VendState(7);

                    return;
                }

                vendState = new VendState(21);
            }
        });
    }

    private void executeResume() {
        // Lets pending fragment transactions finish, then steps advanceVendState. Both run in one
        // posted task on the main thread.
        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                FragmentActivity activity = getActivity();

                if ((activity != null) && !activity.isDestroyed())
                {
                    activity.getSupportFragmentManager().executePendingTransactions();
                }

                if ((activity != null) && !activity.isDestroyed())
                {
                    advanceVendState();
                }
            }
        });
    }

    /**
     * Web-service start worker. It waits five seconds, which is also the retry delay, ends through
     * finishVend on cancel, then calls startMachine. On success, a machine that is neither a
     * standard dryer nor alt-capable gets its local state updated: an idle one runs for
     * vendMinutes, a busy one gains topoffMinutes. completeWebVend then either finishes or starts
     * the next top-off unit.
     */
    private void executeVend() {
        SharedApplication application = SharedApplication.getInstance();

        try
        {
            // The catch takes any Exception, so an interrupt only shortens the wait.
            Thread.sleep(5000L);
        } catch (Exception e)
        {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (cancelRequested)
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    finishVend();
                }
            });

            return;
        }

        if (vendMethod.value == 1)
        {
            if (application.getUserSession().startMachine(machine) == UserSession.VendResult.Success)
            {
                if (!MachineTypes.isStandardDryer(machine.SetupType, machine.BasePrice) &&
                        !machine.IsAltStatePossible)
                {
                    if (!machine.IsBusy)
                    {
                        machine.IsBusy = Boolean.TRUE;
                        machine.IsReadyToVend = Boolean.FALSE;
                        machine.StateDate = new Date();
                        machine.MinutesRemaining = vendMinutes;
                    } else
                    {
                        // Adds to the machine's current remaining time, e.g. 12 minutes left plus
                        // 10 top-off gives 22.
                        machine.MinutesRemaining = machine.getMinutesRemaining() + topoffMinutes;
                    }
                }

                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if ((getActivity() != null) && !getActivity().isDestroyed())
                        {
                            vendStarted = true;

                            setViewVisible(R.id.start_image_started, true);

                            // The started message depends on the machine: standard dryers,
                            // alt-capable machines and plain machines each have their own wording.
                            if (!MachineTypes.isStandardDryer(machine.SetupType, machine.BasePrice))
                            {
                                if (!machine.IsAltStatePossible)
                                {
                                    setMessageText(R.string.start_web_machine_started_message);
                                } else
                                {
                                    setMessageText(R.string.start_machine_started_choose_message);
                                }
                            } else
                            {
                                setMessageText(R.string.start_dryer_started_message);
                            }

                            completeWebVend();

                            return;
                        }

                        vendState = new VendState(21);
                    }
                });
            } else
            {
                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if ((getActivity() != null) && !getActivity().isDestroyed())
                        {
                            if (cancelRequested)
                            {
                                finishVend();

                                return;
                            }

                            // Once an earlier unit has started, a failure cannot be retried. The
                            // extra-time-failed message shows and the dialog is finished.
                            if (vendStarted)
                            {
                                setMessageText(R.string.start_extra_time_failed_message);

                                vendState = new VendState(21);

                                return;
                            }

                            // A first start failure offers retry in RETRY_VEND, which retries the
                            // web-service start.
                            setMessageText(R.string.start_vend_failed_message);

                            setViewVisible(R.id.start_button_retry, true);
                            setViewEnabled(R.id.start_button_cancel, true);

                            vendState = new VendState(14);

                            return;
                        }

                        vendState = new VendState(21);
                    }
                });
            }
        } else
        {
            // Only WEB_SERVICE can start here; any other method ends with the error dialog in
            // FINISHED.
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                    "executeVend - Unsupported vend method (%s) for vend state (%s)",
                    vendMethod,
                    vendState)));

            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    vendState = new VendState(21);

                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        showCancelDialog();
                    }
                }
            });
        }
    }

    /**
     * Handles the reader's price report. Under operationLock it maps the adjusted status to
     * prices, minutes and the two flags, rounding minutes up when seconds are left, so 29 min 10 s
     * becomes 30. In EXECUTING_GET_VEND_PRICE it then opens a reader session using the card
     * balance and shows the price. In WAITING_FOR_USER_RESPONSE it only redraws. Any other state
     * cancels the session and finishes.
     */
    private void executeMachinePriceUpdate(
            final double price,
            final BleController.VendingStatus vendingStatus,
            final int minutes,
            final int seconds,
            final double basePrice,
            final double unitPrice,
            final int baseMinutes,
            final int unitMinutes) {

        SharedApplication application = SharedApplication.getInstance();

        final BooleanHolder release = new BooleanHolder(false);
        final BooleanHolder checkCardBalance = new BooleanHolder(false);

        // The status is adjusted before the lock is taken, using preTopoffEnabled as it stands
        // then.
        final BleController.VendingStatus finalVendingStatus = adjustMachineStatus(vendingStatus);

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            // Cancel before the price arrived: only a Bluetooth fetch still in
            // EXECUTING_GET_VEND_PRICE moves to EXECUTING_QUIT and disconnects. Other states are
            // left to their own paths.
            if (cancelRequested)
            {
                ThreadUtils.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if ((getActivity() != null) && !getActivity().isDestroyed() &&
                                (vendState.state == 6) &&
                                (vendMethod.value == 2))
                        {
                            vendState = new VendState(15);

                            startGetVendPriceCancelThread();
                        }
                    }
                });

                return;
            }

            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() == null) || getActivity().isDestroyed())
                    {
                        return;
                    }

                    if (vendMethod.value != 2)
                    {
                        CommonUtils.reportError(String.format(Locale.US,
                                "executeMachinePriceUpdate - Unsupported vend method (%s)", vendMethod));

                        return;
                    }

                    // A late price in any other state ends the reader session behind a spinner.
                    // The paused and finished states are expected here and not reported.
                    if ((vendState.state != 6) && (vendState.state != 8))
                    {
                        if ((vendState.state != 24) && (vendState.state != 21))
                        {
                            CommonUtils.reportError(String.format(Locale.US,
                                    "executeMachinePriceUpdate - Unsupported vend state (%s)", vendState));
                        }

                        SharedApplication.getInstance().getDataStore().cancelMachineSession();
                        showProgressDialog();
                        release.setValue(true);

                        return;
                    }

                    int roundedMinutes = minutes + (seconds > 0 ? 1 : 0);

                    if (finalVendingStatus == BleController.VendingStatus.Busy)
                    {
                        // Busy: nothing can be bought, so every price and minute is zero, with
                        // vendReady true and vendActive false.
                        vendPrice = 0.0;
                        topoffPrice = 0.0;
                        vendMinutes = 0;
                        topoffMinutes = 0;
                        vendActive = false;
                        vendReady = true;
                    } else if (finalVendingStatus == BleController.VendingStatus.BusyAndReadyToVend)
                    {
                        // Running but able to take more time: only the top-off figures are set.
                        vendPrice = 0.0;
                        topoffPrice = price;
                        vendMinutes = 0;
                        topoffMinutes = roundedMinutes;
                        vendActive = true;
                        vendReady = true;
                    } else if (finalVendingStatus == BleController.VendingStatus.ReadyToVend)
                    {
                        // Idle: only the vend figures are set.
                        vendPrice = price;
                        topoffPrice = 0.0;
                        vendMinutes = roundedMinutes;
                        topoffMinutes = 0;
                        vendActive = true;
                        vendReady = false;
                    } else if (finalVendingStatus == BleController.VendingStatus.ReadyToVendAndPreTopoff)
                    {
                        // The first PreTopoff report (vendActive still false) loads the base and
                        // unit parts, and a unit price of 0 turns pre-topoff back off. Later
                        // reports only replace the single price in vendPrice and preTopoffPrice.
                        if (!vendActive)
                        {
                            vendPrice = basePrice;
                            topoffPrice = unitPrice;
                            vendMinutes = baseMinutes;
                            topoffMinutes = unitMinutes;
                            vendReady = false;
                            vendActive = true;

                            if (unitPrice > 0.0)
                            {
                                preTopoffEnabled = true;
                                preTopoffPrice = basePrice;
                                preTopoffUnitPrice = unitPrice;
                                preTopoffMinutes = baseMinutes;
                                preTopoffUnitMinutes = unitMinutes;
                            } else
                            {
                                preTopoffEnabled = false;
                                preTopoffPrice = 0.0;
                                preTopoffUnitPrice = 0.0;
                                preTopoffMinutes = 0;
                                preTopoffUnitMinutes = 0;
                            }
                        } else
                        {
                            vendPrice = price;
                            preTopoffPrice = price;
                        }
                    } else if (finalVendingStatus == BleController.VendingStatus.BusyAndReadyToVendAndPreTopoff)
                    {
                        // Running machine: the pre-topoff minutes come from the rounded remaining
                        // time rather than baseMinutes, and later reports replace only the unit
                        // price.
                        if (!vendActive)
                        {
                            vendPrice = basePrice;
                            topoffPrice = unitPrice;
                            vendMinutes = baseMinutes;
                            topoffMinutes = unitMinutes;
                            vendReady = true;
                            vendActive = true;

                            if (unitPrice > 0.0)
                            {
                                preTopoffEnabled = true;
                                preTopoffPrice = basePrice;
                                preTopoffUnitPrice = unitPrice;
                                preTopoffMinutes = roundedMinutes;
                                preTopoffUnitMinutes = unitMinutes;
                            } else
                            {
                                preTopoffEnabled = false;
                                preTopoffPrice = 0.0;
                                preTopoffUnitPrice = 0.0;
                                preTopoffMinutes = 0;
                                preTopoffUnitMinutes = 0;
                            }
                        } else
                        {
                            topoffPrice = price;
                            preTopoffUnitPrice = price;
                        }
                    } else if (finalVendingStatus == BleController.VendingStatus.Unknown)
                    {
                        // An Unknown status is treated as idle and not purchasable, with the
                        // reported price kept for display.
                        vendPrice = price;
                        topoffPrice = 0.0;
                        vendMinutes = roundedMinutes;
                        topoffMinutes = 0;
                        vendActive = false;
                        vendReady = false;
                    } else
                    {
                        CommonUtils.reportError(String.format(Locale.US,
                                "executeMachinePriceUpdate - Unsupported machine status (%s)",
                                finalVendingStatus));

                        vendPrice = price;
                        topoffPrice = 0.0;
                        vendMinutes = roundedMinutes;
                        topoffMinutes = 0;
                        vendActive = false;
                        vendReady = false;
                    }

                    // The balance check and session start run after the lock is released.
                    if (vendState.state == 6)
                    {
                        checkCardBalance.setValue(true);

                        return;
                    }

                    if (vendState.state == 8)
                    {
                        checkCardBalance.setValue(false);

                        int displayMinutes = vendMinutes;
                        double displayPrice = vendPrice;

                        // Running and purchasable shows the top-off figures; otherwise the base
                        // figures.
                        if (vendActive && vendReady)
                        {
                            displayMinutes = topoffMinutes;
                            displayPrice = topoffPrice;
                        }

                        if (!preTopoffEnabled)
                        {
                            showVendConfirmation(displayPrice, displayMinutes, vendActive, vendReady, true);

                            return;
                        }

                        showPreTopoffControls();
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        if (checkCardBalance.getValue())
        {
            // Charge skip is considered only for an idle ReadyToVend machine, and only when the
            // session enables it.
            if (finalVendingStatus == BleController.VendingStatus.ReadyToVend &&
                    application.getUserSession().isChargeSkipEnabled())
            {
                vendSkipped = checkChargeSkip();
            }

            BluetoothReader reader = application.getDataStore();

            CardInformation cardInformation = application.getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            // The session is opened with the card balance and 60 as arguments. If it fails,
            // executeCannotStartMachineSession takes over and may fall back to web service.
            if (reader.startMachineSession(cardInformation.Balance, 60))
            {
                ThreadUtils.postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        if ((getActivity() != null) && !getActivity().isDestroyed())
                        {
                            setMessageText(R.string.start_blank);

                            setViewVisible(R.id.start_progress_connecting, false);

                            if (!MachineTypes.isWasherDryer(machine.SetupType))
                            {
                                setViewVisible(R.id.start_panel_price, true);
                            }

                            // A colored press-start prompt is set first; showVendConfirmation may
                            // replace it with its own message.
                            setMessageTextWithColor(R.string.start_press_start_message, Color.parseColor("#088d2c"));

                            if (!preTopoffEnabled)
                            {
                                showVendConfirmation(vendPrice, vendMinutes, vendActive, vendReady, true);
                            } else
                            {
                                showPreTopoffControls();
                            }

                            // This moves to WAITING_FOR_USER_RESPONSE. EXECUTING_QUIT and
                            // UPDATE_RATE_COUNTERS may already be set by the display and are not
                            // reported.
                            if (vendState.state == 6)
                            {
                                vendState = new VendState(8);

                                return;
                            }

                            if ((vendState.state != 15) && (vendState.state != 20))
                            {
                                CommonUtils.reportError(String.format(Locale.US,
                                        "executeMachinePriceUpdate - Unsupported vend state (%s)",
                                        vendState));
                            }
                        }
                    }
                });
            } else
            {
                startCannotStartThread();
            }
        }

        // Release path: the session was cancelled above behind a spinner. Disconnect, then close
        // the spinner and finish.
        if (release.getValue())
        {
            releaseRateCounters();

            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    dismissProgressDialog();
                    finishVend();
                }
            });
        }
    }

    /**
     * Handles a reported start. Only EXECUTING_MACHINE_STATUS_VEND (which becomes
     * MACHINE_START_SUCCESSFUL) and the paused state go on. It picks the minutes to record, maps
     * the status, waits up to a second for a pocket on alt-capable machines, adds pre-topoff
     * units, disconnects and logs the start. E.g. 50 minutes 20 seconds with pre-topoff unit 10
     * and quantity 2: 50 + 20 = 70, plus 1 for the seconds gives 71.
     */
    private void executeMachineStarted(
            double price,
            BleController.VendingStatus vendingStatus,
            int minutes,
            int seconds,
            boolean altCycle) {

        Date now = new Date();

        // Reported times above 120 minutes are dropped. When the seconds are also 0, the check
        // below then falls back to the minutes saved in onMachineDeductFunds.
        if (minutes > 120)
        {
            minutes = 0;
        }

        UserSession.MachineState machineState;
        int totalMinutes;

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            if ((vendState.state != 12) &&
                    (vendState.state != 24))
            {
                return;
            }

            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    // The paused state stays as it is.
                    if (vendState.state == 12)
                    {
                        vendState = new VendState(18);
                    }
                }
            });

            if ((minutes == 0) &&
                    (seconds == 0))
            {
                minutes = machineMinutes;
                seconds = machineSecondaryMinutes;
            }

            // Alt cycles on alt-capable machines ignore the reported time: top-off minutes when
            // running, vend minutes when idle, and 1 minute for any other status.
            if (machine.IsAltStatePossible && altCycle)
            {
                if (vendingStatus == BleController.VendingStatus.BusyAndReadyToVend)
                {
                    minutes = topoffMinutes;
                    seconds = 0;
                } else if (vendingStatus != BleController.VendingStatus.ReadyToVend)
                {
                    seconds = 0;
                    minutes = 1;
                } else
                {
                    minutes = vendMinutes;
                    seconds = 0;
                }
            }

            if (vendingStatus == BleController.VendingStatus.Busy)
            {
                machineState = UserSession.MachineState.ActiveNotReadyToVend;
            } else if (vendingStatus == BleController.VendingStatus.BusyAndReadyToVend)
            {
                machineState = UserSession.MachineState.ActiveReadyToVend;
            } else if (vendingStatus == BleController.VendingStatus.ReadyToVend)
            {
                machineState = UserSession.MachineState.NotActive;
            } else
            {
                // An unrecognised status is reported and recorded as running and ready.
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                        "executeMachineStarted - Unsupported machine status (%s)", vendingStatus)));

                machineState = UserSession.MachineState.ActiveReadyToVend;
            }

            // Gives the reader up to one second to report the pocket while operationLock is held.
            if (machine.IsAltStatePossible)
            {
                waitTimer.awaitTimeout(1000L);
            }

            totalMinutes = preTopoffEnabled ? minutes + preTopoffUnitMinutes * vendQuantity : minutes;
        } finally
        {
            operationLock.close();
        }

        // The reader is disconnected between the two locked sections. logMachineStart may then
        // wait on the user's pocket choice while holding the second.
        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);

        int startedMinutes = totalMinutes + (seconds > 0 ? 1 : 0);

        try
        {
            logMachineStart(machineState, startedMinutes, now, altCycle);
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * Only a start error during EXECUTING_MACHINE_STATUS_VEND marks MACHINE_START_FAILED and
     * refunds, without move-closer instructions. The reader is disconnected either way, and event
     * 80004 is logged unless the vend was skipped.
     */
    private void executeMachineStartError(final int error) {
        SharedApplication application = SharedApplication.getInstance();

        Machine106 thatMachine = machine;

        Date date = new Date();

        final BooleanHolder success = new BooleanHolder(true);

        Hashtable<String, String> additionalInformation = new Hashtable<>();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if (vendState.state != 12)
                    {
                        success.setValue(false);

                        return;
                    }

                    vendState = new VendState(19);
                }
            });
        } finally
        {
            operationLock.close();
        }

        releaseRateCounters();

        if (success.getValue())
        {
            CommonUtils.awaitUninterruptibly(operationLock);
            try
            {
                executeRefund(false);
            } finally
            {
                operationLock.close();
            }
        }

        if ((thatMachine != null) && !vendSkipped)
        {
            additionalInformation.put("ErrorCode", Integer.toString(error));
            additionalInformation.put("RSSI", Integer.toString(rssi));

            application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80004,
                    false,
                    true,
                    additionalInformation);
        }
    }

    /**
     * Like the start error, except that disconnect, the refund with instructions and the 80006
     * event all happen only when the state allowed it. With the dialog gone, success stays true,
     * so the refund still runs.
     */
    private void executeMachineStartFailed() {
        SharedApplication application = SharedApplication.getInstance();

        Machine106 thatMachine = machine;

        final Date date = new Date();

        final BooleanHolder success = new BooleanHolder(true);

        Hashtable<String, String> additionalInformation = new Hashtable<>();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        if (vendState.state != 12)
                        {
                            success.setValue(false);

                            return;
                        }

                        vendState = new VendState(19);
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        if (success.getValue())
        {
            releaseRateCounters();

            CommonUtils.awaitUninterruptibly(operationLock);
            try
            {
                executeRefund(true);
            } finally
            {
                operationLock.close();
            }

            if ((thatMachine != null) && !vendSkipped)
            {
                additionalInformation.put("RSSI", Integer.toString(rssi));

                application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80006,
                        false,
                        true,
                        additionalInformation);
            }
        }
    }

    /**
     * Marks MACHINE_START_FAILED if still starting, disconnects, then handleMachineStartFailed
     * records a start according to the Bluetooth state. No refund is made on this path.
     */
    private void executeMachineStartFailedConnectionLost(final BleController.BluetoothState bluetoothState) {
        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed() && vendState.state == 12)
                    {
                        vendState = new VendState(19);
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            handleMachineStartFailed(bluetoothState);
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * Same handling as a lost connection during the start.
     */
    private void executeMachineStartFailedNoAck(final BleController.BluetoothState bluetoothState) {
        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed() && vendState.state == 12)
                    {
                        vendState = new VendState(19);
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            handleMachineStartFailed(bluetoothState);
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * Turned on or unavailable: recorded as running for vendMinutes as an alt cycle. Turned off:
     * recorded as running for 1 minute, not alt. Any other state records nothing.
     */
    private void handleMachineStartFailed(BleController.BluetoothState bluetoothState) {
        Date date = new Date();

        switch (bluetoothState)
        {
            case BluetoothTurnedOn:
            case BluetoothUnavailable:
                logMachineStart(UserSession.MachineState.ActiveNotReadyToVend, vendMinutes, date, true);

                FirebaseCrashlytics.getInstance().recordException(new Exception("handleMachineStartFailed - Bluetooth is turned on"));

                return;

            case BluetoothTurnedOff:
                logMachineStart(UserSession.MachineState.ActiveNotReadyToVend, 1, date, false);

                FirebaseCrashlytics.getInstance().recordException(new Exception("handleMachineStartFailed - Bluetooth is turned off"));

                return;

            default:
                return;
        }
    }

    /**
     * Disconnects first. In WAITING_FOR_USER_RESPONSE, BLUETOOTH_CONNECTION_LOST or RETRY_VEND it
     * shows the price-error screen with only close, in UPDATE_RATE_COUNTERS with a failed count.
     * States that are already ending are not reported. Event 80005 is logged unless the vend was
     * skipped.
     */
    private void handleMachinePriceError(final int error) {
        SharedApplication application = SharedApplication.getInstance();

        Machine106 thatMachine = machine;

        Date date = new Date();

        Hashtable<String, String> additionalInformation = new Hashtable<>();

        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        if ((vendState.state != 8) && (vendState.state != 9) && (vendState.state != 14))
                        {
                            if ((vendState.state != 20) && (vendState.state != 15) &&
                                    (vendState.state != 24) && (vendState.state != 21))
                            {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                                        "Bluetooth machine price error (Error Code: %d, Unsupported Vend State: %s)",
                                        Integer.valueOf(error), vendState)));
                            }
                        } else
                        {
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                                    "Bluetooth machine price error (Error Code: %d)", Integer.valueOf(error))));

                            vendState = new VendState(20);

                            rateCountersUpdated = false;

                            setMessageText(R.string.start_blank);

                            // Three listed codes use a title without the number; every other code
                            // is shown in the title.
                            if ((error != 64289) && (error != 51238) && (error != 45085))
                            {
                                setTitleText(R.string.start_price_error_code_title, error);
                            } else
                            {
                                setTitleText(R.string.start_price_error_title);
                            }

                            setViewVisible(R.id.start_panel_price, false);
                            setViewVisible(R.id.start_button_close, true);
                            setViewVisible(R.id.start_button_cancel, false);
                            setViewVisible(R.id.start_button_retry, false);
                        }
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        if ((thatMachine != null) && !vendSkipped)
        {
            additionalInformation.put("ErrorCode", Integer.toString(error));
            additionalInformation.put("RSSI", Integer.toString(rssi));

            application.getUserSession().logVendEvent(thatMachine, date, 0.0, 80005,
                    false,
                    true,
                    additionalInformation);
        }
    }

    /**
     * A price failure while fetching goes to executeCannotStartMachineSession, which may fall back
     * to web service. In other states except the paused one it is only reported.
     */
    private void handleMachinePriceFailed() {
        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        if (vendState.state == 6)
                        {
                            startCannotStartThread();

                            return;
                        }

                        if (vendState.state != 24)
                        {
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(String.format(Locale.US,
                                    "Bluetooth machine price failed (Vend State: %s)", vendState)));
                        }
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * The reader session timed out while waiting for the user. The state becomes
     * BLUETOOTH_SESSION_TIMEOUT, the reader disconnects, then the retry screen shows in
     * RETRY_VEND. The second step checks for BLUETOOTH_SESSION_TIMEOUT again, so a cancel
     * meanwhile (which moves it to UPDATE_RATE_COUNTERS) keeps the screen from showing.
     */
    private void executeSessionTimeout() {
        final BooleanHolder success = new BooleanHolder(true);

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed() && vendState.state == 8)
                    {
                        vendState = new VendState(17);

                        return;
                    }

                    success.setValue(false);
                }
            });
        } finally
        {
            operationLock.close();
        }

        if (!success.getValue())
        {
            return;
        }

        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed() && vendState.state == 17)
                    {
                        setTitleText(R.string.start_blank);

                        setMessageText(R.string.start_session_timeout_message);

                        setProgressTimeout(false);

                        setViewVisible(R.id.start_panel_price, false);
                        setViewVisible(R.id.start_button_retry, true);
                        setViewVisible(R.id.start_button_cancel, true);
                        setViewVisible(R.id.start_button_close, false);

                        setViewEnabled(R.id.start_button_retry, true);
                        setViewEnabled(R.id.start_button_cancel, true);
                        setViewEnabled(R.id.start_button_close, true);

                        vendState = new VendState(14);
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * Last step of a normal exit: disconnect, save counters from rateCountersUpdated, mark
     * FINISHED, close the spinner shown by startRateCountersThread and navigate back.
     */
    private void executeUpdateRateCountersAndQuit() {
        releaseRateCounters();

        updateRateCounters(rateCountersUpdated);

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if (vendState.state == 20)
                {
                    vendState = new VendState(21);
                } else
                {
                    CommonUtils.reportError(String.format(Locale.US,
                            "executeUpdateRateCountersAndQuit - Unsupported vend state (%s)",
                            vendState));
                }

                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    dismissProgressDialog();
                    navigateBack();
                }
            }
        });
    }

    /**
     * Only a lost connection during WAITING_FOR_USER_RESPONSE is handled. It cancels the session,
     * moves to BLUETOOTH_CONNECTION_LOST behind a spinner, disconnects, then shows the
     * connection-lost screen unless the state changed meanwhile.
     */
    private void executeConnectionLost() {
        SharedApplication application = SharedApplication.getInstance();

        final BooleanHolder shouldContinue = new BooleanHolder();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if (vendState.state == 8)
                    {
                        application.getDataStore().cancelMachineSession();

                        vendState = new VendState(9);

                        shouldContinue.setValue(true);

                        if ((getActivity() != null) && !getActivity().isDestroyed())
                        {
                            showProgressDialog();
                        }
                    }
                }
            });
        } finally
        {
            operationLock.close();
        }

        if (!shouldContinue.getValue())
        {
            return;
        }

        releaseRateCounters();

        CommonUtils.awaitUninterruptibly(operationLock);
        try
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        dismissProgressDialog();

                        if (vendState.state == 9)
                        {
                            showConnectionLostState();
                        }

                        return;
                    }

                    vendState = new VendState(21);
                }
            });
        } finally
        {
            operationLock.close();
        }
    }

    /**
     * The reader could not open a session. After a disconnect, web service is used if supported;
     * otherwise the cannot-start screen shows in RETRY_GET_VEND_PRICE with method NONE, where
     * retry reconnects.
     */
    private void executeCannotStartMachineSession() {
        final BooleanHolder bluetoothVendSupported = new BooleanHolder(false);
        final BooleanHolder webVendSupported = new BooleanHolder(false);
        final BooleanHolder handledUi = new BooleanHolder(true);

        releaseRateCounters();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                checkVendCapabilities(bluetoothVendSupported, webVendSupported);
            }
        });

        if (cancelRequested)
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    finishVend();
                }
            });

            return;
        }

        if (webVendSupported.getValue())
        {
            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        // Cancel stays disabled if a cancel has already been requested, while the
                        // web-service fetch still runs and then finishes.
                        showWebServiceConnectingState();

                        if (cancelRequested)
                        {
                            setViewEnabled(R.id.start_button_cancel, false);
                        }
                    }
                }
            });

            executeGetVendPriceWebService();

            return;
        }

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                vendMethod = new VendMethod(0);

                if ((getActivity() != null) && !getActivity().isDestroyed() && !cancelRequested)
                {
                    showCannotStartSessionState();

                    return;
                }

                handledUi.setValue(false);
            }
        });

        if (!handledUi.getValue())
        {
            ThreadUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    if ((vendMethod.value != 1) && (vendMethod.value != 0))
                    {
                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US,
                                "executeCannotStartMachineSession - Unsupported vend method (%s) for vend state (%s)",
                                vendMethod,
                                vendState)));

                        return;
                    }

                    finishVend();
                }
            });
        }
    }

    /**
     * Shows the refunding message, then logs a negative charge of vendPrice unless the vend was
     * skipped, in which case refunded is false. After the minimum display time, the finished
     * screen offers retry.
     */
    private void executeRefund(final boolean showInstructions) {
        SharedApplication application = SharedApplication.getInstance();

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    setProgressTimeout(false);

                    setViewVisible(R.id.start_panel_price, false);

                    setMessageText(R.string.start_refunding_message);

                    setViewEnabled(R.id.start_button_cancel, false);

                    return;
                }

                vendState = new VendState(21);
            }
        });

        long now = System.currentTimeMillis();

        final boolean refunded = !vendSkipped && application.getUserSession().logBluetoothVend(machine, -vendPrice, new Date(), true, rssi);

        long delta = System.currentTimeMillis() - now;

        // Keep the refund message on screen for at least five seconds
        if (delta < 5000L)
        {
            try
            {
                Thread.sleep(5000L - delta);
            } catch (InterruptedException ie)
            {
                ie.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(ie);
            }
        }

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    showVendFinishedState(refunded, showInstructions);

                    return;
                }

                vendState = new VendState(21);
            }
        });
    }

    /**
     * Dismiss worker. It saves the counters as a failed vend, flushes pending transactions, marks
     * FINISHED and navigates back if the activity is alive. FINISHED is set even when detached,
     * which ends cleanupAfterDestroy's loop.
     */
    private void executeDismiss() {
        updateRateCounters(false);

        ThreadUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                FragmentActivity parentActivity = getActivity();

                if ((parentActivity != null) && !parentActivity.isDestroyed())
                {
                    parentActivity.getSupportFragmentManager().executePendingTransactions();
                }

                vendState = new VendState(21);

                if ((parentActivity != null) && !parentActivity.isDestroyed())
                {
                    navigateBack();
                }
            }
        });
    }

    /**
     * Each start method runs one execute method on a new named thread. Only the connection-lost
     * thread is kept in a field.
     */
    private void startInitializingThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeInitializing();
            }
        };

        thread.setName("Execute Initializing Thread");

        thread.start();
    }

    private void startPauseWaitThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executePauseWaitForUser();
            }
        };

        thread.setName("Execute Pause Wait For User Response Thread");

        thread.start();
    }

    private void startRateCountersThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeUpdateRateCountersAndQuit();
            }
        };

        // The spinner is shown on the calling thread before the worker starts, and
        // executeUpdateRateCountersAndQuit closes it.
        showProgressDialog();

        thread.setName("Execute Update Rate Counters and Quit Thread");

        thread.start();
    }

    private void startResumeThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeResume();
            }
        };

        thread.setName("Resume Thread");

        thread.start();
    }

    private void startVendThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeVend();
            }
        };

        thread.setName("Execute Vend Thread");

        thread.start();
    }

    private void startCycleCancelThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeCycleCancel();
            }
        };

        thread.setName("Execute Cycle Cancel Thread");

        thread.start();
    }

    private void startDisconnectBeforeRetryThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeDisconnectBeforeRetry();
            }
        };

        thread.setName("Execute Cycle Cancel Thread");

        thread.start();
    }

    private void startCannotStartThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeCannotStartMachineSession();
            }
        };

        thread.setName("Execute Cannot Start Machine Session Thread");

        thread.start();
    }

    private void startManagementCardThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                // managementCardData and lastStatusCode are read when the thread runs, not when it
                // is started.
                reportManagementCardResult(new Date(), managementCardData, lastStatusCode);
            }
        };

        thread.setName("Execute Report Management Card Data Result Thread");

        thread.start();
    }

    private void startGetVendPriceThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeGetVendPrice();
            }
        };

        thread.setName("Execute Get Vend Price Thread");

        thread.start();
    }

    private void startGetVendPriceCancelThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeGetVendPriceCancel();
            }
        };

        thread.setName("Execute Get Vend Price Cancel Thread");

        thread.start();
    }

    private void startInsufficientFundsThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeInsufficientFunds();
            }
        };

        thread.setName("Execute Insufficient Funds Thread");

        thread.start();
    }

    private void startConnectionLostThread() {
        (connectionLostThread = new Thread() {

            @Override
            public void run() {
                executeConnectionLost();
            }
        }).setName("Execute Connection Lost Thread");

        connectionLostThread.start();
    }

    private void joinConnectionLostThread() {
        // Blocks the calling thread until the earlier handler ends, then forgets it.
        Thread thread = connectionLostThread;

        if (thread != null)
        {
            try
            {
                thread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(e);
            }

            connectionLostThread = null;
        }
    }

    private void startDismissThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                executeDismiss();
            }
        };

        thread.setName("Dismiss Thread");

        thread.start();
    }

    private void startCleanupThread() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                cleanupAfterDestroy();
            }
        };

        thread.setName("Fragment Destroyed Cleanup Thread");

        thread.start();
    }

    /**
     * Web-service price display, chosen by busy (vendReady) and active (vendActive). Busy but not
     * active ends in UPDATE_RATE_COUNTERS with only close visible. Busy and active shows the
     * top-off figures. Idle shows the base minutes and price, and standard dryers show no price.
     * The start button is shown on every path that does not return early.
     */
    private void showVendPrices(Double price,
                                Double topoffAmount,
                                int minutes,
                                int topoffMinuteCount,
                                boolean active,
                                boolean busy) {

        SharedApplication application = SharedApplication.getInstance();

        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);

        ((Button) dialog.findViewById(R.id.start_button_start)).setText(R.string.start_button_start_text);

        setTitleText(R.string.start_blank);

        // Zero minutes hides the minute text and quantity buttons and uses the confirm title;
        // later branches may change both.
        if (minutes == 0)
        {
            setViewVisible(R.id.start_text_minutes, false);
            setViewVisible(R.id.start_button_more, false);
            setViewVisible(R.id.start_button_less, false);
            setTitleText(R.string.start_confirm_title);
        } else
        {
            setViewVisible(R.id.start_text_minutes, true);
            setTitleText(R.string.start_confirm_time_title);
        }

        setViewVisible(R.id.start_panel_price, true);

        if (busy && !active)
        {
            rateCountersUpdated = false;

            setTitleText(R.string.start_cannot_start_now_title);

            setViewVisible(R.id.start_panel_price, false);
            setViewVisible(R.id.start_button_close, true);
            setViewVisible(R.id.start_button_cancel, false);

            setViewEnabled(R.id.start_button_close, true);

            vendState = new VendState(20);

            return;
        }

        if (busy && active)
        {
            // Alt-capable machines hide the price panel and use the add-time title; others show
            // the minute and amount texts with the add-cycle title.
            if (!machine.IsAltStatePossible)
            {
                setViewVisible(R.id.start_text_minutes, true);
                setViewVisible(R.id.start_text_amount, true);

                if (vendQuantity > 0)
                {
                    setViewEnabled(R.id.start_button_less, true);
                } else
                {
                    setViewEnabled(R.id.start_button_less, false);
                }

                if (vendQuantity >= application.getUserSession().getMaxTopoffQuantity())
                {
                    setViewEnabled(R.id.start_button_more, false);
                } else
                {
                    setViewEnabled(R.id.start_button_more, true);
                }

                if ((topoffPrice == vendPrice) &&
                        (topoffMinutes == vendMinutes))
                {
                    setViewVisible(R.id.start_button_more, true);
                    setViewVisible(R.id.start_button_less, true);
                }

                setTitleText(R.string.start_add_cycle_title);

                setViewVisible(R.id.start_button_more, false);
                setViewVisible(R.id.start_button_less, false);
            } else
            {
                setViewVisible(R.id.start_panel_price, false);

                setTitleText(R.string.start_add_time_title);
            }

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_extra_minutes, topoffMinuteCount));

            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(topoffAmount));
        } else if (!busy && !active)
        {
            // Idle and not purchasable: base minutes with the quantity buttons hidden.
            setViewVisible(R.id.start_text_minutes, true);
            setViewVisible(R.id.start_text_amount, true);
            setViewVisible(R.id.start_button_more, false);
            setViewVisible(R.id.start_button_less, false);

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_minutes_short, minutes));

            // 0.01 marks a price that is not available
            if (price.doubleValue() != 0.01)
            {
                if (!MachineTypes.isStandardDryer(machine.SetupType, machine.BasePrice))
                {
                    setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));
                } else
                {
                    setViewVisible(R.id.start_text_minutes, false);
                    setViewVisible(R.id.start_text_amount, false);
                    setViewVisible(R.id.start_panel_price, false);

                    setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(0.0));

                    setTitleText(R.string.start_start_dryer_title);
                }
            } else
            {
                setTextWithFormat(R.id.start_text_amount, R.string.start_price_on_machine);
            }
        } else if (!busy && active)
        {
            // Idle and purchasable: base minutes and price. less is enabled above zero units, and
            // more below the session maximum.
            setViewVisible(R.id.start_text_minutes, true);
            setViewVisible(R.id.start_text_amount, true);
            setViewVisible(R.id.start_button_more, true);
            setViewVisible(R.id.start_button_less, true);

            if (vendQuantity > 0)
            {
                setViewEnabled(R.id.start_button_less, true);
            } else
            {
                setViewEnabled(R.id.start_button_less, false);
            }

            if (vendQuantity >= application.getUserSession().getMaxTopoffQuantity())
            {
                setViewEnabled(R.id.start_button_more, false);
            } else
            {
                setViewEnabled(R.id.start_button_more, true);
            }

            setTextViewText(R.id.start_text_minutes, getString(R.string.start_minutes_short, minutes));

            if (price.doubleValue() != 0.01)
            {
                setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));

                if (machine.IsAltStatePossible)
                {
                    setViewVisible(R.id.start_button_more, false);
                    setViewVisible(R.id.start_button_less, false);
                }
            } else
            {
                setTextWithFormat(R.id.start_text_amount, R.string.start_price_on_machine);

                setViewVisible(R.id.start_button_more, false);
                setViewVisible(R.id.start_button_less, false);
            }

            setViewVisible(R.id.start_button_more, false);
            setViewVisible(R.id.start_button_less, false);
        }

        setViewVisible(R.id.start_button_start, true);

        // With zero base and top-off minutes, the full-cycle wording replaces the minute count.
        if ((minutes == 0) &&
                (topoffMinuteCount == 0))
        {
            setTextViewText(R.id.start_text_minutes, getString(R.string.start_full_cycle));
        }

        // Washer-dryers always end with this title and with R.id.start_panel_price hidden.
        if (MachineTypes.isWasherDryer(machine.SetupType))
        {
            setViewVisible(R.id.start_panel_price, false);

            setTitleText(R.string.start_add_time_title);
        }
    }

    /**
     * Bluetooth pre-topoff layout. A running machine with no units chosen preselects one if the
     * balance covers it. less is enabled above zero; more is disabled past 120 minutes or when one
     * more unit would exceed the balance, counting base plus units when idle and units only when
     * running. E.g. running, unit 0.50, quantity 1, balance 0.80: the next 1.00 exceeds 0.80, so
     * more is disabled.
     */
    private void showPreTopoffControls() {
        if (vendReady && vendQuantity == 0)
        {
            double unitCost = preTopoffUnitPrice;

            CardInformation cardInformation = SharedApplication.getInstance().getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (unitCost <= cardInformation.Balance)
            {
                vendQuantity = 1;
            }
        }

        setViewVisible(R.id.start_text_minutes, true);
        setViewVisible(R.id.start_text_amount, true);
        setViewVisible(R.id.start_button_more, true);
        setViewVisible(R.id.start_button_less, true);
        setViewVisible(R.id.start_panel_price, true);
        setViewVisible(R.id.start_button_start, false);

        setViewEnabled(R.id.start_button_less, vendQuantity > 0);

        if (preTopoffMinutes + preTopoffUnitMinutes * vendQuantity > 120)
        {
            setViewEnabled(R.id.start_button_more, false);
        }

        if (!vendReady)
        {
            double nextTotalCost = preTopoffPrice + preTopoffUnitPrice * (vendQuantity + 1);

            CardInformation cardInformation = SharedApplication.getInstance().getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (nextTotalCost > cardInformation.Balance)
            {
                setViewEnabled(R.id.start_button_more, false);
            }
        } else
        {
            double nextTotalCost = preTopoffUnitPrice * (vendQuantity + 1);

            CardInformation cardInformation = SharedApplication.getInstance().getUserSession().getCardInformation();
            Objects.requireNonNull(cardInformation);

            if (nextTotalCost > cardInformation.Balance)
            {
                setViewEnabled(R.id.start_button_more, false);
            }
        }

        // updateVendDisplayTotals both draws the totals and sets totalCost for the charge.
        updateVendDisplayTotals();
    }

    /**
     * Bluetooth price display. A negative price, or a busy machine that cannot take a vend, ends
     * in EXECUTING_QUIT: cannot-start shows for three seconds on a worker, then the dialog
     * finishes. A busy, purchasable machine shows top-off or per-start wording. An idle plain
     * machine shows the price after a balance check, and an idle alt-capable one shows full-cycle
     * wording. priceAvailable false always replaces the amount text.
     */
    private void showVendConfirmation(Double price, int minutes, boolean active, boolean busy, boolean priceAvailable) {
        SharedApplication application = SharedApplication.getInstance();

        setTitleText(R.string.start_blank);

        setViewVisible(R.id.start_button_more, false);
        setViewVisible(R.id.start_button_less, false);
        setViewVisible(R.id.start_text_minutes, false);
        setViewVisible(R.id.start_text_amount, false);
        setViewVisible(R.id.start_button_start, false);

        // For alt-capable machines other than washer-dryers, R.id.start_panel_price is shown only when both
        // halves are available and either both idle or both finished with no time left.
        if (!machine.IsAltStatePossible)
        {
            setViewVisible(R.id.start_panel_price, true);
        } else if (MachineTypes.isWasherDryer(machine.SetupType))
        {
            setViewVisible(R.id.start_panel_price, false);
        } else
        {
            setViewVisible(R.id.start_panel_price, false);

            if (!machine.isStateOverThreshold() &&
                    !machine.isAltOverThreshold())
            {
                if (!machine.IsBusy &&
                        !machine.IsAltBusy)
                {
                    setViewVisible(R.id.start_panel_price, true);
                } else if (machine.isStateUnderThreshold() &&
                        machine.isAltUnderThreshold() &&
                        (machine.getMinutesRemaining() <= 0) &&
                        (machine.getAltMinutesRemaining() <= 0))
                {
                    setViewVisible(R.id.start_panel_price, true);
                }
            }
        }

        if (price < 0.0)
        {
            setTitleText(R.string.start_cannot_start_now_title);
            setMessageText(R.string.start_cannot_start_closing_message);
            setViewVisible(R.id.start_panel_price, false);

            vendState = new VendState(15);

            // Disconnects, keeps the closing message for three seconds, then finishes on the main
            // thread.
            Thread thread = new Thread() {

                @Override
                public void run() {
                    releaseRateCounters();

                    try
                    {
                        Thread.sleep(3000L);
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    ThreadUtils.postAndWait(new Runnable() {

                        @Override
                        public void run() {
                            finishVend();
                        }
                    });
                }
            };

            thread.setName("Execute Quit Thread");

            thread.start();

            return;
        }

        if (busy &&
                !active)
        {
            setTitleText(R.string.start_cannot_start_now_title);
            setMessageText(R.string.start_blank);
            setViewVisible(R.id.start_panel_price, false);

            vendState = new VendState(15);

            Thread thread = new Thread() {

                @Override
                public void run() {
                    releaseRateCounters();

                    try
                    {
                        Thread.sleep(3000L);
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    ThreadUtils.postAndWait(new Runnable() {

                        @Override
                        public void run() {
                            finishVend();
                        }
                    });
                }
            };

            thread.setName("Execute Quit Thread");

            thread.start();

            return;
        }

        if (busy &&
                active)
        {
            setViewVisible(R.id.start_text_minutes, true);
            setViewVisible(R.id.start_text_amount, true);

            // Plain dryers put the minutes in the title, with choose wording when pre-topoff is
            // on; a price of zero or less hides the price panel.
            if (MachineTypes.isDryer(machine.SetupType) &&
                    !machine.IsAltStatePossible)
            {
                if (price > 0.0)
                {
                    setTextViewText(R.id.start_text_minutes, getString(R.string.start_per_start));

                    setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));
                } else
                {
                    setTextViewText(R.id.start_text_minutes, "");
                    setTextViewText(R.id.start_text_amount, "");
                    setViewVisible(R.id.start_panel_price, false);
                }

                if (!preTopoffEnabled)
                {
                    if (minutes > 0)
                    {
                        setTitleText(R.string.start_ready_dryer_minutes_title, minutes);
                    } else
                    {
                        setTitleText(R.string.start_ready_dryer_title);
                    }
                } else if (minutes > 0)
                {
                    setTitleText(R.string.start_choose_dryer_time_minutes_title, minutes);
                } else
                {
                    setTitleText(R.string.start_choose_dryer_time_title);
                }
            } else if (price > 0.0)
            {
                setTextViewText(R.id.start_text_minutes, getString(R.string.start_full_cycle));

                setTitleText(R.string.start_ready_title);

                setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));
            } else
            {
                setTitleText(R.string.start_ready_title);

                setViewVisible(R.id.start_panel_price, false);

                setTextViewText(R.id.start_text_amount, "");
            }
        } else if (!busy)
        {
            setTitleText(R.string.start_ready_title);

            setViewVisible(R.id.start_text_minutes, minutes > 0);
            setViewVisible(R.id.start_text_amount, true);

            if (!machine.IsAltStatePossible)
            {
                // 0.01 and 0.0 both skip the balance check; then only the minutes are shown, if
                // any.
                if ((price.doubleValue() != 0.01) &&
                        (price.doubleValue() != 0.0))
                {
                    double amount = price;

                    CardInformation cardInformation = application.getUserSession().getCardInformation();
                    Objects.requireNonNull(cardInformation);

                    // Insufficient balance hides the figures but keeps the state.
                    // onMachineDeductFunds checks the balance again before charging.
                    if (amount <= cardInformation.Balance)
                    {
                        if (minutes > 0)
                        {
                            setTextViewText(R.id.start_text_minutes, getString(R.string.start_minutes_long, minutes));

                            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));

                            setViewVisible(R.id.start_text_minutes, true);
                        } else
                        {
                            setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));

                            setViewVisible(R.id.start_text_minutes, false);
                        }

                        setTitleText(R.string.start_ready_title);

                        setMessageText(R.string.start_press_start_message);

                        setViewVisible(R.id.start_panel_price, true);
                        setViewVisible(R.id.start_text_amount, true);
                    } else
                    {
                        setTitleText(R.string.start_insufficient_funds_title);

                        setMessageText(R.string.start_insufficient_funds_message);

                        setViewVisible(R.id.start_panel_price, false);
                        setViewVisible(R.id.start_text_minutes, false);
                        setViewVisible(R.id.start_text_amount, false);
                    }
                } else if (minutes > 0)
                {
                    setTextViewText(R.id.start_text_minutes, getString(R.string.start_minutes_short, minutes));

                    setTextViewText(R.id.start_text_amount, "");
                } else
                {
                    setViewVisible(R.id.start_panel_price, false);
                    setViewVisible(R.id.start_text_minutes, false);
                    setViewVisible(R.id.start_text_amount, false);
                }
            } else
            {
                // Alt-capable idle machines always show full-cycle wording, with the price or the
                // on-machine text.
                setTextViewText(R.id.start_text_minutes, getString(R.string.start_full_cycle));

                if ((price.doubleValue() != 0.01) &&
                        (price.doubleValue() != 0.0))
                {
                    setTextViewText(R.id.start_text_amount, CommonUtils.formatCurrency(price));
                } else
                {
                    setTextWithFormat(R.id.start_text_amount, R.string.start_price_on_machine);
                }
            }
        }

        if (!priceAvailable)
        {
            setTextWithFormat(R.id.start_text_amount, R.string.start_price_unavailable);
        }
    }

    private void showConnectionLostState() {
        setProgressTimeout(false);

        // The first time, the move-closer picture with its own retry button; later times, the
        // plain retry and cancel. The state ends in RETRY_VEND.
        if (showingMoveCloserInstructions)
        {
            showingMoveCloserInstructions = false;

            setTitleText(R.string.start_connection_lost_closer_title);

            setViewVisible(R.id.start_image_move_closer, true);
            setViewVisible(R.id.start_button_retry_closer, true);
        } else
        {
            setTitleText(R.string.start_connection_lost_title);

            setViewVisible(R.id.start_button_retry, true);

            setViewEnabled(R.id.start_button_cancel, true);
        }

        setMessageText(R.string.start_connection_lost_message);

        setViewVisible(R.id.start_panel_price, false);

        vendState = new VendState(14);
    }

    private void showCannotStartSessionState() {
        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, false);

        // Same first-time move-closer pattern; the state ends in RETRY_GET_VEND_PRICE, where retry
        // reconnects.
        if (showingMoveCloserInstructions)
        {
            showingMoveCloserInstructions = false;

            setTitleText(R.string.start_cannot_start_session_closer_title);

            setViewVisible(R.id.start_image_move_closer, true);
            setViewVisible(R.id.start_button_retry_closer, true);
        } else
        {
            setTitleText(R.string.start_cannot_start_session_title);

            setViewVisible(R.id.start_button_retry, true);
        }

        setMessageText(R.string.start_blank);

        setViewEnabled(R.id.start_button_cancel, true);

        vendState = new VendState(7);
    }

    private void showConnectFailedState() {
        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, false);

        // Shows the GATT code in the title and ends the move-closer sequence.
        setTitleText(R.string.start_connect_failed_title, connectErrorCode);

        showingMoveCloserInstructions = false;

        setViewVisible(R.id.start_button_retry, true);

        setMessageText(R.string.start_blank);

        setViewEnabled(R.id.start_button_cancel, true);

        vendState = new VendState(7);
    }

    private void showConnectErrorState() {
        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, false);

        // These connect errors offer no retry: close only, in FINISHED.
        setTitleText(R.string.start_connect_error_title);

        setMessageText(R.string.start_blank);

        showingMoveCloserInstructions = false;

        setViewVisible(R.id.start_button_retry, false);
        setViewVisible(R.id.start_button_cancel, false);
        setViewVisible(R.id.start_button_close, true);

        setViewEnabled(R.id.start_button_close, true);

        vendState = new VendState(21);
    }

    private void showDeviceNotFoundState() {
        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, false);

        // Same first-time move-closer pattern as the connection-lost screen.
        if (showingMoveCloserInstructions)
        {
            showingMoveCloserInstructions = false;

            setTitleText(R.string.start_device_not_found_closer_title);

            setViewVisible(R.id.start_image_move_closer, true);
            setViewVisible(R.id.start_button_retry_closer, true);
        } else
        {
            setTitleText(R.string.start_device_not_found_title);

            setViewVisible(R.id.start_button_retry, true);
        }

        setMessageText(R.string.start_blank);

        setViewEnabled(R.id.start_button_cancel, true);

        vendState = new VendState(7);
    }

    private void showVendNotAcknowledged(BluetoothReader.CyclePriceResult result) {
        setProgressTimeout(false);

        setViewVisible(R.id.start_progress_connecting, false);

        // The title shows the result code from the failed price inquiry.
        setTitleText(R.string.start_price_not_acknowledged_title, result.code);

        showingMoveCloserInstructions = false;

        setViewVisible(R.id.start_button_retry, true);

        setMessageText(R.string.start_blank);

        setViewEnabled(R.id.start_button_cancel, true);

        vendState = new VendState(7);
    }

    private void showVendFinishedState(boolean refunded, boolean showInstructions) {
        setProgressTimeout(false);

        // The move-closer variant appears only when the caller asks for instructions and it has
        // not been shown yet.
        if (showInstructions &&
                showingMoveCloserInstructions)
        {
            showingMoveCloserInstructions = false;

            setMessageText(refunded ? R.string.start_not_started_refunded_closer_message : R.string.start_not_started_closer_message);

            setViewVisible(R.id.start_image_move_closer, true);
            setViewVisible(R.id.start_button_retry_closer, true);
        } else
        {
            setMessageText(refunded ? R.string.start_not_started_refunded_message : R.string.start_not_started_message);

            setViewVisible(R.id.start_button_retry, true);
        }

        setViewEnabled(R.id.start_button_cancel, true);
        setViewEnabled(R.id.start_button_close, true);

        // RETRY_VEND with method BLUETOOTH makes retry reconnect from the price fetch.
        vendState = new VendState(14);
    }

    /**
     * Called after each successful web-service start. With units left, it decrements vendQuantity
     * and starts executeVend again, so quantity 2 makes three starts in all. At zero, machines
     * other than standard dryers record the new state with a pocket track (3 for plain, 1 or 0 by
     * the half's SplitIsAlt, 2 for an unsplit alt machine) and move to UPDATE_RATE_COUNTERS as a
     * success. Standard dryers reset the helper and finish.
     */
    private void completeWebVend() {
        int quantity = vendQuantity;

        if (quantity <= 0)
        {
            setViewVisible(R.id.start_button_cancel, false);
            setViewVisible(R.id.start_button_close, true);

            setViewEnabled(R.id.start_button_close, true);

            if (!MachineTypes.isStandardDryer(machine.SetupType, machine.BasePrice))
            {
                vendState = new VendState(20);

                MachineHelper.PocketTrack cycleSelection;

                if (!machine.IsAltStatePossible)
                {
                    cycleSelection = new MachineHelper.PocketTrack(3);
                } else if (machine instanceof SplitMachine)
                {
                    SplitMachine splitMachine = (SplitMachine) machine;

                    cycleSelection = new MachineHelper.PocketTrack(!splitMachine.SplitIsAlt ? 1 : 0);
                } else
                {
                    cycleSelection = new MachineHelper.PocketTrack(2);
                }

                MachineHelper.setState(true, machine, cycleSelection, new MachineHelper.VendMethod(1));

                rateCountersUpdated = true;

                return;
            }

            vendState = new VendState(21);

            MachineHelper.reset(true);

            return;
        }

        // Each additional top-off is started as a separate vend
        vendQuantity = quantity - 1;

        setMessageText(R.string.start_adding_time_message);

        startVendThread();
    }

    /**
     * After a Bluetooth start the state defaults to FINISHED. A split machine whose half differs
     * from the chosen pocket swaps to the other half of its parent. The state is then recorded
     * (with the machine only when the data helper reports end of cycle), the management card
     * report starts if a card was sent, and a session that is not read-only moves to
     * UPDATE_RATE_COUNTERS as a success.
     */
    private void completeBluetoothVend() {
        SharedApplication application = SharedApplication.getInstance();

        vendState = new VendState(21);

        MachineHelper.PocketTrack cycleSelection;

        if (!machine.IsAltStatePossible)
        {
            cycleSelection = new MachineHelper.PocketTrack(3);
        } else
        {
            if (machine instanceof SplitMachine)
            {
                SplitMachine splitMachine = (SplitMachine) machine;

                if (splitMachine.SplitIsAlt && !splitIsAlt)
                {
                    Machine106 parentMachine = findSplitMachineBySerial();

                    if (parentMachine != null)
                    {
                        machine = (Machine106) MachineSplitter.splitMachine(parentMachine).get(1);
                    }
                } else if (!splitMachine.SplitIsAlt && splitIsAlt)
                {
                    Machine106 parentMachine = findSplitMachineBySerial();

                    if (parentMachine != null)
                    {
                        machine = (Machine106) MachineSplitter.splitMachine(parentMachine).get(0);
                    }
                }
            }

            // Pocket track 1 for top, 0 for bottom, matching the split index used above.
            cycleSelection = new MachineHelper.PocketTrack(!splitIsAlt ? 1 : 0);
        }

        MachineHelper.setState(true,
                application.getDataHelper().isEndOfCycle() ? machine : null,
                cycleSelection,
                new MachineHelper.VendMethod(2));

        if (hasManagementData)
        {
            startManagementCardThread();
        }

        if (!application.getUserSession().isReadOnlySession())
        {
            rateCountersUpdated = true;

            vendState = new VendState(20);
        }
    }

    /**
     * If getActivity() is null the state stays FINISHED. If getActivity() passes the RESUMED check, the rate
     * counters run under UPDATE_RATE_COUNTERS. Otherwise EXECUTE_DISMISS is left for the next
     * advanceVendState.
     */
    private void finishVend() {
        // A finish through here never counts as a success, so the next save resets the counter.
        rateCountersUpdated = false;

        vendState = new VendState(21);

        if (getActivity() != null)
        {
            if (getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            {
                vendState = new VendState(20);

                startRateCountersThread();

                return;
            }

            vendState = new VendState(22);
        }
    }

    /**
     * Records the start with the session and shows the started screen. When the machine is
     * alt-capable and no pocket was reported, a dialog asks top or bottom and this worker waits on
     * selectionLatch; if the dialog is detached the latch opens at once and splitIsAlt becomes
     * false. For split machines the parent is updated and machine becomes the matching half.
     */
    private void logMachineStart(UserSession.MachineState state, int minutes, Date date, boolean altCycle) {
        SharedApplication application = SharedApplication.getInstance();

        Machine106 currentMachine = machine;

        // Ask the user for the cycle when the machine did not report it in time
        if (currentMachine.IsAltStatePossible && !waitTimer.awaitTimeout(1L))
        {
            final BooleanHolder altSelected = new BooleanHolder(false);

            final BooleanLatch selectionLatch = new BooleanLatch(false);

            ThreadUtils.postAndWait(new Runnable() {

                @Override
                public void run() {
                    if ((getActivity() != null) && !getActivity().isDestroyed())
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder.setMessage(R.string.start_choose_pocket_message);
                        alertDialogBuilder.setTitle(R.string.start_choose_pocket_title);

                        // The positive button picks the bottom (alt) pocket, the negative button
                        // the top.
                        alertDialogBuilder.setPositiveButton(R.string.start_button_bottom, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                altSelected.setValue(true);

                                selectionLatch.open();
                            }
                        });

                        alertDialogBuilder.setNegativeButton(R.string.start_button_top, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                altSelected.setValue(false);

                                selectionLatch.open();
                            }
                        });

                        alertDialogBuilder.setCancelable(false);

                        alertDialogBuilder.create().show();

                        return;
                    }

                    selectionLatch.open();
                }
            });

            selectionLatch.await();

            splitIsAlt = altSelected.getValue();
        }

        // If the split machine's parent is not in the list, nothing is recorded, but the started
        // screen still shows.
        Machine106 thatMachine = machine instanceof SplitMachine ? findSplitMachineBySerial() : currentMachine;

        if (thatMachine != null)
        {
            application.getUserSession().updateMachineStarted(thatMachine, state, minutes, date, splitIsAlt);

            if (machine instanceof SplitMachine)
            {
                machine = (Machine106) MachineSplitter.splitMachine(thatMachine).get(!splitIsAlt ? 1 : 0);
            }
        }

        ThreadUtils.postAndWait(new Runnable() {

            @Override
            public void run() {
                if ((getActivity() != null) && !getActivity().isDestroyed())
                {
                    vendStarted = true;

                    if (!altCycle)
                    {
                        setMessageText(R.string.start_machine_started_message);
                    } else
                    {
                        setMessageText(R.string.start_machine_started_alt_message);
                    }

                    setProgressTimeout(false);

                    setViewVisible(R.id.start_image_started, true);
                    setViewVisible(R.id.start_panel_price, false);
                    setViewVisible(R.id.start_button_cancel, false);
                    setViewVisible(R.id.start_button_close, true);

                    // Cancel is enabled but hidden; close is the only visible way out.
                    setViewEnabled(R.id.start_button_cancel, true);
                    setViewEnabled(R.id.start_button_close, true);

                    completeBluetoothVend();

                    return;
                }

                vendState = new VendState(21);
            }
        });
    }

    private void reportManagementCardResult(Date date, byte[] cardData, int statusCode) {
        SharedApplication.getInstance().getUserSession().reportManagementCardResult(machine, date, cardData, statusCode);
    }

    private void navigateBack() {
        // Navigation goes through SafeCalls with this fragment's NavController, and only while the
        // activity is alive.
        if ((getActivity() != null) && !getActivity().isDestroyed())
        {
            SafeCalls.showSafely(NavHostFragment.findNavController(this));
        }
    }

    /**
     * Notice only: OK ends the vend as cannot-start in FINISHED.
     */
    private void showBluetoothPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

        alertDialogBuilder.setMessage(R.string.start_bluetooth_permission_message);
        alertDialogBuilder.setTitle(R.string.start_bluetooth_permission_title);

        alertDialogBuilder.setPositiveButton(R.string.start_button_ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setTitleText(R.string.start_cannot_start_title);
                setMessageText(R.string.start_cannot_start_message);

                setViewVisible(R.id.start_progress_connecting, false);
                setViewVisible(R.id.start_button_cancel, false);
                setViewVisible(R.id.start_button_close, true);

                setViewEnabled(R.id.start_button_close, true);

                vendState = new VendState(21);

                machine = null;
            }
        });

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }

    /**
     * Restart starts the adapter off-and-on cycle in registerBluetoothStateReceiver. Cancel ends
     * as cannot-start.
     */
    private void showBluetoothDisabledDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

        alertDialogBuilder.setMessage(R.string.start_bluetooth_restart_message);
        alertDialogBuilder.setTitle(R.string.start_bluetooth_restart_title);

        alertDialogBuilder.setPositiveButton(R.string.start_button_restart_bluetooth, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                registerBluetoothStateReceiver();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.start_button_cancel_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setTitleText(R.string.start_cannot_start_title);
                setMessageText(R.string.start_cannot_start_message);

                setViewVisible(R.id.start_progress_connecting, false);
                setViewVisible(R.id.start_button_cancel, false);
                setViewVisible(R.id.start_button_close, true);

                setViewEnabled(R.id.start_button_close, true);

                vendState = new VendState(21);

                machine = null;
            }
        });

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }

    /**
     * Shown when the restart cannot run or has to stop: the connect permission is missing, or
     * there is no adapter.
     */
    private void showBluetoothDisabledDialog2() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

        alertDialogBuilder.setMessage(R.string.start_bluetooth_restart_failed_message);
        alertDialogBuilder.setTitle(R.string.start_bluetooth_restart_failed_title);

        alertDialogBuilder.setPositiveButton(R.string.start_button_ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setTitleText(R.string.start_cannot_start_title);
                setMessageText(R.string.start_cannot_start_message);

                setViewVisible(R.id.start_progress_connecting, false);
                setViewVisible(R.id.start_button_cancel, false);
                setViewVisible(R.id.start_button_close, true);

                setViewEnabled(R.id.start_button_close, true);

                vendState = new VendState(21);

                machine = null;
            }
        });

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }

    /**
     * Restarts Bluetooth. It shows connecting, registers a receiver for adapter state changes and
     * disables the adapter. The receiver enables it again on STATE_OFF, and on STATE_ON it
     * unregisters and resumes from EXECUTE_GET_VEND_PRICE. On Android 12 and later without
     * BLUETOOTH_CONNECT, or with no adapter, the restart-failed dialog shows instead.
     */
    private void registerBluetoothStateReceiver() {
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ((action != null) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);

                    // The turning-on and turning-off states fall through with no action; only
                    // fully off and fully on are handled.
                    if (state != BluetoothAdapter.STATE_OFF)
                    {
                        if (state == BluetoothAdapter.STATE_ON)
                        {
                            context.unregisterReceiver(this);

                            if (getContext() != null)
                            {
                                // If the fragment is still attached, it resumes from
                                // EXECUTE_GET_VEND_PRICE, which reconnects.
                                showConnectingState();

                                vendState = new VendState(5);

                                startResumeThread();

                                return;
                            }

                            vendState = new VendState(21);

                            machine = null;
                        }
                    } else
                    {
                        // Without the connect permission the adapter cannot be enabled, so the
                        // restart stops with the failure dialog.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                                (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))
                        {
                            context.unregisterReceiver(this);

                            if (getContext() != null)
                            {
                                showBluetoothDisabledDialog2();

                                return;
                            }

                            vendState = new VendState(21);

                            machine = null;

                            return;
                        }

                        // Switch the adapter back on after it has been turned off
                        if (bluetoothAdapter != null)
                        {
                            bluetoothAdapter.enable();

                            return;
                        }

                        context.unregisterReceiver(this);

                        if (getContext() != null)
                        {
                            showBluetoothDisabledDialog2();

                            return;
                        }

                        vendState = new VendState(21);

                        machine = null;
                    }
                }
            }
        };

        // The receiver is built before this check, but it is never registered when the fragment is
        // detached.
        if (getContext() == null)
        {
            vendState = new VendState(21);
            machine = null;

            return;
        }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(requireContext());

        setTitleText(R.string.start_blank);

        setMessageText(R.string.start_connecting_message);

        setViewVisible(R.id.start_progress_connecting, false);
        setViewVisible(R.id.start_button_cancel, true);
        setViewVisible(R.id.start_button_close, false);

        setViewEnabled(R.id.start_button_cancel, false);

        int sdkVersion = Build.VERSION.SDK_INT;

        if ((sdkVersion >= Build.VERSION_CODES.S) &&
                (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))
        {
            showBluetoothDisabledDialog2();

            return;
        }

        if (bluetoothAdapter != null)
        {
            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU)
            {
                // On Android 13 and later the receiver is registered as not exported.
                requireContext().registerReceiver(bluetoothStateReceiver, bluetoothStateFilter, Context.RECEIVER_NOT_EXPORTED);
            } else
            {
                requireContext().registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
            }

            // Restart Bluetooth: the receiver turns it back on
            bluetoothAdapter.disable();

            return;
        }

        showBluetoothDisabledDialog2();
    }

    private BluetoothAdapter getBluetoothAdapter(Context context) {
        // Null when the Bluetooth service or adapter is absent.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null)
        {
            return null;
        }

        return bluetoothManager.getAdapter();
    }

    // Vend state codes; toString gives their names
    private static class VendState {
        /**
         * Immutable: each transition assigns a new instance, and the code compares the int code
         * rather than the object.
         */
        private final int state;

        @Override
        public String toString() {
            switch (state)
            {
                case 1:
                    return "Initialize";

                case 2:
                    return "Initializing";

                case 3:
                    return "EXECUTING_BLUETOOTH_MEDIATOR";

                case 4:
                    return "START_VEND";

                case 5:
                    return "EXECUTE_GET_VEND_PRICE";

                case 6:
                    return "EXECUTING_GET_VEND_PRICE";

                case 7:
                    return "RETRY_GET_VEND_PRICE";

                case 8:
                    return "WAITING_FOR_USER_RESPONSE";

                case 9:
                    return "BLUETOOTH_CONNECTION_LOST";

                case 10:
                    return "BLUETOOTH_CANNOT_VEND_MACHINE";

                case 11:
                    return "EXECUTING_VEND";

                case 12:
                    return "EXECUTING_MACHINE_STATUS_VEND";

                case 13:
                    return "DISCONNECT_BLUETOOTH_BEFORE_ALLOW_RETRY";

                case 14:
                    return "RETRY_VEND";

                case 15:
                    return "EXECUTING_QUIT";

                case 16:
                    return "EXECUTE_INSUFFICIENT_FUNDS";

                case 17:
                    return "BLUETOOTH_SESSION_TIMEOUT";

                case 18:
                    return "MACHINE_START_SUCCESSFUL";

                case 19:
                    return "MACHINE_START_FAILED";

                case 20:
                    return "UPDATE_RATE_COUNTERS";

                case 21:
                    return "FINISHED";

                case 22:
                    return "EXECUTE_DISMISS";

                case 23:
                    return "EXECUTING_DISMISS";

                case 24:
                    return "EXECUTING_PAUSE_WAITING_FOR_USER_RESPONSE";

                // Unknown codes print as their number.
                default:
                    return String.format(Locale.US, "%d", Integer.valueOf(state));
            }
        }

        private VendState(int state) {
            this.state = state;
        }
    }

    private static class VendMethod {
        /**
         * Value 0 is NONE, 1 is WEB_SERVICE and 2 is BLUETOOTH. The code compares the int
         * directly, and toString is used only in reports.
         */
        private final int value;

        @Override
        public String toString() {
            switch (value)
            {
                case 0:
                    return "NONE";

                case 1:
                    return "WEB_SERVICE";

                case 2:
                    return "BLUETOOTH";

                default:
                    return String.format(Locale.US, "%d", Integer.valueOf(value));
            }
        }

        private VendMethod(int value) {
            this.value = value;
        }
    }
}
