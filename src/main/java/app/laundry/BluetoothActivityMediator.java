/*
 * Walks an AppCompatActivity through every check needed before Bluetooth LE use, in a fixed order:
 * adapter presence and power, the GPS provider, location permission, and on Android 12 and later
 * the scan and connect permissions. resolveState moves an int-coded State forward until it has to
 * stop for a dialog, a system permission prompt or a settings screen. The registered result
 * launchers and the dialog buttons then set the next state and call resumeFlow, which posts
 * Callback.onResumeReady to the main thread so the host can call resolveState again. The state
 * survives activity recreation through saveState and restoreState. The active flag ends false
 * whenever the user declines or the device cannot go on.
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

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

import java.util.Locale;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.bluetooth.BluetoothReader;

/**
 * Holds one activity and its Callback for the whole flow. The class itself never calls
 * resolveState, so the host must call it to start the flow and call it again from onResumeReady,
 * or the flow stalls after the first prompt.
 */
public final class BluetoothActivityMediator {

    /**
     * Requests BLUETOOTH_CONNECT in the last check. A grant moves to FINISHED and a denial ends
     * the flow inactive through showConnectPermissionRequired.
     */
    private ActivityResultLauncher connectPermissionLauncher;
    /**
     * Requests BLUETOOTH_CONNECT only on the turned-off path on Android 12 and later, because the
     * enable-Bluetooth request needs that permission there. A grant goes straight to the system
     * enable request instead of back through resolveState.
     */
    private ActivityResultLauncher connectToEnablePermissionLauncher;
    /**
     * Launches the system enable-Bluetooth request. RESULT_OK restarts at CHECK_BLUETOOTH_STATE,
     * so the GPS and permission checks run after Bluetooth is turned on.
     */
    private ActivityResultLauncher enableBluetoothLauncher;
    /**
     * Requests the permission chosen by getLocationPermission. The callback calls
     * getLocationPermission again to pick the fine or coarse follow-up dialog.
     */
    private ActivityResultLauncher locationPermissionLauncher;
    /**
     * Opens the location source settings screen. Its callback re-checks the GPS provider instead
     * of trusting the result code.
     */
    private ActivityResultLauncher locationSettingsLauncher;
    /**
     * Requests BLUETOOTH_SCAN. This launcher is reached only on Android 12 and later, because only
     * the CHECK_BLUETOOTH_SCAN_PERMISSIONS branch and its rationale dialog launch it.
     */
    private ActivityResultLauncher scanPermissionLauncher;

    /**
     * The host supplies one readiness check, the resume hook and the string resource ids for every
     * dialog the mediator builds.
     */
    public interface Callback {

        /**
         * Read only in CHECK_BLUETOOTH_CONNECT_PERMISSIONS on Android 12 and later. When it
         * returns false, the connect permission is neither checked nor requested, and the flow
         * goes straight to FINISHED.
         */
        boolean isBluetoothReady();
        /**
         * Runs on the main thread after a launcher result or a dialog button has set the next
         * state. It is skipped if the activity is null or destroyed, and it is the only signal the
         * host gets to call resolveState again.
         */
        void onResumeReady();

        /**
         * The returned id goes to AlertDialog.Builder.setMessage. A permission's rationale dialog
         * and its required dialog share one MessageType, so both show the same text.
         */
        int getMessageRes(MessageType type);
        /**
         * The returned id goes to setTitle. The not-supported, unavailable, Bluetooth-off and
         * GPS-off dialogs set no title, so TitleType has no constants for them.
         */
        int getTitleRes(TitleType type);

        /**
         * Each constant picks the message for one kind of dialog. The connect-to-enable constants
         * belong to the path that needs BLUETOOTH_CONNECT before Bluetooth can be turned on.
         */
        enum MessageType {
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
            BluetoothTurnedOff,
        }

        /**
         * Has the seven permission and required-setting kinds that carry a title. The four prompts
         * without a title have no entry here.
         */
        enum TitleType {
            BluetoothConnectToEnableBluetoothPermissionsRequired,
            BluetoothEnabledRequired,
            BluetoothLocationEnabledRequired,
            BluetoothLocationPermissionsRequired,
            BluetoothFineLocationPermissionsRequired,
            BluetoothScanPermissionsRequired,
            BluetoothConnectPermissionsRequired,
        }
    }

