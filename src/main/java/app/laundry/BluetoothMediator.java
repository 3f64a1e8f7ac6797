/*
 * Runs a Fragment through a resumable sequence of checks for Bluetooth LE use: device support and
 * Bluetooth power, the GPS location source, the location permission, and on API 31 and up the
 * Bluetooth scan and connect permissions. advanceState starts from the current state code and
 * passes over each check that is already met. It stops at the first one that needs the user,
 * showing an AlertDialog or launching a permission or settings request and returning true, and it
 * returns false once the code reaches FINISHED. Dialog buttons and the six ActivityResult
 * callbacks registered in the constructor move the code onward, then either report through
 * MediatorHost.onFinished or call resumeMediator, which posts a call to the fragment's onResume.
 * saveState and restoreState carry the code across recreation, while the host supplies dialog
 * text, closes its own dialog, and through shouldShowRationale decides whether a refusal ends in a
 * dialog or ends quietly.
 */
package app.laundry;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.bluetooth.BluetoothReader;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

import java.util.Locale;

/**
 * One instance serves one Fragment and MediatorHost pair. Progress lives in state, the dialog this
 * object is showing lives in dialog, and the outcome for the host lives in promptAllowed. None of
 * these fields are synchronized; they are written from dialog clicks, result callbacks and
 * advanceState.
 */
public final class BluetoothMediator {

    /**
     * Start code, and the code that reset, the constructor and a successful enable-Bluetooth
     * result return to. Codes 1 to 27 are compared with ==. advanceState tests them in the order
     * of its if blocks, not in numeric order. saveState writes the raw int, so renumbering these
     * constants changes how an existing saved Bundle is read.
     */
    private static final int CHECK_BLUETOOTH_STATE = 1;
    /**
     * Set when the device lacks the BLE feature, or has no GPS feature, or BluetoothReader reports
     * BluetoothNotSupported, and host.shouldShowRationale() is false. While the code stays here,
     * advanceState shows the not-supported dialog again.
     */
    private static final int BLUETOOTH_NOT_SUPPORTED_PROMPT = 2;
    /**
     * Set when BluetoothReader reports BluetoothUnavailable and host.shouldShowRationale() is
     * false. The dialog's OK button leads to FINISHED.
     */
    private static final int BLUETOOTH_UNAVAILABLE_PROMPT = 3;

    // Bluetooth enabled logic
    private static final int ENABLE_BLUETOOTH = 4;
    /**
     * Entered from the turned-off dialog on API 31 and up when BLUETOOTH_CONNECT is not granted
     * and no rationale applies, or from the OK button of the matching rationale dialog. Only
     * enableConnectLauncher's callback moves the code on from here.
     */
    private static final int REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH = 5;
    /**
     * Set when the system says a BLUETOOTH_CONNECT rationale is due before Bluetooth is switched
     * on. The dialog's OK button moves to code 5 and launches the permission request.
     */
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE = 6;
    /**
     * Set when BLUETOOTH_CONNECT for enabling was refused and host.shouldShowRationale() is false.
     * The dialog's OK button sets promptAllowed to false and moves to FINISHED.
     */
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED = 7;
    /**
     * Yes/No prompt set when BluetoothReader reports BluetoothTurnedOff. Yes leads toward the
     * system enable request, and No ends the flow.
     */
    private static final int ENABLE_BLUETOOTH_PROMPT = 8;
    /**
     * Set when the system enable-Bluetooth activity returns anything but RESULT_OK and
     * host.shouldShowRationale() is false. The only way out is the OK button, which calls
     * onFinished.
     */
    private static final int SHOWING_BLUETOOTH_ENABLED_REQUIRED = 9;

    // Location source (GPS) enabled logic
    private static final int ENABLE_LOCATION_SOURCE = 10;
    /**
     * Set when Bluetooth is on but the GPS provider is disabled. Yes moves to
     * ENABLE_LOCATION_SOURCE and opens the location source settings screen.
     */
    private static final int ENABLE_LOCATION_SOURCE_PROMPT = 11;
    /**
     * Set when the location settings screen returns with the GPS provider still disabled and
     * host.shouldShowRationale() is false.
     */
    private static final int SHOWING_LOCATION_ENABLED_REQUIRED = 12;

    // Location permissions logic
    private static final int CHECK_LOCATION_PERMISSIONS = 13;
    /**
     * Held while locationLauncher's request is pending. It is left by the granted or denied branch
     * of that callback.
     */
    private static final int REQUESTING_LOCATION_PERMISSIONS = 14;
    /**
     * Rationale state for ACCESS_COARSE_LOCATION, which getLocationPermission returns below API
     * 29.
     */
    private static final int SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE = 15;
    /**
     * Rationale state for ACCESS_FINE_LOCATION, which getLocationPermission returns on API 29 and
     * up. Both rationale dialogs relaunch the same request on OK.
     */
    private static final int SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE = 16;
    /**
     * Final refusal state for the coarse permission. Which of codes 17 and 18 is chosen depends
     * only on the SDK level through getLocationPermission.
     */
    private static final int SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED = 17;
    /**
     * Final refusal state for the fine permission. For example, on API 33 a denial with
     * host.shouldShowRationale() false lands here rather than on 17.
     */
    private static final int SHOWING_FINE_LOCATION_PERMISSION_REQUIRED = 18;

