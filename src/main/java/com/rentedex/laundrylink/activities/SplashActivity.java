/*
 * Runs the app's start-up sequence behind a splash screen. It initializes the session and data
 * store, logs in either the stored user or a device account built from the device id, and then
 * opens the main, location-choice or login screen. Progress is kept as a SplashState code, which
 * onSaveInstanceState stores and onDestroy reads to release any worker thread still waiting. The
 * steps run on background threads that block on BooleanLatch fields, and UI callbacks open those
 * latches: permission results, rationale dialog buttons, the first location reading, or
 * destruction. The workers touch views and state only through ThreadUtils.runOnActivity or
 * runOnActivityAndWait, and each of those blocks checks isDestroyed first.
 */
package com.rentedex.laundrylink.activities;

import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.LooperThread;
import app.util.ObjectHolder;

import app.laundry.AppConfig;
import app.laundry.GlideHelper;
import app.laundry.SoftLocationCallback;
import app.laundry.ThreadUtils;

import app.bluetooth.BluetoothReader;
import bluetooth.BluetoothScanResult;

import crypto.Md5Hash;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.LocationData;
import com.rentedex.laundrylink.usersession.UserSession;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The splash is an ordinary activity with its own layout, so the lint warning about custom splash
 * screens is suppressed.
 */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult uses
     * them to pick which grant flag to set and which latch to open.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION = 101;
    private static final int PERMISSION_BLUETOOTH_CONNECT = 103;
    private static final int PERMISSION_BLUETOOTH_SCAN = 102;
    /**
     * Created in onCreate and set to null by stopLocationUpdates, so any later call to
     * stopLocationUpdates returns at once.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Callback handed to requestLocationUpdates and removeLocationUpdates; it is cleared along
     * with the client once updates stop.
     */
    private SoftLocationCallback locationCallback;
    /**
     * Opened by the first location result or by onDestroy; proceedToNextScreen waits on it for at
     * most ten seconds.
     */
    private BooleanLatch locationFoundSignal;
    /**
     * Thread whose looper delivers the location callbacks, so the results never arrive on the UI
     * thread.
     */
    private LooperThread locationLooperThread;
    /**
     * Set on the UI thread by onRequestPermissionsResult or by the worker itself; the worker reads
     * it only after the permission latch has opened.
     */
    private boolean locationPermissionGranted = false;
    private BooleanLatch locationPermissionSignal;
    private BooleanLatch locationRationaleSignal;
    private BooleanLatch bluetoothScanRationaleSignal;
    private BooleanLatch bluetoothScanPermissionSignal;
    private BooleanLatch bluetoothConnectRationaleSignal;
    private BooleanLatch bluetoothConnectPermissionSignal;
    private boolean bluetoothScanGranted = false;
    private boolean bluetoothConnectGranted = false;
    /**
     * First location reported after updates start; the callback writes it only while it is still
     * null, so later readings are ignored.
     */
    private LatLng lastLocation;
    /**
     * Task returned by requestLocationUpdates; stopLocationUpdates waits on it before shutting the
     * looper down.
     */
    private Task locationUpdatesTask;
    /**
     * Replaced with a new SplashState rather than changed. Outside onCreate and
     * advanceStartupState, every assignment happens inside a ThreadUtils.runOnActivity block or a
     * dialog click listener.
     */
    private SplashState state;

    /**
     * Immutable wrapper around one integer code. The numeric values do not follow the order of the
     * flow, so compare codes only for equality, never by size.
     */
    private static class SplashState {
        final int stateCode;

        /**
         * The only code that survives recreation; onCreate turns every other saved code back into
         * INITIALIZE.
         */
        static final int FINISHED = 17;
        static final int FINISHED_SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE = 8;
        static final int FINISHED_SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE = 12;
        static final int FINISHED_SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE = 15;
        static final int DETECTING_LOCATION = 9;
        static final int INITIALIZE = 1;
        static final int INITIALIZING = 2;
        static final int ATTEMPT_LOGIN = 3;
        static final int ATTEMPTING_LOGIN = 4;
        static final int CHECK_LOCATION_PERMISSIONS = 5;
        static final int REQUESTING_LOCATION_PERMISSIONS = 6;
        static final int SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE = 7;
        static final int REQUESTING_BLUETOOTH_SCAN_PERMISSIONS = 10;
        static final int SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE = 11;
        static final int REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS = 13;
        static final int SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE = 14;
        static final int SHOWING_LOGIN_MESSAGE = 16;

        SplashState(int state) {
            this.stateCode = state;
        }

        @Override
        public String toString() {
            // Gives each known code its constant name. Any other value falls through to the
            // default and prints as a decimal number, so a code of 42 prints as "42".
            switch (stateCode) {
                case INITIALIZE:
                    return "INITIALIZE";
                case INITIALIZING:
                    return "INITIALIZING";
                case ATTEMPT_LOGIN:
                    return "ATTEMPT_LOGIN";
                case ATTEMPTING_LOGIN:
                    return "ATTEMPTING_LOGIN";
                case CHECK_LOCATION_PERMISSIONS:
                    return "CHECK_LOCATION_PERMISSIONS";
                case REQUESTING_LOCATION_PERMISSIONS:
                    return "REQUESTING_LOCATION_PERMISSIONS";
                case SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE";
                case FINISHED_SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE:
                    return "FINISHED_SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE";
                case DETECTING_LOCATION:
                    return "DETECTING_LOCATION";
                case FINISHED:
                    return "FINISHED";
                case REQUESTING_BLUETOOTH_SCAN_PERMISSIONS:
                    return "REQUESTING_BLUETOOTH_SCAN_PERMISSIONS";
                case SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE";
                case FINISHED_SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE:
                    return "FINISHED_SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE";
                case REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS:
                    return "REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS";
                case SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE:
                    return "SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE";
                case FINISHED_SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE:
                    return "FINISHED_SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE";
                case SHOWING_LOGIN_MESSAGE:
                    return "SHOWING_LOGIN_MESSAGE";
                default:
                    // Locale.US keeps the digits ASCII whatever the device locale is.
                    return String.format(Locale.US, "%d", stateCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start there is no bundle, so the sequence begins at INITIALIZE.
        int initialState = SplashState.INITIALIZE;
        if (savedInstanceState != null) {
            initialState = savedInstanceState.getInt("ActivityState", initialState);
            // Any saved code other than FINISHED, for example DETECTING_LOCATION (9), restarts the
            // whole sequence. The worker threads and latches of the old instance do not belong to
            // this one, so resuming from halfway would leave nothing to drive it. A restored
            // FINISHED makes advanceStartupState do nothing.
            if (initialState != SplashState.FINISHED) {
                initialState = SplashState.INITIALIZE;
            }
        }
        state = new SplashState(initialState);
        setContentView(R.layout.screen_splash);
        // Fills the version label from a format resource; getAppVersionName gives an empty string
        // when the version can't be read.
        this.getVersionView().setText(this.getString(R.string.version_number, this.getAppVersionName()));
        // The tile goes into a CustomTarget because it becomes the background of the root layout,
        // not the content of an ImageView.
        GlideHelper.with(this).load(R.drawable.splash_tile).into(new CustomTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                setBackgroundDrawable((Drawable) resource, transition);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            public void setBackgroundDrawable(Drawable resource, Transition transition) {
                findViewById(R.id.activity_splash).setBackground(resource);
            }
        });
        ImageView logo = findViewById(R.id.splash_logo);
        ImageView laundryIcon = findViewById(R.id.splash_laundry_icon);
        GlideHelper.with(this).load(R.drawable.splash_logo).into(logo);
        GlideHelper.with(this).load(R.drawable.splash_laundry_icon).into(laundryIcon);
        // All latches start closed. Each is opened once by its UI-side event, or by onDestroy when
        // the activity dies in the matching state.
        this.locationFoundSignal = new BooleanLatch(false);
        this.locationPermissionSignal = new BooleanLatch(false);
        this.locationRationaleSignal = new BooleanLatch(false);
        this.bluetoothScanRationaleSignal = new BooleanLatch(false);
        this.bluetoothScanPermissionSignal = new BooleanLatch(false);
        this.bluetoothConnectRationaleSignal = new BooleanLatch(false);
        this.bluetoothConnectPermissionSignal = new BooleanLatch(false);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Callbacks run on the location looper thread. Both handlers move the blocking
        // stopLocationUpdates onto a new thread, because that method joins the looper thread and
        // would wait on itself if called from here.
        this.locationCallback = new SoftLocationCallback(new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Losing availability only stops updates and does not open locationFoundSignal, so
                // the worker waits out its ten-second timeout and carries on with lastLocation
                // still null.
                if (!locationAvailability.isLocationAvailable()) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            SplashActivity.this.stopLocationUpdates();
                        }
                    };
                    thread.setName("Location Unavailable Thread");
                    thread.start();
                }
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // An empty batch carries no position and is skipped, so updates keep running.
                if (locationResult.getLocations().size() == 0) {
                    return;
                }

                // Only the first location in the batch is used.
                Location location = locationResult.getLocations().get(0);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        SplashActivity.this.stopLocationUpdates();
                        // lastLocation and the latch are touched on the UI thread. If several
                        // batches arrive before updates stop, only the first one sets lastLocation
                        // and opens the latch.
                        ThreadUtils.runOnActivity(SplashActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    if (lastLocation == null) {
                                        lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                        locationFoundSignal.open();
                                    }
                                }
                            }
                        });
                    }
                };
                thread.setName("Location Found Thread");
                thread.start();
            }
        });
        // The logo's top margin is raised to the status-bar inset but never lowered. A layout
        // margin of 48 px with a 24 px inset stays 48; a margin of 0 becomes 24.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash_logo), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (mlp.topMargin < insets.top) {
                mlp.topMargin = insets.top;
            }
            v.setLayoutParams(mlp);
            // Returning CONSUMED keeps the insets from being sent on to the view's children.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash_footer), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The footer's bottom margin is replaced with the bottom inset outright, so any bottom
            // margin from the layout is lost.
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onDestroy() {
        // Clears both inset listeners so the lambdas no longer hold the views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash_logo), null);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash_footer), null);
        super.onDestroy();
        // The state is read after super.onDestroy so that a worker blocked in the current step is
        // released. For example, destruction during DETECTING_LOCATION opens locationFoundSignal,
        // so awaitTimeout returns at once with lastLocation null; the worker's next runOnActivity
        // blocks then see isDestroyed.
        int sc = this.state.stateCode;

        if (sc == SplashState.SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE) {
            this.locationRationaleSignal.open();
        }
        else if (sc == SplashState.DETECTING_LOCATION) {
            this.locationFoundSignal.open();
        }
        else if (sc == SplashState.SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE) {
            this.bluetoothScanRationaleSignal.open();
        } else if (sc == SplashState.SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE) {
            this.bluetoothConnectRationaleSignal.open();
        } else if (sc == SplashState.REQUESTING_LOCATION_PERMISSIONS) {
            this.locationPermissionSignal.open();
        } else if (sc == SplashState.REQUESTING_BLUETOOTH_SCAN_PERMISSIONS) {
            this.bluetoothScanPermissionSignal.open();
        } else if (sc == SplashState.REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS) {
            this.bluetoothConnectPermissionSignal.open();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For each request code, the grant flag is set only when the first result is
        // PERMISSION_GRANTED. The latch opens either way, so an empty grantResults array from a
        // cancelled request still wakes the worker, which then finds the flag false.
        if ((requestCode == PERMISSION_ACCESS_FINE_LOCATION)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.locationPermissionGranted = true;
            }
            this.locationPermissionSignal.open();
        }  else if ((requestCode == PERMISSION_BLUETOOTH_SCAN) ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.bluetoothScanGranted = true;
            }
            this.bluetoothScanPermissionSignal.open();
        }   else if (requestCode == PERMISSION_BLUETOOTH_CONNECT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.bluetoothConnectGranted = true;
            }
            this.bluetoothConnectPermissionSignal.open();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume. Only INITIALIZE and ATTEMPT_LOGIN start work, so returning to
        // the activity in any other state starts nothing new.
        advanceStartupState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can tell a finished splash from one interrupted halfway.
        outState.putInt("ActivityState", state.stateCode);
    }

    /**
     * Runs on the UI thread. Each branch moves to its "-ING" state before starting the thread, so
     * a second call cannot start a duplicate worker. Both checks run in order, but after the first
     * branch the state is INITIALIZING, so the second cannot fire in the same call. ATTEMPT_LOGIN
     * is reached only through the runnable that initializeSession posts.
     */
    private void advanceStartupState() {
        if (this.state.stateCode == SplashState.INITIALIZE) {
            this.state = new SplashState(SplashState.INITIALIZING);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    SplashActivity.this.initializeSession();
                }
            };
            thread.setName("Splash Initializing");
            thread.start();
        }
        if (this.state.stateCode == SplashState.ATTEMPT_LOGIN) {
            this.state = new SplashState(SplashState.ATTEMPTING_LOGIN);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    SplashActivity.this.attemptLogin();
                }
            };
            thread.setName("Splash Attempting Login");
            thread.start();
        }
    }

    /**
     * Runs on the "Splash Attempting Login" thread. A logged-in user continues on this same thread
     * into proceedToNextScreen. When AppConfig.isVerbose() is false it opens LoginActivity;
     * otherwise it logs in with the device account.
     */
    private void attemptLogin() {
        if (SharedApplication.getInstance().getUserSession().isLoggedIn()) {
            this.proceedToNextScreen();
        } else if (!AppConfig.isVerbose()) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    // Login is merely absent here, not refused, so the disabled flag is false;
                    // proceedToNextScreen passes the real value when a token login reports
                    // AccountDisabled.
                    intent.putExtra("AccountDisabled", false);
                    // FINISHED is set before leaving, so a recreated instance will not run the
                    // sequence again.
                    state = new SplashState(SplashState.FINISHED);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            registerAndLogin();
        }
    }

    /**
     * Called only when the GPS-based search did not give exactly one location. It scans only when
     * the device reports Bluetooth LE, Bluetooth is on and, from API 31, both runtime Bluetooth
     * permissions are granted; otherwise it returns without changing the session.
     */
    private void loadNearbyLocations() {
        ArrayList<BluetoothScanResult> nearbyBeacons;
        SharedApplication app = SharedApplication.getInstance();
        PackageManager pm = app.getPackageManager();
        // Starts as BluetoothNotSupported so that a device without the LE feature never queries
        // the reader.
        BluetoothReader.BluetoothState blueState = BluetoothReader.BluetoothState.BluetoothNotSupported;
        if (pm.hasSystemFeature("android.hardware.bluetooth_le")) {
            blueState = BluetoothReader.getBluetoothState(this);
        }
        if (blueState == BluetoothReader.BluetoothState.BluetoothTurnedOn) {
            boolean okToUseBluetooth = true;
            if (Build.VERSION.SDK_INT >= 31) {
                okToUseBluetooth = this.checkBluetoothPermissions();
            }
            if (okToUseBluetooth) {
                // Waits so the status text is showing before the blocking scan begins.
                ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        getStatusView().setText(R.string.beacon_detection);
                    }
                });
                try {
                    nearbyBeacons = new ArrayList<BluetoothScanResult>();
                    ArrayList<String> deviceIds = new ArrayList<String>();
                    // The scan fills nearbyBeacons. When it returns false or finds nothing, the
                    // session's beacon ids are not set.
                    if (app.getDataStore().scan(5000, this, nearbyBeacons)) {
                        if (nearbyBeacons.isEmpty()) {
                            // Do nothing
                        } else {
                            for (BluetoothScanResult beacon : nearbyBeacons) {
                                // TextUtils.isEmpty covers both null and "", so beacons reporting
                                // ids "A", "" and "B" yield the list [A, B].
                                if (!TextUtils.isEmpty(beacon.getIdentifier())) {
                                    deviceIds.add(beacon.getIdentifier());
                                }
                            }
                            app.getUserSession().setBeaconIds(deviceIds);
                            UserSession.LocationUpdateResult updateStatus = UserSession.LocationUpdateResult.LocationChangedAndLoginSuccessful;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Runs on the login worker. The credentials come only from the device id: the address is
     * formatted from it and the password is the MD5 of that address. The same device therefore
     * always produces the same pair, and a later start gets AlreadyRegistered and logs in with it.
     */
    private void registerAndLogin() {
        SharedApplication app = SharedApplication.getInstance();
        String emailAddr = String.format("%s@kiosk.example", SharedApplication.getInstance().getUserSession().getDeviceId());
        String passwordHash = Md5Hash.md5(emailAddr);
        // Registers with fixed first and last names and an empty phone value.
        UserSession.RegisterStatus registerStatus = app.getUserSession().register("Kiosk", "Device", "", emailAddr, passwordHash);
        // Success continues on this worker thread. Each failure status below shows a dialog on the
        // UI thread whose OK button finishes the activity.
        if (registerStatus == UserSession.RegisterStatus.RegisteredAndLoginSuccessful) {
            proceedToNextScreen();
        } else if (registerStatus == UserSession.RegisterStatus.RegisteredAndLoginFailed) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showRegistrationFailedDialog();
                }
            });
        } else if (registerStatus == UserSession.RegisterStatus.AlreadyRegistered) {
            // Passed to login to receive its message; this path never shows that message.
            ObjectHolder holder = new ObjectHolder(null);
            UserSession.LoginStatus loginStatus;
            loginStatus = app.getUserSession().login(emailAddr, passwordHash, holder);
            if (loginStatus == UserSession.LoginStatus.Success) {
                proceedToNextScreen();
            } else if (loginStatus == UserSession.LoginStatus.SuccessBadBundleDetected) {
                proceedToNextScreen();
            } else if (loginStatus == UserSession.LoginStatus.InvalidLogin) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showInvalidLoginDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.LoginUnavailable) {
                // Like every error branch here, the runnable checks isDestroyed because the
                // activity may be gone by the time the UI thread runs it.
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showLoginUnavailableDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.PrivateDatabaseTemporarilyUnavailable) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showPrivateDatabaseUnavailableDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.AccountDisabled) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showAccountDisabledDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.CannotDownloadEncryptionKeys) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showCannotDownloadKeysDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.NoInternet) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showNoInternetDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.InvalidResponse) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showInvalidResponseDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.HttpError) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showHttpErrorDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.UnknownRequestStatus) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showUnknownRequestStatusDialog();
                    }
                });
            } else if (loginStatus == UserSession.LoginStatus.UnknownException) {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showUnknownExceptionDialog();
                    }
                });
            } else {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showDefaultLoginErrorDialog();
                    }
                });
            }
        } else if (registerStatus == UserSession.RegisterStatus.InvalidPhoneNumber) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showInvalidPhoneDialog();
                }
            });
        } else if (registerStatus == UserSession.RegisterStatus.InvalidEmailAddress) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showInvalidEmailDialog();
                }
            });
        } else if (registerStatus == UserSession.RegisterStatus.CannotCreateAccount) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showCannotCreateAccountDialog();
                }
            });
        } else if (registerStatus == UserSession.RegisterStatus.DatabaseTemporarilyUnavailable) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showDatabaseUnavailableDialog();
                }
            });
        } else if (registerStatus == UserSession.RegisterStatus.RegistrationUnavailable) {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showRegistrationUnavailableDialog();
                }
            });
        } else {
            ThreadUtils.runOnActivity(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    showDefaultLoginErrorDialogFallback();
                }
            });
        }
    }

    /**
     * Runs on the "Splash Initializing" thread. initSession runs here, initDataStore runs on the
     * UI thread and this thread waits for it, and only then is ATTEMPT_LOGIN posted.
     */
    private void initializeSession() {
        SharedApplication.getInstance().initSession();
        ThreadUtils.runOnActivityAndWait(this, new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                // Skipped if the activity was destroyed meanwhile; the following runnable then
                // also returns, so the sequence stops here.
                SharedApplication.getInstance().initDataStore();
            }
        });
        ThreadUtils.runOnActivity(this, new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                // Set on the UI thread and followed directly by advanceStartupState, which
                // switches to ATTEMPTING_LOGIN and starts the login thread without waiting for
                // another resume.
                state = new SplashState(SplashState.ATTEMPT_LOGIN);
                advanceStartupState();
            }
        });
    }

    /**
     * Runs on a worker thread. It confirms the session, directly or with the stored token. If the
     * session has no location id it tries to find one from GPS and Bluetooth, and then starts
     * ChangeLocationActivity, MainActivity or LoginActivity. Each UI step sets shouldReturn when
     * the activity is already destroyed, and the worker then returns instead of waiting on latches
     * nobody will open.
     */
    private void proceedToNextScreen() {
        SharedApplication app = SharedApplication.getInstance();
        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        UserSession.LoginStatus loginResult;
        ObjectHolder message = new ObjectHolder(null);
        BooleanHolder shouldReturn = new BooleanHolder();
        // A valid session skips the network call; otherwise loginWithToken decides, and any
        // message it returns goes into message for the dialog further down.
        if (app.getUserSession().hasValidSession()) {
            loginResult = UserSession.LoginStatus.Success;
        } else {
            loginResult = app.getUserSession().loginWithToken(app.getUserSession().getSessionToken(), message);
        }
        if (loginResult == UserSession.LoginStatus.Success) {
            // Location detection runs only when the session has no usable location id, as judged
            // by isNonNilUuid.
            if (!CommonUtils.isNonNilUuid(app.getUserSession().getLocationId())) {
                ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            shouldReturn.setValue(true);
                            return;
                        }
                        state = new SplashState(SplashState.CHECK_LOCATION_PERMISSIONS);
                    }
                });
                if (shouldReturn.getValue()) {
                    return;
                }
                // Permission is asked only when the device has GPS hardware and the gps provider
                // is enabled; otherwise the flag is forced false and detection is skipped.
                if (app.getPackageManager().hasSystemFeature("android.hardware.location.gps") && app.getLocationManager().isProviderEnabled("gps")) {
                    if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_DENIED) {
                        // When Android says a rationale should be shown, the dialog comes first
                        // and the worker waits until OK or onDestroy opens the latch, and only
                        // then sends the request.
                        if (shouldShowRequestPermissionRationale(permissions[0])) {
                            ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                                @Override
                                public void run() {
                                    if (isDestroyed()) {
                                        shouldReturn.setValue(true);
                                        return;
                                    }
                                    state = new SplashState(SplashState.SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE);
                                    showLocationPermissionRationale();
                                }
                            });
                            if (shouldReturn.getValue()) {
                                return;
                            }
                            this.locationRationaleSignal.await();
                            this.requestLocationPermission(permissions);
                        } else {
                            this.requestLocationPermission(permissions);
                        }
                    } else {
                        // Permission already held, so no prompt is shown.
                        this.locationPermissionGranted = true;
                    }
                } else {
                    this.locationPermissionGranted = false;
                }
                if (locationPermissionGranted) {
                    // Updates start before the state switches to DETECTING_LOCATION. If the
                    // activity is already gone at that point, the updates just started are stopped
                    // before returning.
                    this.startLocationUpdates();
                    ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                shouldReturn.setValue(true);
                                return;
                            }
                            getStatusView().setText(R.string.location_detection);
                            state = new SplashState(SplashState.DETECTING_LOCATION);
                        }
                    });
                    if (shouldReturn.getValue()) {
                        this.stopLocationUpdates();
                        return;
                    }
                    // Waits at most 10000 ms. A true result means the latch was opened, either by
                    // the first location result or by onDestroy, which leaves lastLocation null. A
                    // timeout returns false and skips the search altogether.
                    if (this.locationFoundSignal.awaitTimeout(10000L)) {
                        // The latch is closed again right after it is consumed.
                        this.locationFoundSignal.close();
                        this.stopLocationUpdates();
                        if (this.lastLocation != null) {
                            ArrayList<LocationData> nearbyLocations = new ArrayList<LocationData>();
                            // Searches around the stored coordinates with the argument 2, and the
                            // session fills nearbyLocations.
                            UserSession.LocationSearchResult locationResult = app.getUserSession().searchNearby(this.lastLocation.latitude, this.lastLocation.longitude, 2, nearbyLocations);
                            // A location is adopted only when exactly one is found. No match,
                            // several matches or any other search result falls back to the
                            // Bluetooth scan.
                            if (locationResult == UserSession.LocationSearchResult.FoundLocations && nearbyLocations.size() == 1) {
                                UserSession.LocationUpdateResult updateStatus = app.getUserSession().updateLocation(nearbyLocations.get(0).getId());
                                if (updateStatus == UserSession.LocationUpdateResult.LocationChangedAndLoginSuccessful) {
                                    final String locationName = app.getUserSession().getLocationName();
                                    // When adoption succeeds and has a name, the name replaces the
                                    // status text and stays for one second before the splash moves
                                    // on.
                                    if (!TextUtils.isEmpty(locationName)) {
                                        ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isDestroyed()) {
                                                    return;
                                                }
                                                getStatusView().setText(locationName);
                                            }
                                        });
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }
                            } else {
                                this.loadNearbyLocations();
                            }
                        }
                    } else {
                        // The timeout path has to stop the updates itself, since no callback
                        // opened the latch.
                        this.stopLocationUpdates();
                    }
                }
            }
            Intent intent;
            // If detection did not set a location id, the user has to pick one on
            // ChangeLocationActivity.
            if (!CommonUtils.isNonNilUuid(app.getUserSession().getLocationId())) {
                intent = new Intent(this, ChangeLocationActivity.class);
                intent.putExtra("MustChooseLocation", true);
            } else {
                // A message from the token login is shown first. MainActivity opens only from the
                // dialog's OK button, so this path returns and skips the generic launch below.
                if (!TextUtils.isEmpty((CharSequence) message.getValue())) {
                    ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                return;
                            }
                            state = new SplashState(SplashState.SHOWING_LOGIN_MESSAGE);
                        }
                    });
                    ThreadUtils.runOnActivity(this, new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            if (isDestroyed()) {
                                return;
                            }
                            builder.setMessage((CharSequence) message.getValue()).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    // CLEAR_TASK only takes effect together with NEW_TASK, so
                                    // MainActivity starts on a cleared task and back cannot return
                                    // to the splash.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    state = new SplashState(SplashState.FINISHED);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            builder.show();
                        }
                    });
                    return;
                }
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // FINISHED is recorded before the next screen starts, so a recreated splash will not
            // restart the sequence.
            ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    state = new SplashState(SplashState.FINISHED);
                }
            });
            // NEW_TASK is added to both intents. For MainActivity it pairs with the CLEAR_TASK set
            // above; ChangeLocationActivity gets it alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            // The token login failed. Only AccountDisabled sets the flag passed to LoginActivity;
            // every other failure opens LoginActivity with false, or shows a dialog when
            // AppConfig.isVerbose() is true.
            final boolean disabled = loginResult == UserSession.LoginStatus.AccountDisabled;
            ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    state = new SplashState(SplashState.FINISHED);
                }
            });
            if (!AppConfig.isVerbose()) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("AccountDisabled", disabled);
                startActivity(intent);
                finish();
            } else {
                ThreadUtils.runOnActivity(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        showAccountDisabledFinishDialog();
                    }
                });
            }
        }
    }

    /**
     * The permission is checked again on the UI thread. If the activity is destroyed or the
     * permission is absent, the flag stays false and nothing starts.
     */
    private void startLocationUpdates() {
        BooleanHolder permissionGranted = new BooleanHolder(false);
        ThreadUtils.runOnActivityAndWait(this, new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(SplashActivity.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted.setValue(true);
                }
            }
        });
        if (permissionGranted.getValue()) {
            // A new looper thread is started on each call, and waitForLooper blocks until its
            // looper exists so that requestLocationUpdates has somewhere to deliver callbacks.
            this.locationLooperThread = new LooperThread();
            this.locationLooperThread.setName("Location Looper Thread");
            this.locationLooperThread.start();
            this.locationUpdatesTask = this.fusedLocationClient.requestLocationUpdates(createLocationRequest(), this.locationCallback, this.locationLooperThread.waitForLooper());
        }
    }

    /**
     * Synchronized because the worker, the "Location Found" thread and the "Location Unavailable"
     * thread can all call it. The first call sets fusedLocationClient to null, so every later call
     * returns at once.
     */
    private synchronized void stopLocationUpdates() {
        if (this.fusedLocationClient == null) {
            return;
        }
        try {
            // Pending locations are flushed before the callback is removed. Each step logs its own
            // failure and the next step still runs, so the looper is always shut down.
            Tasks.await(this.fusedLocationClient.flushLocations());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            Tasks.await(this.fusedLocationClient.removeLocationUpdates(this.locationCallback));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            Tasks.await(this.locationUpdatesTask);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // The field is copied to a local before use. Stopping the looper and joining its thread
        // means no location callback can still be running when this returns.
        LooperThread local = this.locationLooperThread;
        if (local != null) {
            local.stopLooper();
            try {
                local.join();
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            this.locationLooperThread = null;
        }
        this.fusedLocationClient = null;
        this.locationCallback = null;
        this.locationUpdatesTask = null;
    }

    /**
     * Called on the worker. It shows the status text, marks REQUESTING_LOCATION_PERMISSIONS and
     * blocks until onRequestPermissionsResult or onDestroy opens the latch. It returns with no
     * request sent if the activity is already destroyed.
     */
    private void requestLocationPermission(final String[] permissions) {
        BooleanHolder shouldReturn = new BooleanHolder();
        ThreadUtils.runOnActivityAndWait(this, new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    shouldReturn.setValue(true);
                    return;
                }
                getStatusView().setText(R.string.location_permission);
                state = new SplashState(SplashState.REQUESTING_LOCATION_PERMISSIONS);
            }
        });
        if (shouldReturn.getValue()) {
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_ACCESS_FINE_LOCATION);
        this.locationPermissionSignal.await();
    }

    private LocationRequest createLocationRequest() {
        // The builder takes a priority of 100 and a 10000 ms interval; the minimum update interval
        // of 5000 ms keeps updates from arriving more often than every five seconds.
        LocationRequest.Builder builder = new LocationRequest.Builder(100, 10000L);
        builder.setMinUpdateIntervalMillis(5000L);
        return builder.build();
    }

    /**
     * Asks for BLUETOOTH_SCAN and then BLUETOOTH_CONNECT, one after the other. For each one it may
     * show a rationale, then sets the status, sends the request and waits for the result. CONNECT
     * is never asked for unless SCAN was granted, and the return value is the CONNECT result.
     */
    private boolean checkBluetoothPermissions() {
        final String[] permissionsScan = new String[]{"android.permission.BLUETOOTH_SCAN"};
        final String[] permissionsConnect = new String[]{"android.permission.BLUETOOTH_CONNECT"};
        final BooleanHolder shouldReturn = new BooleanHolder();
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRequestPermissionRationale(permissionsScan[0])) {
                ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            shouldReturn.setValue(true);
                            return;
                        }
                        state = new SplashState(SplashState.SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE);
                        showBluetoothScanRationale();
                    }
                });
                if (shouldReturn.getValue()) {
                    return false;
                }
                this.bluetoothScanRationaleSignal.await();
            }
            ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        shouldReturn.setValue(true);
                        return;
                    }
                    getStatusView().setText(R.string.bluetooth_scan_permission);
                    state = new SplashState(SplashState.REQUESTING_BLUETOOTH_SCAN_PERMISSIONS);
                }
            });
            if (shouldReturn.getValue()) {
                return false;
            }
            ActivityCompat.requestPermissions(this, permissionsScan, PERMISSION_BLUETOOTH_SCAN);
            this.bluetoothScanPermissionSignal.await();
        } else {
            // Already held, so the flag is set without a prompt.
            bluetoothScanGranted = true;
        }

        // A refused SCAN request stops here; CONNECT is not requested at all.
        if (!this.bluetoothScanGranted) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRequestPermissionRationale(permissionsConnect[0])) {
                ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            shouldReturn.setValue(true);
                            return;
                        }
                        state = new SplashState(SplashState.SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE);
                        showBluetoothConnectRationale();
                    }
                });
                if (shouldReturn.getValue()) {
                    return false;
                }
                bluetoothConnectRationaleSignal.await();
            }
            ThreadUtils.runOnActivityAndWait(this, new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        shouldReturn.setValue(true);
                        return;
                    }
                    getStatusView().setText(R.string.bluetooth_scan_permission);
                    state = new SplashState(SplashState.REQUESTING_BLUETOOTH_CONNECT_PERMISSIONS);
                }
            });
            if (shouldReturn.getValue()) {
                return false;
            }
            ActivityCompat.requestPermissions(this, permissionsConnect, PERMISSION_BLUETOOTH_CONNECT);
            this.bluetoothConnectPermissionSignal.await();
        } else {
            bluetoothConnectGranted = true;
        }
        // True only when both permissions ended up granted.
        return bluetoothConnectGranted;
    }

    /**
     * The dialog can't be cancelled, so only its OK button, or onDestroy, opens the rationale
     * latch. The state moves off SHOWING_... on OK, so a later onDestroy does not open this latch
     * again.
     */
    private void showLocationPermissionRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.location_permission_rationale_title).setMessage(R.string.location_permission_rationale_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED_SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE);
                locationRationaleSignal.open();
            }
        });
        builder.show();
    }

    /**
     * Same pattern for BLUETOOTH_SCAN; OK opens the latch that checkBluetoothPermissions is
     * waiting on.
     */
    private void showBluetoothScanRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.bluetooth_scan_permission_rationale_title).setMessage(R.string.bluetooth_scan_permission_rationale_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED_SHOWING_BLUETOOTH_SCAN_PERMISSION_REQUEST_RATIONALE);
                bluetoothScanRationaleSignal.open();
            }
        });
        builder.show();
    }

    /**
     * Same pattern for BLUETOOTH_CONNECT, releasing the second wait in checkBluetoothPermissions.
     */
    private void showBluetoothConnectRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.bluetooth_connect_permission_rationale_title).setMessage(R.string.bluetooth_connect_permission_rationale_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED_SHOWING_BLUETOOTH_CONNECT_PERMISSION_REQUEST_RATIONALE);
                bluetoothConnectRationaleSignal.open();
            }
        });
        builder.show();
    }

    /**
     * Shown for AccountDisabled from the device-account login. OK marks FINISHED and closes the
     * splash without opening another screen.
     */
    private void showAccountDisabledDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.account_disabled_title).setMessage(R.string.account_disabled_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * This error dialog and those below share one title and message and differ only in which
     * status led to them; OK always marks FINISHED and calls finish.
     */
    private void showHttpErrorDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showInvalidEmailDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showInvalidResponseDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showInvalidLoginDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showInvalidPhoneDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * The only error dialog with its own internet-specific title and message.
     */
    private void showNoInternetDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.internet_error_title).setMessage(R.string.internet_not_connected_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showLoginUnavailableDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showPrivateDatabaseUnavailableDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showCannotDownloadKeysDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showUnknownExceptionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showDefaultLoginErrorDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showUnknownRequestStatusDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Reached only from the final else of the register-status chain.
     */
    private void showDefaultLoginErrorDialogFallback() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showRegistrationUnavailableDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showCannotCreateAccountDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    private void showDatabaseUnavailableDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shown when registration succeeded but the login that followed it did not.
     */
    private void showRegistrationFailedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Looked up on each call; callers use it only on the UI thread inside runOnActivity blocks.
     */
    private TextView getStatusView() {
        return (TextView) findViewById(R.id.splash_status);
    }

    private TextView getVersionView() {
        return (TextView) findViewById(R.id.splash_version);
    }

    /**
     * Falls back to an empty string when the package info or its versionName is null, so the
     * version label shows the format with an empty version.
     */
    private String getAppVersionName() {
        String result = "";
        PackageInfo packInfo = CommonUtils.getPackageInfoSafe(this);
        if (packInfo != null && packInfo.versionName != null) {
            result = packInfo.versionName;
        }
        return result;
    }

    /**
     * Used by proceedToNextScreen when a token login fails and AppConfig.isVerbose() is true; OK
     * marks FINISHED and closes the splash.
     */
    private void showAccountDisabledFinishDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.login_error_title).setMessage(R.string.login_error_message).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                state = new SplashState(SplashState.FINISHED);
                finish();
            }
        });
        builder.show();
    }
}