    /**
     * Wraps one of the int constants declared at the end of the class. Every transition creates a
     * new State, and comparisons always use value, never the State object itself.
     */
    private static class State {
        /**
         * Maps each known value to its constant name for readable logs. Any other value falls to
         * the default branch.
         */
        public String toString() {
            String ret;

            switch (this.value) {
                case CHECK_BLUETOOTH_STATE:
                    ret = "CHECK_BLUETOOTH_STATE";
                    break;

                case BLUETOOTH_NOT_SUPPORTED_PROMPT:
                    ret = "BLUETOOTH_NOT_SUPPORTED_PROMPT";
                    break;

                case BLUETOOTH_UNAVAILABLE_PROMPT:
                    ret = "BLUETOOTH_UNAVAILABLE_PROMPT";
                    break;

                case ENABLE_BLUETOOTH_PROMPT:
                    ret = "ENABLE_BLUETOOTH_PROMPT";
                    break;

                case ENABLE_BLUETOOTH:
                    ret = "ENABLE_BLUETOOTH";
                    break;

                case ENABLE_LOCATION_SOURCE_PROMPT:
                    ret = "ENABLE_LOCATION_SOURCE_PROMPT";
                    break;

                case ENABLE_LOCATION_SOURCE:
                    ret = "ENABLE_LOCATION_SOURCE";
                    break;

                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE:
                    ret = "SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE";
                    break;

                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED:
                    ret = "SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED";
                    break;

                case REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH:
                    ret = "REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH";
                    break;

                case SHOWING_BLUETOOTH_ENABLED_REQUIRED:
                    ret = "SHOWING_BLUETOOTH_ENABLED_REQUIRED";
                    break;

                case CHECK_LOCATION_PERMISSIONS:
                    ret = "CHECK_LOCATION_PERMISSIONS";
                    break;

                case SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    ret = "SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE";
                    break;

                case SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    ret = "SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE";
                    break;

                case REQUESTING_LOCATION_PERMISSIONS:
                    ret = "REQUESTING_LOCATION_PERMISSIONS";
                    break;

                case SHOWING_LOCATION_ENABLED_REQUIRED:
                    ret = "SHOWING_LOCATION_ENABLED_REQUIRED";
                    break;

                case CHECK_BLUETOOTH_SCAN_PERMISSIONS:
                    ret = "CHECK_BLUETOOTH_SCAN_PERMISSIONS";
                    break;

                case SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE:
                    ret = "SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE";
                    break;

                case REQUESTING_BLUETOOTH_SCAN_PERMISSIONS:
                    ret = "REQUESTING_BLUETOOTH_SCAN_PERMISSIONS";
                    break;

                case CHECK_BLUETOOTH_CONNECT_PERMISSIONS:
                    ret = "CHECK_BLUETOOTH_CONNECT_PERMISSIONS";
                    break;

                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE:
                    ret = "SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE";
                    break;

                case REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS:
                    ret = "REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS";
                    break;

                case FINISHED:
                    ret = "FINISHED";
                    break;

                case SHOWING_FINE_LOCATION_PERMISSION_REQUIRED:
                    ret = "SHOWING_FINE_LOCATION_PERMISSION_REQUIRED";
                    break;

                case SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED:
                    ret = "SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED";
                    break;

                case SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED:
                    ret = "SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED";
                    break;

                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED:
                    ret = "SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED";
                    break;

                default:
                    // Unknown values print as plain decimal, so a State(0) from a Bundle without
                    // the key prints "0".
                    ret = String.format(Locale.US, "%d", this.value);
                    break;
            }

            return ret;
        }

        private State(int value) {
            this.value = value;
        }

        private final int value;
    }

    /**
     * Reports false once the user has declined a step or Bluetooth cannot be used. It stays true
     * after a fully successful run, so the host should read it once resolveState returns false.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Starts the checks over from the Bluetooth check and sets active back to true. It does not
     * touch the dialog field, so a dialog still held there blocks the re-show checks in
     * resolveState until its button clears the field.
     */
    public void reset() {
        this.state = new State(CHECK_BLUETOOTH_STATE);
        this.active = true;
    }