    // Bluetooth scan permissions logic
    private static final int CHECK_BLUETOOTH_SCAN_PERMISSIONS = 19;
    /**
     * Only reachable on API 31 and up. Below that, CHECK_BLUETOOTH_SCAN_PERMISSIONS passes
     * straight through.
     */
    private static final int REQUESTING_BLUETOOTH_SCAN_PERMISSIONS = 20;
    /**
     * Its dialog's OK relaunches the scan request and leaves promptAllowed unchanged.
     */
    private static final int SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE = 21;
    /**
     * Reached when the scan permission was denied and host.shouldShowRationale() is false. OK sets
     * promptAllowed to false and calls onFinished.
     */
    private static final int SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED = 22;

    // Bluetooth connect permissions logic
    private static final int CHECK_BLUETOOTH_CONNECT_PERMISSIONS = 23;
    /**
     * The last pending request in the chain. A grant moves straight to FINISHED.
     */
    private static final int REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS = 24;
    /**
     * Its dialog's OK moves back to code 24 and launches the connect request again.
     */
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE = 25;
    /**
     * Reached when the connect permission was denied and host.shouldShowRationale() is false. OK
     * calls onFinished.
     */
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED = 26;

    /**
     * Terminal code. advanceState returns false here, and only reset or restoreState leave it.
     */
    private static final int FINISHED = 27;

    /**
     * The AlertDialog this mediator is showing, or null. advanceState builds a new one only when
     * this is null, and every button handler sets it back to null. That stops the same instance
     * from stacking copies, while a freshly created instance after restoreState shows the dialog
     * again.
     */
    private AlertDialog dialog;
    /**
     * Supplies the activity for dialogs and permission checks and owns the six launchers. release
     * sets it to null, after which resumeFragment does nothing.
     */
    private Fragment fragment;

    /**
     * Receives the outcome through onFinished and onCancel, and supplies dialog resources and the
     * shouldShowRationale switch that picks between a dialog and a quiet finish.
     */
    private MediatorHost host;
    /**
     * Current step. It is always replaced with a new MediatorState, since code is final.
     */
    private MediatorState state;

    /**
     * Starts true and is set true again by reset. It turns false on most refusal, unsupported or
     * No paths, but not when a permission is simply granted or a rationale is acknowledged.
     * isPromptAllowed exposes it to the host.
     */
    private boolean promptAllowed;

    /**
     * Requests BLUETOOTH_CONNECT as a step before the enable-Bluetooth intent, separate from
     * connectLauncher, which handles the final permission check.
     */
    private ActivityResultLauncher<String> enableConnectLauncher;

    /**
     * Opens the system location source settings. Its callback ignores the result code and asks
     * LocationManager directly.
     */
    private ActivityResultLauncher<Intent> locationSettingsLauncher;

    /**
     * Launches BluetoothAdapter.ACTION_REQUEST_ENABLE. Only a RESULT_OK reply counts as success.
     */
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;

    /**
     * Requests the permission from getLocationPermission, so the same launcher serves both the
     * fine and the coarse variant.
     */
    private ActivityResultLauncher<String> locationLauncher;

    private ActivityResultLauncher<String> scanLauncher;

    private ActivityResultLauncher<String> connectLauncher;

    /**
     * Sets the initial state and registers all six launchers. AndroidX requires
     * registerForActivityResult to run before the fragment reaches STARTED, so construct the
     * mediator while the fragment is being created, not from a later click or resume.
     */
    public BluetoothMediator(Fragment fragment, MediatorHost host) {
        this.state = new MediatorState(CHECK_BLUETOOTH_STATE);
        this.promptAllowed = true;

        this.fragment = fragment;
        this.host = host;

        // Result of the BLUETOOTH_CONNECT request made before switching Bluetooth on.
        this.enableConnectLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                handleResult(result);
            }

            public void handleResult(Boolean granted) {
                // The permission is granted, so the enable-Bluetooth request is launched from here
                // directly instead of through advanceState. enableBluetoothLauncher's callback
                // continues the flow.
                if (granted) {
                    state = new MediatorState(ENABLE_BLUETOOTH);

                    Intent enableBLuetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBluetoothLauncher.launch(enableBLuetoothIntent);
                } else {
                    // Denied. With host.shouldShowRationale() false the user gets the required
                    // dialog. Otherwise the flow ends quietly at FINISHED and the fragment is
                    // resumed.
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        state = new MediatorState(SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED);
                        showConnectToEnableDialog();
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });

        // Runs when the user comes back from the location source settings screen.
        this.locationSettingsLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleResult(result);
            }

            public void handleResult(ActivityResult result) {
                // The result code is not used; the GPS provider is queried instead. If it is now
                // enabled, the flow skips to CHECK_LOCATION_PERMISSIONS without running
                // CHECK_BLUETOOTH_STATE again.
                if (SharedApplication.getInstance().getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    state = new MediatorState(CHECK_LOCATION_PERMISSIONS);
                    resumeMediator();
                } else {
                    // GPS still off. This follows the same dialog-or-quiet-finish split as the
                    // other callbacks, chosen by host.shouldShowRationale().
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        state = new MediatorState(SHOWING_LOCATION_ENABLED_REQUIRED);
                        showLocationEnabledRequiredDialog();
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });

        // Result of the system enable-Bluetooth activity.
        this.enableBluetoothLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleResult(result);
            }

            public void handleResult(ActivityResult result) {
                // Success returns to CHECK_BLUETOOTH_STATE rather than skipping ahead, so
                // BluetoothReader and the GPS checks run again on the next advanceState.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    state = new MediatorState(CHECK_BLUETOOTH_STATE);
                    resumeMediator();
                } else {
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        state = new MediatorState(SHOWING_BLUETOOTH_ENABLED_REQUIRED);
                        showEnabledRequiredDialog();
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });

        // Result of the fine or coarse location permission request.
        this.locationLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                handleResult(result);
            }

            public void handleResult(Boolean granted) {
                // Granted moves on to the scan check. On API 30 and below, the next advanceState
                // passes through scan and connect to FINISHED.
                if (granted) {
                    state = new MediatorState(CHECK_BLUETOOTH_SCAN_PERMISSIONS);
                    resumeMediator();
                } else {
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        // Calls getLocationPermission again so the dialog variant matches the
                        // permission that was actually requested on this SDK level.
                        if (getLocationPermission().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            state = new MediatorState(SHOWING_FINE_LOCATION_PERMISSION_REQUIRED);
                            showFineLocationRequiredDialog();
                        } else {
                            state = new MediatorState(SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED);
                            showLocationRequiredDialog();
                        }
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });

        // Result of the BLUETOOTH_SCAN request, which is only launched on API 31 and up.
        this.scanLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                handleResult(result);
            }

            public void handleResult(Boolean granted) {
                // Granted moves on to the connect check, which the resumed fragment's next
                // advanceState picks up.
                if (granted) {
                    state = new MediatorState(CHECK_BLUETOOTH_CONNECT_PERMISSIONS);
                    resumeMediator();
                } else {
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        state = new MediatorState(SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED);
                        showScanRequiredDialog();
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });

        // Result of the final BLUETOOTH_CONNECT request, the last step of the chain.
        this.connectLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                handleResult(result);
            }

            public void handleResult(Boolean granted) {
                // Granted ends the chain. promptAllowed is left as it was, and the resumed
                // fragment's advanceState then returns false at FINISHED.
                if (granted) {
                    state = new MediatorState(FINISHED);
                    resumeMediator();
                } else {
                    // Denied. promptAllowed becomes false on both branches that follow.
                    promptAllowed = false;
                    if (!BluetoothMediator.this.host.shouldShowRationale()) {
                        state = new MediatorState(SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED);
                        showConnectRequiredDialog();
                    } else {
                        promptAllowed = false;
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            }
        });
    }

    /**
     * Read by the host after the flow has run. It is false once the user refused or the device
     * cannot take part, and true otherwise.
     */
    public boolean isPromptAllowed() {
        return this.promptAllowed;
    }

    /**
     * Restarts the flow from the first check with prompts allowed again. It does not touch dialog,
     * so a dialog that is still showing and not yet cleared keeps advanceState from building
     * another.
     */
    public void reset() {
        this.state = new MediatorState(CHECK_BLUETOOTH_STATE);
        this.promptAllowed = true;
    }

    /**
     * A null Bundle leaves the current state alone.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            // Bundle.getInt returns 0 when the key is absent. Code 0 matches no state, so
            // advanceState would then fall through to host.onCancel() and return true, and
            // toString prints "0".
            int state = savedState.getInt("BluetoothMediatorState");
            this.state = new MediatorState(state);
        }
    }

    /**
     * Drives the flow from the current code. The re-show blocks at the top each show their dialog
     * again if this instance has none, then fall to the end, where onCancel runs and true is
     * returned. The CHECK blocks pass into each other while conditions hold. Example: on API 30
     * with BLE, Bluetooth on, GPS on and location granted, a call at code 1 passes through 13, 19
     * and 23 to FINISHED and returns false. True means the mediator has taken over, false means
     * the flow has finished.
     */
    public boolean advanceState() {
        SharedApplication application = SharedApplication.getInstance();

        // host.dismissDialog() runs before each re-show. The mediator's own dialog is tested
        // separately through this.dialog.
        if (this.state.code == BLUETOOTH_NOT_SUPPORTED_PROMPT) {
            host.dismissDialog();
            if (this.dialog == null) {
                showNotSupportedDialog();
            }
        }

        if (this.state.code == BLUETOOTH_UNAVAILABLE_PROMPT) {
            host.dismissDialog();
            if (this.dialog == null) {
                showUnavailableDialog();
            }
        }

        // Same pattern for the two connect-to-enable dialogs. After a restore the rationale or
        // required dialog appears again, and its OK button resumes the flow.
        if (this.state.code == SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE) {
            host.dismissDialog();
            if (this.dialog == null) {
                showConnectToEnableRationaleDialog();
            }
        }

        if (this.state.code == SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showConnectToEnableDialog();
            }
        }

        // Re-shows the Yes/No Bluetooth prompt. Its buttons decide the next state, not
        // advanceState.
        if (this.state.code == ENABLE_BLUETOOTH_PROMPT) {
            host.dismissDialog();
            if (this.dialog == null) {
                showTurnedOffDialog();
            }
        }

        if (this.state.code == SHOWING_BLUETOOTH_ENABLED_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showEnabledRequiredDialog();
            }
        }

        // Re-shows the Yes/No GPS prompt. Yes leads to the settings screen.
        if (this.state.code == ENABLE_LOCATION_SOURCE_PROMPT) {
            host.dismissDialog();
            if (this.dialog == null) {
                showGpsTurnedOffDialog();
            }
        }

        if (this.state.code == SHOWING_LOCATION_ENABLED_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showLocationEnabledRequiredDialog();
            }
        }

        // The four location dialog states are re-shown the same way. Rationale dialogs relaunch
        // the request on OK, and required dialogs end the flow.
        if (this.state.code == SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE) {
            host.dismissDialog();
            if (this.dialog == null) {
                showLocationRationaleDialog();
            }
        }

        if (this.state.code == SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE) {
            host.dismissDialog();
            if (this.dialog == null) {
                showFineLocationRationaleDialog();
            }
        }

        if (this.state.code == SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showLocationRequiredDialog();
            }
        }

        if (this.state.code == SHOWING_FINE_LOCATION_PERMISSION_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showFineLocationRequiredDialog();
            }
        }

        // Scan and connect rationale and required dialogs follow the same re-show rule.
        if (this.state.code == SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE) {
            host.dismissDialog();
            if (this.dialog == null) {
                showScanRationaleDialog();
            }
        }

        if (this.state.code == SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showScanRequiredDialog();
            }
        }

        if (this.state.code == SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE) {
            host.dismissDialog();
            if (this.dialog == null) {
                showConnectRationaleDialog();
            }
        }

        if (this.state.code == SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED) {
            host.dismissDialog();
            if (this.dialog == null) {
                showConnectRequiredDialog();
            }
        }

        // First real check. It is entered at start, after reset, and after the enable-Bluetooth
        // activity returns RESULT_OK.
        if (this.state.code == CHECK_BLUETOOTH_STATE) {
            host.dismissDialog();
            // When the host's isBluetoothEnabled() is false, the flow ends at FINISHED with
            // promptAllowed false. It calls onFinished and returns true, or, when
            // host.shouldShowRationale() is true, returns false without telling the host.
            if (host.isBluetoothEnabled()) {
                // nothing needs to be done.
            } else {
                this.promptAllowed = false;
                if (!host.shouldShowRationale()) {
                    this.state = new MediatorState(FINISHED);
                    host.onFinished();
                    return true;
                } else {
                    this.state = new MediatorState(FINISHED);
                    return false;
                }
            }

            // Starts from BluetoothNotSupported, so a device without FEATURE_BLUETOOTH_LE never
            // calls BluetoothReader and takes the not-supported branch below.
            BluetoothReader.BluetoothState bluetoothState = BluetoothReader.BluetoothState.BluetoothNotSupported;
            if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                bluetoothState = BluetoothReader.getBluetoothState(application);
            }

            // Only a reported BluetoothTurnedOn leads to the GPS checks. Any other state skips
            // them.
            if (bluetoothState == BluetoothReader.BluetoothState.BluetoothTurnedOn) {
                // A device without GPS hardware is downgraded to BluetoothNotSupported, so it gets
                // the not-supported dialog even though Bluetooth is on.
                if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                    if (!application.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // GPS is off: ask the user whether to open the location source settings.
                        this.state = new MediatorState(ENABLE_LOCATION_SOURCE_PROMPT);
                        showGpsTurnedOffDialog();
                        // onCancel is called while the GPS dialog is showing. The flow continues
                        // from that dialog's buttons.
                        host.onCancel();
                        return true;
                    }
                } else {
                    bluetoothState = BluetoothReader.BluetoothState.BluetoothNotSupported;
                }
            }

            // Dispatches on the BluetoothReader state. Not supported and unavailable both clear
            // promptAllowed before choosing between a dialog and a quiet FINISHED.
            if (bluetoothState != BluetoothReader.BluetoothState.BluetoothTurnedOn) {
                if (bluetoothState == BluetoothReader.BluetoothState.BluetoothNotSupported) {
                    this.promptAllowed = false;
                    if (!host.shouldShowRationale()) {
                        this.state = new MediatorState(BLUETOOTH_NOT_SUPPORTED_PROMPT);
                        showNotSupportedDialog();
                        host.onCancel();
                        return true;
                    } else {
                        this.state = new MediatorState(FINISHED);
                        return false;
                    }
                } else if (bluetoothState == BluetoothReader.BluetoothState.BluetoothUnavailable) {
                    this.promptAllowed = false;
                    if (!host.shouldShowRationale()) {
                        this.state = new MediatorState(BLUETOOTH_UNAVAILABLE_PROMPT);
                        showUnavailableDialog();
                        host.onCancel();
                        return true;
                    } else {
                        this.state = new MediatorState(FINISHED);
                        return false;
                    }
                } else if (bluetoothState == BluetoothReader.BluetoothState.BluetoothTurnedOff) {
                    // Turned off keeps promptAllowed true when prompting, since the user may still
                    // agree. It is cleared only on the quiet path.
                    if (!host.shouldShowRationale()) {
                        this.state = new MediatorState(ENABLE_BLUETOOTH_PROMPT);
                        showTurnedOffDialog();
                        host.onCancel();
                        return true;
                    } else {
                        this.promptAllowed = false;
                        this.state = new MediatorState(FINISHED);
                        return false;
                    }
                } else {
                    // Any other BluetoothReader state calls onCancel, then throws. The
                    // RuntimeException reaches whoever called advanceState.
                    host.onCancel();
                    throw new RuntimeException("Unsupported bluetooth reader state");
                }
            }

            // Bluetooth is on and GPS is enabled, so the flow falls straight into the location
            // permission check.
            this.state = new MediatorState(CHECK_LOCATION_PERMISSIONS);
        }

        // Also entered directly from locationSettingsLauncher's callback and from restoreState,
        // which skip CHECK_BLUETOOTH_STATE.
        if (this.state.code == CHECK_LOCATION_PERMISSIONS) {
            host.dismissDialog();
            // This repeats the isBluetoothEnabled gate from CHECK_BLUETOOTH_STATE, because this
            // block can be the first one a call reaches.
            if (host.isBluetoothEnabled()) {
                // nothing needs to be done.
            } else {
                this.promptAllowed = false;
                if (!host.shouldShowRationale()) {
                    this.state = new MediatorState(FINISHED);
                    host.onFinished();
                    return true;
                } else {
                    this.state = new MediatorState(FINISHED);
                    return false;
                }
            }

            // Picks ACCESS_FINE_LOCATION on API 29 and up, ACCESS_COARSE_LOCATION below.
            String permission = getLocationPermission();

            // requireActivity throws IllegalStateException if the fragment is not attached, so
            // advanceState must run while it is attached.
            if (ContextCompat.checkSelfPermission(this.fragment.requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // check to see if we should show the "Location" permission rationale
                if (this.fragment.shouldShowRequestPermissionRationale(permission)) {
                    // permission denied prompt for "Location" permission
                    if (getLocationPermission().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Rationale and request paths return true without calling host.onCancel,
                        // unlike the Bluetooth hardware prompts above.
                        this.state = new MediatorState(SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE);
                        showFineLocationRationaleDialog();
                    } else {
                        this.state = new MediatorState(SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE);
                        showLocationRationaleDialog();
                    }
                    return true;
                } else {
                    // request the "Location" permission
                    this.state = new MediatorState(REQUESTING_LOCATION_PERMISSIONS);
                    // The result arrives in locationLauncher's callback, which sets the next code.
                    this.locationLauncher.launch(getLocationPermission());
                    return true;
                }
            } else {
                // Already granted, so the flow falls into the scan check in this same call.
                this.state = new MediatorState(CHECK_BLUETOOTH_SCAN_PERMISSIONS);
            }
        }

        // BLUETOOTH_SCAN is a runtime permission only from API 31. Below that, this step is a
        // no-op.
        if (this.state.code == CHECK_BLUETOOTH_SCAN_PERMISSIONS) {
            host.dismissDialog();

            // On API 30 and below both scan and connect pass straight through, reaching FINISHED
            // in this call.
            if (Build.VERSION.SDK_INT < 31) {
                this.state = new MediatorState(CHECK_BLUETOOTH_CONNECT_PERMISSIONS);
            } else {
                // Mirrors the location check. A rationale dialog is shown if the system asks for
                // one, otherwise the permission is requested directly.
                if (ContextCompat.checkSelfPermission(this.fragment.requireActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    // check to see if we should show the "Bluetooth Scan" permission rationale
                    if (this.fragment.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                        // permission denied prompt for "Bluetooth Scan" permission
                        this.state = new MediatorState(SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE);
                        // The dialog's OK button, not advanceState, launches the request after the
                        // rationale.
                        showScanRationaleDialog();
                        return true;
                    } else {
                        // request the "Bluetooth Scan" permission
                        this.state = new MediatorState(REQUESTING_BLUETOOTH_SCAN_PERMISSIONS);
                        // The result is handled by scanLauncher's callback.
                        this.scanLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                        return true;
                    }
                } else {
                    this.state = new MediatorState(CHECK_BLUETOOTH_CONNECT_PERMISSIONS);
                }
            }
        }

        // The last check. Below API 31 it passes straight to FINISHED.
        if (this.state.code == CHECK_BLUETOOTH_CONNECT_PERMISSIONS) {
            host.dismissDialog();

            if (Build.VERSION.SDK_INT < 31) {
                this.state = new MediatorState(FINISHED);
            } else {
                if (ContextCompat.checkSelfPermission(this.fragment.requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // check to see if we should show the "Bluetooth Connect" permission rationale
                    if (this.fragment.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                        // permission denied prompt for "Bluetooth Connect" permission
                        this.state = new MediatorState(SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE);
                        // Rationale first. The dialog's OK sets code 24 and launches
                        // connectLauncher.
                        showConnectRationaleDialog();
                        return true;
                    } else {
                        // request the "Bluetooth Connect" permission
                        this.state = new MediatorState(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS);
                        // The result goes to connectLauncher's callback, which moves to FINISHED
                        // or to a refusal path.
                        this.connectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                        return true;
                    }
                } else {
                    // Everything is granted. The FINISHED block below then returns false.
                    this.state = new MediatorState(FINISHED);
                }
            }
        }

        // The only place advanceState returns false after passing through the blocks above. Early
        // returns of false happen only on the quiet-finish branches.
        if (this.state.code == FINISHED) {

            return false;
        }

        // Reached for pending REQUESTING and ENABLE codes, for every PROMPT or SHOWING code after
        // its re-show block, and for unknown codes such as 0.
        host.onCancel();

        return true;
    }

    /**
     * Stores only the int code. Fragment, host, dialog and launchers are not saved and come from
     * the new instance.
     */
    public void saveState(Bundle bundle) {
        bundle.putInt("BluetoothMediatorState", this.state.code);
    }

    /**
     * Drops references to the fragment, host, dialog and launchers. A resumeFragment post that is
     * already queued then sees a null fragment and does nothing.
     */
    public void release() {
        this.fragment = null;
        this.host = null;
        this.dialog = null;

        this.enableConnectLauncher = null;
        this.locationSettingsLauncher = null;
        this.enableBluetoothLauncher = null;
        this.locationLauncher = null;
        this.scanLauncher = null;
        this.connectLauncher = null;
    }

    /**
     * Final dialog when BLUETOOTH_CONNECT needed for enabling Bluetooth was refused. Like every
     * dialog here it cannot be cancelled, so only its button closes it.
     */
    private void showConnectToEnableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothConnectToEnableBluetoothPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothConnectToEnableBluetoothPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    // The host's shouldShowRationale picks the exit. False calls onFinished, true
                    // ends silently and resumes the fragment, whose next advanceState returns
                    // false at FINISHED.
                    if (!host.shouldShowRationale()) {
                        state = new MediatorState(FINISHED);
                        host.onFinished();
                    } else {
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Shown after the enable-Bluetooth activity was declined. OK always calls onFinished with
     * promptAllowed false.
     */
    private void showEnabledRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothEnabledRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothEnabledRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Message-only dialog with no title. Four of the eleven DialogMessage values, GpsTurnedOff,
     * NotSupported, Unavailable and TurnedOff, have no DialogTitle counterpart.
     */
    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothNotSupported))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                // promptAllowed is not changed here because advanceState already cleared it before
                // showing this dialog.
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Rationale for BLUETOOTH_SCAN. OK goes straight into the permission request without calling
     * advanceState.
     */
    private void showScanRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothScanPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothScanPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    // The code must be set before launching, so a saveState while the system
                    // dialog is up records the pending request.
                    state = new MediatorState(REQUESTING_BLUETOOTH_SCAN_PERMISSIONS);
                    scanLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Final scan refusal. OK clears promptAllowed and hands control back through onFinished.
     */
    private void showScanRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothScanPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothScanPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Same flow as the not-supported dialog, for the BluetoothUnavailable state.
     */
    private void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothUnavailable))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Yes/No prompt for a device whose Bluetooth is off. promptAllowed stays true unless the user
     * picks No.
     */
    private void showTurnedOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothTurnedOff))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent enableBluetooth;

                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;

                    // On API 31 and up, the enable request needs BLUETOOTH_CONNECT first, so the
                    // branches here mirror the permission check in advanceState: granted,
                    // rationale, or request.
                    if (Build.VERSION.SDK_INT >= 31) {
                        // Already granted, so the system enable dialog is launched and
                        // enableBluetoothLauncher's callback continues the flow.
                        if (ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            state = new MediatorState(ENABLE_BLUETOOTH);
                            enableBluetoothLauncher.launch(enableBluetooth);
                        } else if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                            state = new MediatorState(SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE);
                            showConnectToEnableRationaleDialog();
                        } else {
                            state = new MediatorState(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH);
                            enableConnectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                        }
                    } else {
                        // Below API 31 no runtime permission is needed for the enable intent.
                        enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        state = new MediatorState(ENABLE_BLUETOOTH);
                        enableBluetoothLauncher.launch(enableBluetooth);
                    }
                }
            })
            .setNegativeButton(R.string.General_No, new DialogInterface.OnClickListener() {
                // No ends the flow the same way as the connect-to-enable refusal. The host's
                // shouldShowRationale picks between onFinished and a quiet resume.
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    if (!host.shouldShowRationale()) {
                        state = new MediatorState(FINISHED);
                        host.onFinished();
                    } else {
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Yes/No prompt for a disabled GPS provider, shown only when Bluetooth is on.
     */
    private void showGpsTurnedOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothGpsTurnedOff))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Yes,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    // ENABLE_LOCATION_SOURCE matches no block in advanceState. While the settings
                    // screen is open, a call there would only call onCancel and return true.
                    state = new MediatorState(ENABLE_LOCATION_SOURCE);
                    locationSettingsLauncher.launch(locationSettings);
                }
            })
            .setNegativeButton(R.string.General_No, new DialogInterface.OnClickListener() {
                // No clears promptAllowed and ends at FINISHED, then either notifies the host or
                // resumes the fragment.
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    if (!host.shouldShowRationale()) {
                        state = new MediatorState(FINISHED);
                        host.onFinished();
                    } else {
                        state = new MediatorState(FINISHED);
                        resumeMediator();
                    }
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Shares its title and message with showConnectToEnableDialog, but OK relaunches the
     * permission request instead of ending the flow.
     */
    private void showConnectToEnableRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothConnectToEnableBluetoothPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothConnectToEnableBluetoothPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH);
                    enableConnectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                }
        });

        this.dialog = builder.show();
    }

    /**
     * Rationale for the fine location permission on API 29 and up. OK sets code 14 and relaunches
     * locationLauncher.
     */
    private void showFineLocationRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothFineLocationPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothFineLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(REQUESTING_LOCATION_PERMISSIONS);
                    locationLauncher.launch(getLocationPermission());
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Final fine-location refusal. OK clears promptAllowed and calls onFinished.
     */
    private void showFineLocationRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothFineLocationPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothFineLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Shown after the location settings screen returned with GPS still off. OK ends the flow
     * through onFinished.
     */
    private void showLocationEnabledRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothLocationEnabledRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothLocationEnabledRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Coarse-permission rationale, used below API 29. It behaves the same as the fine variant
     * apart from its texts.
     */
    private void showLocationRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothLocationPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(REQUESTING_LOCATION_PERMISSIONS);
                    locationLauncher.launch(getLocationPermission());
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Final coarse-location refusal, ending through onFinished with promptAllowed false.
     */
    private void showLocationRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothLocationPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Rationale for the final BLUETOOTH_CONNECT check. OK sets code 24 and relaunches
     * connectLauncher.
     */
    private void showConnectRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothConnectPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothConnectPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS);
                    connectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Final connect refusal. promptAllowed is already false from the callback and is set false
     * again here before onFinished.
     */
    private void showConnectRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());

        builder.setTitle(this.host.getTitleRes(MediatorHost.DialogTitle.BluetoothConnectPermissionsRequired))
            .setMessage(this.host.getMessageRes(MediatorHost.DialogMessage.BluetoothConnectPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    host.dismissDialog();
                    promptAllowed = false;
                    BluetoothMediator.this.dialog = null;
                    state = new MediatorState(FINISHED);
                    host.onFinished();
                }
            });

        this.dialog = builder.show();
    }

    /**
     * Starts a short-lived, named thread whose only work is to post the resume, so the calling
     * callback returns before the fragment is resumed. The Thread object is not kept.
     */
    private void resumeMediator() {
        Thread thread = new Thread(){
            public void run(){
                resumeFragment();
            }
        };
        thread.setName("Bluetooth Mediator Resume Thread");
        thread.start();
    }

    /**
     * Posts the work through ThreadUtils.postToMainThread. The checks inside run when the Runnable
     * runs, not when it is posted.
     */
    private void resumeFragment() {
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is null after release, in which case nothing happens.
                if (fragment != null) {
                    FragmentActivity activity = fragment.getActivity();
                    // Pending fragment transactions are flushed before onResume is called directly
                    // on the fragment.
                    if (activity != null && !activity.isDestroyed()) {
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                    // Checked again because executePendingTransactions runs fragment callbacks
                    // before this line.
                    if (activity != null && !activity.isDestroyed()) {
                        fragment.onResume();
                    }
                }
            }
        });
    }

    /**
     * Example: SDK 28 returns ACCESS_COARSE_LOCATION and uses dialog codes 15 and 17, while SDK 33
     * returns ACCESS_FINE_LOCATION and uses 16 and 18.
     */
    private String getLocationPermission() {
        String permission;
        if (Build.VERSION.SDK_INT >= 29) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return permission;
    }

    /**
     * Immutable holder for one state code. The mediator swaps the whole object on every
     * transition.
     */
    private static class MediatorState {
        private final int code;

        private MediatorState(int code) {
            this.code = code;
        }

        /**
         * Maps each of the 27 codes to its constant's name.
         */
        @Override
        public String toString() {
            switch (this.code) {
                case CHECK_BLUETOOTH_STATE:
                    return "CHECK_BLUETOOTH_STATE";
                case BLUETOOTH_NOT_SUPPORTED_PROMPT:
                    return "BLUETOOTH_NOT_SUPPORTED_PROMPT";
                case BLUETOOTH_UNAVAILABLE_PROMPT:
                    return "BLUETOOTH_UNAVAILABLE_PROMPT";
                case ENABLE_BLUETOOTH:
                    return "ENABLE_BLUETOOTH";
                case REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH:
                    return "REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH";
                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE:
                    return "SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE";
                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED:
                    return "SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED";
                case ENABLE_BLUETOOTH_PROMPT:
                    return "ENABLE_BLUETOOTH_PROMPT";
                case SHOWING_BLUETOOTH_ENABLED_REQUIRED:
                    return "SHOWING_BLUETOOTH_ENABLED_REQUIRED";
                case ENABLE_LOCATION_SOURCE:
                    return "ENABLE_LOCATION_SOURCE";
                case ENABLE_LOCATION_SOURCE_PROMPT:
                    return "ENABLE_LOCATION_SOURCE_PROMPT";
                case SHOWING_LOCATION_ENABLED_REQUIRED:
                    return "SHOWING_LOCATION_ENABLED_REQUIRED";
                case CHECK_LOCATION_PERMISSIONS:
                    return "CHECK_LOCATION_PERMISSIONS";
                case REQUESTING_LOCATION_PERMISSIONS:
                    return "REQUESTING_LOCATION_PERMISSIONS";
                case SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE";
                case SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE";
                case SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED:
                    return "SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED";
                case SHOWING_FINE_LOCATION_PERMISSION_REQUIRED:
                    return "SHOWING_FINE_LOCATION_PERMISSION_REQUIRED";
                case CHECK_BLUETOOTH_SCAN_PERMISSIONS:
                    return "CHECK_BLUETOOTH_SCAN_PERMISSIONS";
                case REQUESTING_BLUETOOTH_SCAN_PERMISSIONS:
                    return "REQUESTING_BLUETOOTH_SCAN_PERMISSIONS";
                case SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE";
                case SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED:
                    return "SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED";
                case CHECK_BLUETOOTH_CONNECT_PERMISSIONS:
                    return "CHECK_BLUETOOTH_CONNECT_PERMISSIONS";
                case REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS:
                    return "REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS";
                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE";
                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED:
                    return "SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED";
                case FINISHED:
                    return "FINISHED";
                default:
                    // Codes outside 1 to 27, such as 0 from a Bundle without the key, are printed
                    // as decimal digits under Locale.US.
                    return String.format(Locale.US, "%d", this.code);
            }
        }
    }

    /**
     * Callbacks the mediator needs from its owner. Dialog texts come back as resource ids, and
     * onFinished and onCancel report how each stage ended.
     */
    public interface MediatorHost {
        /**
         * Passed to getMessageRes by the show methods. Each value selects the message of one
         * dialog.
         */
        public enum DialogMessage {
            BluetoothConnectToEnableBluetoothPermissionsRequired,
            BluetoothEnabledRequired,
            BluetoothLocationEnabledRequired,
            BluetoothLocationPermissionsRequired,
            BluetoothFineLocationPermissionsRequired,
            BluetoothScanPermissionsRequired,
            BluetoothConnectPermissionsRequired,
            BluetoothGpsTurnedOff,
            BluetoothNotSupported,
            BluetoothUnavailable,
            BluetoothTurnedOff
        }

        /**
         * Passed to getTitleRes. It has no entries for the four message-only dialogs.
         */
        public enum DialogTitle {
            BluetoothConnectToEnableBluetoothPermissionsRequired,
            BluetoothEnabledRequired,
            BluetoothLocationEnabledRequired,
            BluetoothLocationPermissionsRequired,
            BluetoothFineLocationPermissionsRequired,
            BluetoothScanPermissionsRequired,
            BluetoothConnectPermissionsRequired
        }

        /**
         * Consulted at the start of CHECK_BLUETOOTH_STATE and CHECK_LOCATION_PERMISSIONS. False
         * there ends the flow with promptAllowed false.
         */
        boolean isBluetoothEnabled();

        /**
         * At almost every refusal, false routes to a dialog or to onFinished, while true finishes
         * quietly and, from the callbacks, resumes the fragment.
         */
        boolean shouldShowRationale();

        /**
         * Called before every dialog and every CHECK step, and from every button handler. It is
         * separate from the mediator's own dialog field.
         */
        void dismissDialog();

        /**
         * Must return a string resource id usable by AlertDialog.Builder.setMessage(int).
         */
        int getMessageRes(DialogMessage message);

        /**
         * Must return a string resource id usable by AlertDialog.Builder.setTitle(int).
         */
        int getTitleRes(DialogTitle title);

        /**
         * Called when a dialog button, a flow-ending branch or the Bluetooth-disabled gate ends
         * the flow. isPromptAllowed then tells whether the user refused.
         */
        void onFinished();

        /**
         * Called when advanceState stops to wait on a dialog or a pending request, and before the
         * unsupported-state exception is thrown.
         */
        void onCancel();
    }
}