    /**
     * Restores only the state int written by saveState, under the same key. active keeps its
     * initializer value of true. On a new mediator the dialog field is null, so the next
     * resolveState re-shows the dialog for a restored dialog state.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int value = savedInstanceState.getInt("BluetoothActivityMediatorState");

            this.state = new State(value);
        }
    }

    /**
     * Returns true while the flow is not yet FINISHED: a dialog is showing, a system prompt or
     * settings screen is open, or a request is in flight. Returns false only at FINISHED.
     * In-flight states such as REQUESTING_LOCATION_PERMISSIONS or ENABLE_BLUETOOTH match no
     * branch, so calling again while a prompt is open returns true without relaunching it.
     */
    public boolean resolveState() {
        // Used only for the package manager and the location manager in the Bluetooth and GPS
        // checks.
        SharedApplication application = SharedApplication.getInstance();
        BluetoothReader.BluetoothState bluetoothState;

        // If we have a dialog to display, just display it
        if (this.state.value == BLUETOOTH_NOT_SUPPORTED_PROMPT && this.dialog == null) {
            showNotSupportedDialog();
        }

        if (this.state.value == BLUETOOTH_UNAVAILABLE_PROMPT && this.dialog == null) {
            showUnavailableDialog();
        }

        // These two states come from showTurnedOffDialog and the connect-to-enable launcher, and
        // are only reached on Android 12 and later.
        if (this.state.value == SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE && this.dialog == null) {
            showConnectToEnableRationale();
        }

        if (this.state.value == SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED && this.dialog == null) {
            showConnectToEnableRequired();
        }

        // Each show method stores its dialog in the dialog field, so at most one re-show fires per
        // call. After that, none of the check branches below match a dialog state, and the call
        // ends by returning true.
        if (this.state.value == ENABLE_BLUETOOTH_PROMPT && this.dialog == null) {
            showTurnedOffDialog();
        }

        if (this.state.value == SHOWING_BLUETOOTH_ENABLED_REQUIRED && this.dialog == null) {
            showEnabledRequiredDialog();
        }

        if (this.state.value == ENABLE_LOCATION_SOURCE_PROMPT && this.dialog == null) {
            showGpsTurnedOffDialog();
        }

        if (this.state.value == SHOWING_LOCATION_ENABLED_REQUIRED && this.dialog == null) {
            showLocationEnabledRequiredDialog();
        }

        if (this.state.value == SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE && this.dialog == null) {
            showLocationPermissionRationale();
        }

        if (this.state.value == SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE && this.dialog == null) {
            showFineLocationRationale();
        }

        if (this.state.value == SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED && this.dialog == null) {
            showLocationPermissionRequired();
        }

        if (this.state.value == SHOWING_FINE_LOCATION_PERMISSION_REQUIRED && this.dialog == null) {
            showFineLocationRequired();
        }

        if (this.state.value == SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE && this.dialog == null) {
            showScanPermissionRationale();
        }

        if (this.state.value == SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED && this.dialog == null) {
            showScanPermissionRequired();
        }

        if (this.state.value == SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE && this.dialog == null) {
            showConnectPermissionRationale();
        }

        if (this.state.value == SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED && this.dialog == null) {
            showConnectPermissionRequired();
        }

        // Now look at the states that simply transition in the code
        if (this.state.value == CHECK_BLUETOOTH_STATE) {
            // A device without the Bluetooth LE feature is treated as not supported without asking
            // BluetoothReader.
            if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                bluetoothState = BluetoothReader.getBluetoothState(application);
            }
            else {
                bluetoothState = BluetoothReader.BluetoothState.BluetoothNotSupported;
            }

            if (bluetoothState == BluetoothReader.BluetoothState.BluetoothTurnedOn) {
                // The GPS check runs only when Bluetooth is already on. When Bluetooth is off, the
                // enable path returns to CHECK_BLUETOOTH_STATE on RESULT_OK, so GPS is checked on
                // that second pass.
                if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                    if (!application.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        this.state = new State(ENABLE_LOCATION_SOURCE_PROMPT);

                        showGpsTurnedOffDialog();

                        return true;
                    }
                }
                else {
                    // Bluetooth on but no GPS feature is reported as not supported, so the flow
                    // shows the not-supported dialog and ends inactive.
                    bluetoothState = BluetoothReader.BluetoothState.BluetoothNotSupported;
                }
            }

            if (bluetoothState != BluetoothReader.BluetoothState.BluetoothTurnedOn) {
                if (bluetoothState == BluetoothReader.BluetoothState.BluetoothNotSupported) {
                    // active is cleared before the dialog shows, so isActive is already false
                    // while the user reads the message. The OK handler clears it again.
                    this.active = false;

                    this.state = new State(BLUETOOTH_NOT_SUPPORTED_PROMPT);

                    showNotSupportedDialog();

                    return true;
                }
                else if (bluetoothState == BluetoothReader.BluetoothState.BluetoothUnavailable) {
                    this.active = false;

                    this.state = new State(BLUETOOTH_UNAVAILABLE_PROMPT);

                    showUnavailableDialog();

                    return true;
                }
                else if (bluetoothState == BluetoothReader.BluetoothState.BluetoothTurnedOff) {
                    // active stays true here because the user can still turn Bluetooth on from the
                    // dialog.
                    this.state = new State(ENABLE_BLUETOOTH_PROMPT);

                    showTurnedOffDialog();

                    return true;
                }
                else {
                    // Any other BluetoothReader state throws out of resolveState, which has no
                    // catch. A new state value there needs its own branch here.
                    throw new RuntimeException("Unsupported bluetooth reader state");
                }
            }

            // Falls through to the location check in the same call, so a device that is already
            // set up can reach FINISHED in one call.
            this.state = new State(CHECK_LOCATION_PERMISSIONS);
        }

        if (this.state.value == CHECK_LOCATION_PERMISSIONS) {
            // On Android 10 and later this is ACCESS_FINE_LOCATION, and below that
            // ACCESS_COARSE_LOCATION.
            String permission = getLocationPermission();

            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The platform returns true here after an earlier denial that can still be asked
                // again. In that case an explanation dialog comes before the system prompt.
                if (this.activity.shouldShowRequestPermissionRationale(permission)) {
                    // Fine and coarse location use different title and message resources, so the
                    // rationale dialog is chosen by which permission is being asked for.
                    if (getLocationPermission().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        this.state = new State(SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE);
                        showFineLocationRationale();
                    }
                    else {
                        this.state = new State(SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE);
                        showLocationPermissionRationale();
                    }
                }
                else {
                    // The state is set before launching. A recreation while the system prompt is
                    // open then restores a waiting state instead of repeating the check.
                    this.state = new State(REQUESTING_LOCATION_PERMISSIONS);
                    this.locationPermissionLauncher.launch(getLocationPermission());
                }

                // Returns with the state left at a dialog or request state, and the grant or
                // denial arrives later in locationPermissionLauncher.
                return true;
            }

            this.state = new State(CHECK_BLUETOOTH_SCAN_PERMISSIONS);
        }

        if (this.state.value == CHECK_BLUETOOTH_SCAN_PERMISSIONS) {
            // Below Android 12 there is no runtime scan permission, so this check passes straight
            // on to the connect check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    if (this.activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                        this.state = new State(SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE);
                        showScanPermissionRationale();
                    }
                    else {
                        this.state = new State(REQUESTING_BLUETOOTH_SCAN_PERMISSIONS);
                        this.scanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                    }

                    // The result arrives in scanPermissionLauncher, which moves on to the connect
                    // check or ends the flow.
                    return true;
                }
            }

            this.state = new State(CHECK_BLUETOOTH_CONNECT_PERMISSIONS);
        }

        if (this.state.value == CHECK_BLUETOOTH_CONNECT_PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // With isBluetoothReady false, the connect permission is skipped and the flow
                // finishes with active unchanged.
                if (this.listener.isBluetoothReady()) {
                    if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        if (this.activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                            this.state = new State(SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE);
                            showConnectPermissionRationale();
                        } else {
                            this.state = new State(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS);
                            this.connectPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                        }

                        return true;
                    }
                }
            }

            // Reached when every check passed or was skipped. active is not touched here, so a
            // successful run leaves it true.
            this.state = new State(FINISHED);
        }

        // Go back around if we aren't finished.
        return (this.state.value != FINISHED);
    }

    /**
     * Writes only the state int, which restoreState reads back under the same key. The dialog and
     * the active flag are not saved.
     */
    public void saveState(Bundle outState) {
        outState.putInt("BluetoothActivityMediatorState", this.state.value);
    }

    /**
     * Registers all six result launchers. AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED, so the mediator must be built during activity creation.
     * It starts at CHECK_BLUETOOTH_STATE with active true.
     */
    public BluetoothActivityMediator(AppCompatActivity activity, Callback listener) {
        this.activity = activity;
        this.listener = listener;

        this.connectToEnablePermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            public void onActivityResult(Boolean result) {
                // The Boolean from RequestPermission is unboxed here. A grant goes straight to the
                // enable-Bluetooth request, which this permission made possible.
                if (result) {
                    Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // Setting ENABLE_BLUETOOTH before launching means resolveState matches nothing
                    // while the system screen is open and returns true without relaunching it.
                    BluetoothActivityMediator.this.state = new State(ENABLE_BLUETOOTH);

                    BluetoothActivityMediator.this.enableBluetoothLauncher.launch(enableBluetoothIntent);
                } else {
                    BluetoothActivityMediator.this.state = new State(SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED);
                    showConnectToEnableRequired();
                }
            }
        });

        this.locationSettingsLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                // The result code is not consulted. Whether the user switched GPS on is read from
                // the location manager after the settings screen returns.
                if (SharedApplication.getInstance().getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Goes on to the location permission check, not back to the Bluetooth check,
                    // because Bluetooth was already on when the GPS prompt was shown.
                    BluetoothActivityMediator.this.state = new State(CHECK_LOCATION_PERMISSIONS);

                    resumeFlow();
                } else {
                    BluetoothActivityMediator.this.state = new State(SHOWING_LOCATION_ENABLED_REQUIRED);
                    BluetoothActivityMediator.this.showLocationEnabledRequiredDialog();
                }
            }
        });

        this.enableBluetoothLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                // Only RESULT_OK restarts the checks. Any other code, including a cancel, leads to
                // the enabled-required dialog, whose OK ends the flow inactive.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    BluetoothActivityMediator.this.state = new State(CHECK_BLUETOOTH_STATE);

                    resumeFlow();
                } else {
                    BluetoothActivityMediator.this.state = new State(SHOWING_BLUETOOTH_ENABLED_REQUIRED);

                    showEnabledRequiredDialog();
                }
            }
        });

        this.locationPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            public void onActivityResult(Boolean result) {
                if (result) {
                    // A grant skips straight to the scan check, and resumeFlow lets the host call
                    // resolveState to carry on from there.
                    BluetoothActivityMediator.this.state = new State(CHECK_BLUETOOTH_SCAN_PERMISSIONS);

                    resumeFlow();
                }
                else {
                    // getLocationPermission depends only on the SDK level, so it names the same
                    // permission that was requested.
                    if (getLocationPermission().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        BluetoothActivityMediator.this.state = new State(SHOWING_FINE_LOCATION_PERMISSION_REQUIRED);
                        showFineLocationRequired();
                    }
                    else {
                        BluetoothActivityMediator.this.state = new State(SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED);
                        showLocationPermissionRequired();
                    }
                }
            }
        });

        this.scanPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            public void onActivityResult(Boolean result) {
                if (result) {
                    // A scan grant moves on to the connect check, which still consults
                    // isBluetoothReady before requesting anything.
                    BluetoothActivityMediator.this.state = new State(CHECK_BLUETOOTH_CONNECT_PERMISSIONS);

                    resumeFlow();
                }
                else {
                    BluetoothActivityMediator.this.state = new State(SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED);
                    showScanPermissionRequired();
                }
            }
        });

        this.connectPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            public void onActivityResult(Boolean result) {
                if (result) {
                    // The state is set to FINISHED before resumeFlow, so the host's next
                    // resolveState returns false and the flow ends with active true.
                    BluetoothActivityMediator.this.state = new State(FINISHED);

                    resumeFlow();
                }
                else {
                    // Cleared before the dialog, like the not-supported path. The dialog's OK
                    // handler sets it to false again.
                    BluetoothActivityMediator.this.active = false;

                    BluetoothActivityMediator.this.state = new State(SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED);
                    showConnectPermissionRequired();
                }
            }
        });
    }

    /**
     * Shown when the user declines the system enable-Bluetooth request. It cannot be cancelled, so
     * only OK clears the dialog field and ends the flow inactive.
     */
    private void showEnabledRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothEnabledRequired))
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothEnabledRequired))
            .setCancelable(false)
            .setPositiveButton(
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Every "required" dialog follows the same order: clear active, clear
                            // the dialog field, set FINISHED, then resumeFlow so the host sees
                            // resolveState return false.
                            BluetoothActivityMediator.this.active = false;

                            BluetoothActivityMediator.this.dialog = null;
                            BluetoothActivityMediator.this.state = new State(FINISHED);

                            resumeFlow();
                        }
                    }
            );

        // Storing the shown dialog keeps resolveState's re-show checks from opening a second copy
        // while this one is up.
        this.dialog = builder.show();
    }

    /**
     * Has no title and only an OK button, because an unsupported device offers nothing to retry.
     */
    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothNotSupported))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Bluetooth cannot be used, so the flow ends with active false.
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.dialog = null;

                        BluetoothActivityMediator.this.state = new State(FINISHED);

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * OK goes straight to the system BLUETOOTH_SCAN prompt without passing back through
     * resolveState. The state is set first so a recreation restores the waiting state.
     */
    private void showScanPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothScanPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothScanPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(REQUESTING_BLUETOOTH_SCAN_PERMISSIONS);

                                BluetoothActivityMediator.this.scanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Shown after the scan permission is denied. OK ends the flow inactive.
     */
    private void showScanPermissionRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothScanPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothScanPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.active = false;

                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(FINISHED);

                                resumeFlow();
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Shown when BluetoothReader reports the adapter unavailable. OK ends the flow inactive.
     */
    private void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothUnavailable))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Bluetooth cannot be used, so the flow ends with active false.
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.dialog = null;
                        BluetoothActivityMediator.this.state = new State(FINISHED);

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Offers to turn Bluetooth on. Yes starts the enable request, possibly after getting
     * BLUETOOTH_CONNECT first, and No ends the flow inactive.
     */
    private void showTurnedOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothTurnedOff))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.dialog = null;

                        // On Android 12 and later the enable-Bluetooth request needs
                        // BLUETOOTH_CONNECT. If it is already granted, the request is launched at
                        // once; otherwise the permission is obtained first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ContextCompat.checkSelfPermission(BluetoothActivityMediator.this.activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                                BluetoothActivityMediator.this.state = new State(ENABLE_BLUETOOTH);

                                BluetoothActivityMediator.this.enableBluetoothLauncher.launch(enableBluetoothIntent);
                            } else {
                                // Follows the same rationale-or-request split as the other
                                // permissions, but through the connect-to-enable launcher, whose
                                // grant continues to ENABLE_BLUETOOTH.
                                if (BluetoothActivityMediator.this.activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                                    BluetoothActivityMediator.this
                                            .state =
                                            new State(SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE);

                                    showConnectToEnableRationale();
                                } else {
                                    BluetoothActivityMediator.this
                                            .state =
                                            new State(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH);

                                    BluetoothActivityMediator.this.connectToEnablePermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                                }
                            }
                        }
                        else {
                            // Below Android 12 there is no runtime connect permission, so the
                            // enable request is launched directly.
                            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            BluetoothActivityMediator.this.state = new State(ENABLE_BLUETOOTH);

                            BluetoothActivityMediator.this.enableBluetoothLauncher.launch(enableBluetoothIntent);
                        }
                    }
                }
            )
            .setNegativeButton(
                R.string.button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining to turn Bluetooth on ends the whole flow inactive instead of
                        // asking again.
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.state = new State(FINISHED);
                        BluetoothActivityMediator.this.dialog = null;

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Yes opens the location source settings, and the callback of locationSettingsLauncher decides
     * the next state. No ends the flow inactive.
     */
    private void showGpsTurnedOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothGpsTurnedOff))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        BluetoothActivityMediator.this.dialog = null;
                        BluetoothActivityMediator.this.state = new State(ENABLE_LOCATION_SOURCE);

                        BluetoothActivityMediator.this.locationSettingsLauncher.launch(locationSettingsIntent);
                    }
                }
            )
            .setNegativeButton(
                R.string.button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.dialog = null;
                        BluetoothActivityMediator.this.state = new State(FINISHED);

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Used when ACCESS_FINE_LOCATION was denied before and can be asked again. OK launches the
     * system prompt directly.
     */
    private void showFineLocationRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothFineLocationPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothFineLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.dialog = null;

                        BluetoothActivityMediator.this.state = new State(REQUESTING_LOCATION_PERMISSIONS);

                        BluetoothActivityMediator.this.locationPermissionLauncher.launch(getLocationPermission());
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Shown when the fine location request is denied. OK ends the flow inactive.
     */
    private void showFineLocationRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothFineLocationPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothFineLocationPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.active = false;

                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(FINISHED);

                                resumeFlow();
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Shown when GPS is still off after the settings screen returns. OK ends the flow inactive.
     */
    private void showLocationEnabledRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothLocationEnabledRequired))
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothLocationEnabledRequired))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.dialog = null;

                        BluetoothActivityMediator.this.state = new State(FINISHED);

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Coarse location counterpart of showFineLocationRationale, used below Android 10.
     */
    private void showLocationPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothLocationPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.dialog = null;
                        BluetoothActivityMediator.this.state = new State(REQUESTING_LOCATION_PERMISSIONS);

                        BluetoothActivityMediator.this.locationPermissionLauncher.launch(getLocationPermission());
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Shown when the coarse location request is denied. OK ends the flow inactive.
     */
    private void showLocationPermissionRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
            .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothLocationPermissionsRequired))
            .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothLocationPermissionsRequired))
            .setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothActivityMediator.this.active = false;

                        BluetoothActivityMediator.this.dialog = null;

                        BluetoothActivityMediator.this.state = new State(FINISHED);

                        resumeFlow();
                    }
                }
            );

        this.dialog = builder.show();
    }

    /**
     * Defers the listener call to the main thread through ThreadUtils. This keeps onResumeReady
     * from running on the calling thread.
     */
    private void notifyListenerResumed() {
        ThreadUtils.postToMainThread(
            new Runnable() {
                // Posted through ThreadUtils; the listener is skipped if the activity was
                // destroyed before this runs.
                @Override
                public void run() {
                    // Check to see if the activity has gone away
                    if (BluetoothActivityMediator.this.activity != null && !BluetoothActivityMediator.this.activity.isDestroyed()) {
                        BluetoothActivityMediator.this.listener.onResumeReady();
                    }
                }
            }
        );
    }

    /**
     * Called both when requesting and when handling the result. Since it depends only on the SDK
     * level, both calls agree: for example, on Android 9 both return ACCESS_COARSE_LOCATION.
     */
    private String getLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        }
    }

    /**
     * The only work of the new thread is to post back to the main thread. As a result,
     * onResumeReady runs in a later main-thread message, never inside the click or result handler
     * that called resumeFlow.
     */
    private void resumeFlow() {
        Thread resumeThread = new Thread() {
            public void run() {
                notifyListenerResumed();
            }
        };

        resumeThread.setName("Bluetooth Mediator Resume Thread");
        resumeThread.start();
    }

    /**
     * Used when BLUETOOTH_CONNECT was denied before and can be asked again. OK launches the system
     * prompt, whose result arrives in connectPermissionLauncher.
     */
    private void showConnectPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothConnectPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothConnectPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS);

                                BluetoothActivityMediator.this.connectPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Shown when the final connect permission is denied. active is already false by then, and OK
     * finishes the flow.
     */
    private void showConnectPermissionRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothConnectPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothConnectPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.active = false;

                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(FINISHED);

                                resumeFlow();
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Explains why BLUETOOTH_CONNECT is needed before Bluetooth can be turned on. OK requests it
     * through connectToEnablePermissionLauncher.
     */
    private void showConnectToEnableRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothConnectToEnableBluetoothPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothConnectToEnableBluetoothPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this
                                        .state =
                                        new State(REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH);

                                BluetoothActivityMediator.this.connectToEnablePermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * Shown when the connect-to-enable permission is denied. OK ends the flow inactive without
     * turning Bluetooth on.
     */
    private void showConnectToEnableRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder
                .setTitle(this.listener.getTitleRes(Callback.TitleType.BluetoothConnectToEnableBluetoothPermissionsRequired))
                .setMessage(this.listener.getMessageRes(Callback.MessageType.BluetoothConnectToEnableBluetoothPermissionsRequired))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BluetoothActivityMediator.this.active = false;

                                BluetoothActivityMediator.this.dialog = null;

                                BluetoothActivityMediator.this.state = new State(FINISHED);

                                resumeFlow();
                            }
                        }
                );

        this.dialog = builder.show();
    }

    /**
     * The values only need to stay distinct, because every comparison uses ==. They are also
     * written to the Bundle by saveState, and FINISHED must differ from all other values for
     * resolveState to return false.
     */
    private static final int CHECK_BLUETOOTH_STATE = 1;
    private static final int BLUETOOTH_NOT_SUPPORTED_PROMPT = 2;
    private static final int BLUETOOTH_UNAVAILABLE_PROMPT = 3;
    private static final int ENABLE_BLUETOOTH = 4;
    private static final int REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS_TO_ENABLE_BLUETOOTH = 5;
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUEST_RATIONALE = 6;
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_TO_ENABLE_BLUETOOTH_REQUIRED = 7;
    private static final int ENABLE_BLUETOOTH_PROMPT = 8;
    private static final int SHOWING_BLUETOOTH_ENABLED_REQUIRED = 9;
    private static final int ENABLE_LOCATION_SOURCE = 10;
    private static final int ENABLE_LOCATION_SOURCE_PROMPT = 11;
    private static final int SHOWING_LOCATION_ENABLED_REQUIRED = 12;
    private static final int CHECK_LOCATION_PERMISSIONS = 13;
    private static final int REQUESTING_LOCATION_PERMISSIONS = 14;
    private static final int SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE = 15;
    private static final int SHOWING_FINE_LOCATION_PERMISSION_REQUEST_RATIONALE = 16;
    private static final int SHOWING_LOCATION_REQUEST_PERMISSION_REQUIRED = 17;
    private static final int SHOWING_FINE_LOCATION_PERMISSION_REQUIRED = 18;
    private static final int CHECK_BLUETOOTH_SCAN_PERMISSIONS = 19;
    private static final int REQUESTING_BLUETOOTH_SCAN_PERMISSIONS = 20;
    private static final int SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE = 21;
    private static final int SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUIRED = 22;
    private static final int CHECK_BLUETOOTH_CONNECT_PERMISSIONS = 23;
    private static final int REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS = 24;
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE = 25;
    private static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUIRED = 26;
    private static final int FINISHED = 27;

    /**
     * Used to build the dialogs, check permissions and ask for rationales. notifyListenerResumed
     * skips the listener when it is null or destroyed.
     */
    private AppCompatActivity activity;
    private Callback listener;

    /**
     * Starts true and is set to false on every decline or unusable-device path. It is not saved
     * with the state.
     */
    private boolean active = true;
    /**
     * Holds the dialog currently shown, or null. Each button handler sets it to null before moving
     * on, which lets resolveState re-show a dialog only when none is up.
     */
    private AlertDialog dialog;
    /**
     * Starts at the Bluetooth check. It is replaced by resolveState, by the launcher callbacks and
     * by the dialog buttons, and read by saveState.
     */
    private State state = new State(CHECK_BLUETOOTH_STATE);
}
