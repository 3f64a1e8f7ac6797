/*
 * Runs the sign-in screen: it checks the typed email and password, runs the session login on a
 * background thread, and turns the returned status into either navigation or one of many error
 * dialogs. onClick routes the five buttons, and authenticate hands the login result back to the UI
 * thread through handleLoginResult, which reaches openMainScreen on success. Registration goes
 * through an activity-result launcher registered in onCreate, and a successful register-and-login
 * restarts the app at the splash screen. The EXIT and AccountDisabled intent extras are checked on
 * creation and resume, while onStop interrupts any pending login and hides the progress indicator.
 */
package com.rentedex.laundrylink.activities;

import app.laundry.AppConfig;
import app.laundry.GlideHelper;
import app.laundry.ThreadUtils;
import app.util.CommonUtils;
import app.util.ObjectHolder;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.usersession.UserSession;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Worker started by the latest authenticate call; onStop interrupts it, and the field is left
     * set afterwards, which does no harm because interrupting a finished thread has no effect.
     */
    private Thread loginThread;
    /**
     * Launcher for the registration screen; it is registered in onCreate, used only by
     * openRegistration and set to null in onDestroy.
     */
    private ActivityResultLauncher resultLauncher;

    public LoginActivity() {
        super();
        loginThread = null;
        resultLauncher = null;
    }

    private EditText getUsernameField() {
        return this.findViewById(R.id.username);
    }

    /**
     * Started with plain startActivity because no result from the delete-account screen is read
     * here; the same holds for password recovery below.
     */
    private void openDeleteAccount() {
        final Intent intent = new Intent(this, DeleteAccountActivity.class);
        this.startActivity(intent);
    }

    /**
     * Reads both fields exactly as typed, without trimming, and leaves all checks to authenticate.
     */
    private void attemptLogin() {
        final String username = this.getUsernameField().getText().toString();
        final String password = this.getPasswordField().getText().toString();

        this.authenticate(username, password);
    }

    /**
     * Contact prompt that can only be closed by a button: the positive one opens the privacy
     * policy URL from AppConfig in whatever app handles ACTION_VIEW, and the negative one only
     * dismisses.
     */
    private void showSupportDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.login_contact_title)
                .setMessage(R.string.login_contact_policy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.login_contact_view_policy_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getPrivacyPolicyUrl()));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(R.string.login_contact_dismiss_button,
                        null);
        builder.show();
    }

    private void openPasswordRecovery() {
        final Intent intent = new Intent(this, PasswordRecoveryActivity.class);
        this.startActivity(intent);
    }

    /**
     * Goes through the launcher rather than startActivity so the registration result reaches the
     * callback registered in onCreate.
     */
    private void openRegistration() {
        final Intent intent = new Intent(this, RegistrationActivity.class);
        this.resultLauncher.launch(intent);
    }

    private EditText getPasswordField() {
        return this.findViewById(R.id.password);
    }

    /**
     * Offers support buttons only for contact details the session has: a dial button for a
     * non-empty phone and an email button for a non-empty address. With neither set the dialog has
     * no buttons, and being cancelable is then the only way to close it.
     */
    private void showAccountDisabledDialog() {
        final SharedApplication application = SharedApplication.getInstance();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.login_accountDisabled_message);
        builder.setTitle(R.string.login_accountDisabled_title);

        if (!TextUtils.isEmpty(application.getUserSession().getSupportPhone())) {
            final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        DialogInterface dialog, int id) {
                        dialSupportPhone();
                    }
                };
            builder.setPositiveButton(R.string.login_accountDisabled_dialPhone, clickListener);
        }

        if (!TextUtils.isEmpty(application.getUserSession().getSupportEmail())) {
            final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        DialogInterface dialog, int id) {
                        composeSupportEmail();
                    }
                };
            builder.setNegativeButton(R.string.login_accountDisabled_sendEmail, clickListener);
        }

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Like the other fixed error dialogs below, this one is not cancelable and its single button
     * has no listener, so pressing it only dismisses and leaves the user on the login form.
     */
    private void showEncryptionKeysDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_encryptionKeyError_title)
            .setMessage(R.string.login_encryptionKeyError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showHttpErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_serverError_title)
            .setMessage(R.string.login_serverError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showInvalidEmailDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_invalidEmailError_title)
            .setMessage(R.string.login_invalidEmailError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showInvalidPasswordDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_invalidPasswordError_title)
            .setMessage(R.string.login_invalidPasswordError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showInvalidLoginDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_invalidLoginError_title)
            .setMessage(R.string.login_invalidLoginError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showInvalidResponseDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_serverDataError_title)
            .setMessage(R.string.login_serverDataError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showLoginUnavailableDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_logInError_title)
            .setMessage(R.string.login_logInError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showNoInternetDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_connectionError_title)
            .setMessage(R.string.login_connectionError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showDatabaseUnavailableDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_databaseUnavailableError_title)
            .setMessage(R.string.login_databaseUnavailableError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    /**
     * Shown for the SuccessBadBundleDetected status; unlike plain Success it does not move on to
     * another screen.
     */
    private void showBadBundleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_signalrTimeout_title)
            .setMessage(R.string.login_signalrTimeout_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    /**
     * Used when a successful login returns a server message: the user must acknowledge it, and
     * only then does the OK button move on through openMainScreen.
     */
    private void showMessageDialog(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMainScreen();
                    }
                });
        builder.show();
    }

    private void showGenericErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_generalError_title)
            .setMessage(R.string.login_generalError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showUnknownErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_unknownError_title)
            .setMessage(R.string.login_unknownError_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private void showUnknownStatusDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.login_unknownStatus_title)
            .setMessage(R.string.login_unknownStatus_message)
            .setCancelable(false)
            .setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    private TextView getVersionLabel(){
        return this.findViewById(R.id.login_version_label);
    }

    /**
     * Validation runs on the UI thread first, so a malformed email or a too-short password
     * produces a dialog without starting a thread or showing progress. Otherwise progress is shown
     * and the login call runs on a named worker thread.
     */
    private void authenticate(final String username, final String password) {
        // The keyboard is hidden on every path, including the validation failures below.
        this.hideKeyboard();

        if (!CommonUtils.isEmail(username)) {
            this.showInvalidEmailDialog();
            return;
        }

        if (!CommonUtils.hasMinimumLength(password)) {
            this.showInvalidPasswordDialog();
            return;
        }

        this.showProgress();

        this.loginThread = new Thread("Authenticate Thread") {
            public void run() {
                final SharedApplication application = SharedApplication.getInstance();

                // The holder starts empty and login may fill it with a message; handleLoginResult
                // treats a null or empty value as no message.
                final ObjectHolder holder = new ObjectHolder(null);
                final UserSession.LoginStatus status = application.getUserSession().login(username, password, holder);

                // Dialogs and navigation must happen on the UI thread, so the status and message
                // are handed over to it here.
                ThreadUtils.runOnActivityAndWait(LoginActivity.this, new Runnable() {
                    public void run() {
                        // The activity may have been destroyed while login ran; no dialog can be
                        // shown on it then, so the result is dropped.
                        if (LoginActivity.this.isDestroyed()) {
                            return;
                        }
                        LoginActivity.this.handleLoginResult(status, (String)holder.getValue());
                    }
                });
            }
        };
        this.loginThread.start();
    }

    /**
     * Builds a support email from a format string resource filled with the support address, the
     * account number passed through formatUuid, the device name and the OS version, then offers it
     * through a chooser for ACTION_SENDTO.
     */
    private void composeSupportEmail() {
        final SharedApplication application = SharedApplication.getInstance();

        // Used when the session has no account, so the format still receives an id.
        String userAccountId = "0";

        if (application.getUserSession().getAccount() != null) {
            userAccountId = application.getUserSession().getAccount().AccountNumber;
        }

        final Uri uri = Uri.parse(getString(R.string.login_emailSupportFormat,
			application.getUserSession().getSupportEmail(), CommonUtils.formatUuid(userAccountId),
			application.getUserSession().getDeviceName(), application.getUserSession().getOsVersion())
		);

        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        startActivity(Intent.createChooser(intent, getString(R.string.login_openEmailSupport_title)));
    }

    /**
     * Normalizes the stored support phone to digits and opens the dialer prefilled with it; the
     * call itself is never placed from here.
     */
    private void dialSupportPhone() {
        final SharedApplication application = SharedApplication.getInstance();

        final String phone = CommonUtils.normalizePhoneDigits(application.getUserSession().getSupportPhone());

        final String phoneUri = String.format("tel:%s", phone);
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phoneUri));

        // resolveActivity returns null when no installed app handles ACTION_DIAL, and
        // startActivity would then throw, so a dialog explains instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showNoDialerDialog();
        }
    }

    private void showNoDialerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_noAppError_title);
        builder.setMessage(R.string.login_noAppError_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.loginWindow_dismissKeyError_button, null);
        builder.show();
    }

    /**
     * Returns an empty string when the package info cannot be read or has no versionName, so the
     * version label format always gets a non-null argument.
     */
    private String getAppVersionName(){
        final PackageInfo packageInfo = CommonUtils.getPackageInfoSafe(this);

        if (packageInfo != null){
            if (packageInfo.versionName != null){
                return packageInfo.versionName;
            }
        }

        return "";
    }

    /**
     * Runs on the UI thread; progress is dismissed before any branch, so no outcome leaves the
     * indicator up. Each listed LoginStatus maps to its own dialog, and any other value, null
     * included, falls through to the generic error.
     */
    private void handleLoginResult(final UserSession.LoginStatus status, final String message) {
        this.dismissProgress();

        if (status == UserSession.LoginStatus.Success) {
            // A successful login that carries a message shows it first, and navigation then
            // happens from that dialog's button instead of here.
            if (TextUtils.isEmpty(message)) {
                this.openMainScreen();
            } else {
                this.showMessageDialog(message);
            }
        } else if (status == UserSession.LoginStatus.SuccessBadBundleDetected) {
            this.showBadBundleDialog();
        } else if (status == UserSession.LoginStatus.InvalidLogin) {
            this.showInvalidLoginDialog();
        } else if (status == UserSession.LoginStatus.LoginUnavailable) {
            this.showLoginUnavailableDialog();
        } else if (status == UserSession.LoginStatus.PrivateDatabaseTemporarilyUnavailable) {
            this.showDatabaseUnavailableDialog();
        } else if (status == UserSession.LoginStatus.AccountDisabled) {
            this.showAccountDisabledDialog();
        } else if (status == UserSession.LoginStatus.CannotDownloadEncryptionKeys) {
            this.showEncryptionKeysDialog();
        } else if (status == UserSession.LoginStatus.NoInternet) {
            this.showNoInternetDialog();
        } else if (status == UserSession.LoginStatus.InvalidResponse) {
            this.showInvalidResponseDialog();
        } else if (status == UserSession.LoginStatus.HttpError) {
            this.showHttpErrorDialog();
        } else if (status == UserSession.LoginStatus.UnknownRequestStatus) {
            this.showUnknownStatusDialog();
        } else if (status == UserSession.LoginStatus.UnknownException) {
            this.showUnknownErrorDialog();
        } else {
            this.showGenericErrorDialog();
        }
    }

    /**
     * Picks the destination by whether CommonUtils.isNonNilUuid accepts the session location id:
     * if so MainActivity, otherwise ChangeLocationActivity with MustChooseLocation set to true.
     */
    private void openMainScreen() {
        final Intent intent;

        if (CommonUtils.isNonNilUuid(SharedApplication.getInstance().getUserSession().getLocationId())) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, ChangeLocationActivity.class);
            intent.putExtra("MustChooseLocation", true);
        }

        // CLEAR_TASK only takes effect together with NEW_TASK; the pair replaces the whole task so
        // Back cannot return to the login screen, and finish also closes this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.loginWindow_loginButton) {
            this.attemptLogin();
        } else if (v.getId() == R.id.loginWindow_registerButton) {
            this.openRegistration();
        } else if (v.getId() == R.id.loginWindow_forgotPasswordButton) {
            this.openPasswordRecovery();
        } else if (v.getId() == R.id.loginWindow_deleteAccountButton) {
            this.openDeleteAccount();
        } else if (v.getId() == R.id.loginWindow_contactButton) {
            this.showSupportDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_login);

        // An EXIT extra makes the screen finish right away; onResume checks the same extra again.
        final boolean shouldShutdown = this.getIntent().getBooleanExtra("EXIT", false);

        if (shouldShutdown) {
            this.finish();
        }

        this.getVersionLabel().setText(this.getString(R.string.login_version_label, getAppVersionName()));

		// The background goes through a custom target because it is set as the root layout's
		// background rather than loaded into an ImageView.
		GlideHelper.with(this)
			.load(R.drawable.bg_activity)
			.into(new CustomTarget()
			{
				@Override
				public void onResourceReady(final Object resource, final Transition transition)
				{
					this.applyBackground(((Drawable) resource), transition);
				}

				@Override
				public void onLoadCleared(final Drawable placeholder)
				{
				}

				public void applyBackground(final Drawable drawable, final Transition transition)
				{
					LoginActivity.this.findViewById(R.id.loginWindow_root_layout).setBackground(drawable);
				}
			});

        final ImageView leftCorner = this.findViewById(R.id.loginWindow_corner_left);
        final ImageView bottomCorner = this.findViewById(R.id.loginWindow_corner_bottom);
        final ImageView rightCorner = this.findViewById(R.id.loginWindow_corner_right);

		GlideHelper.with(this)
			.load(R.drawable.ic_corner_left)
			.into(leftCorner);

		GlideHelper.with(this)
			.load(R.drawable.ic_corner_bottom)
			.into(bottomCorner);

		GlideHelper.with(this)
			.load(R.drawable.ic_corner_right)
			.into(rightCorner);

        final Button loginButton = this.findViewById(R.id.loginWindow_loginButton);
        final Button registerButton = this.findViewById(R.id.loginWindow_registerButton);
        final Button passwordButton = this.findViewById(R.id.loginWindow_forgotPasswordButton);
        final Button deleteAccountButton = this.findViewById(R.id.loginWindow_deleteAccountButton);
        final Button contactButton = this.findViewById(R.id.loginWindow_contactButton);

        // All five buttons share this activity as their listener; onClick tells them apart by id,
        // and onDestroy detaches them.
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);

        // Registration has to happen during creation, because AndroidX rejects
        // registerForActivityResult once the activity has reached STARTED.
        this.resultLauncher = this.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback()
            {
                @Override
                public void onActivityResult(final Object result) {
                    this.handleResult(((ActivityResult) result));
                }

                public void handleResult(final ActivityResult result) {
                    // Only a RESULT_OK return carrying data is considered; cancelling registration
                    // or returning no intent leaves the login screen as it was.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                        return;
                    }

					final UserSession.RegisterStatus status = CommonUtils.getSerializableExtraCompat(result.getData(), "registerStatus", UserSession.RegisterStatus.class);

                    // Any status other than RegisteredAndLoginSuccessful leaves the user here to
                    // log in manually.
                    if (status != UserSession.RegisterStatus.RegisteredAndLoginSuccessful) {
                        return;
                    }

					// After a combined register and login the app restarts at SplashActivity in a
					// fresh task; NO_HISTORY keeps the splash itself off the back stack once the
					// user moves on from it.
					final Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                }
            });

		// Keep the content below the system bars
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.loginWindow_background), (v, insets) -> {
			final Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());

			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			// The top margin is only ever raised to the inset, never lowered: for example a 16px
			// margin with a 24px inset becomes 24px, while a 32px margin stays 32px.
			if (layoutParams.topMargin < safeInsets.top)
			{
				layoutParams.topMargin = safeInsets.top;
			}

			v.setLayoutParams(layoutParams);
			// Returning CONSUMED stops the insets from reaching this view's children, so they do
			// not apply them a second time.
			return WindowInsetsCompat.CONSUMED;
		});

		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.loginWindow_bottombar), (v, insets) -> {
			final Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());

			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			// Unlike the top margin, the bottom margin is overwritten outright, so any layout
			// margin is replaced by the inset, including 0 when the bottom inset is 0.
			layoutParams.bottomMargin = safeInsets.bottom;

			v.setLayoutParams(layoutParams);
			return WindowInsetsCompat.CONSUMED;
		});
    }

    @Override
    protected void onDestroy() {
        final Button loginButton = this.findViewById(R.id.loginWindow_loginButton);
        final Button registerButton = this.findViewById(R.id.loginWindow_registerButton);
        final Button passwordButton = this.findViewById(R.id.loginWindow_forgotPasswordButton);
        final Button deleteAccountButton = this.findViewById(R.id.loginWindow_deleteAccountButton);
        final Button contactButton = this.findViewById(R.id.loginWindow_contactButton);

		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.loginWindow_background), null);
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.loginWindow_bottombar), null);

        super.onDestroy();

        loginButton.setOnClickListener(null);
        registerButton.setOnClickListener(null);
        passwordButton.setOnClickListener(null);
        deleteAccountButton.setOnClickListener(null);
        contactButton.setOnClickListener(null);

        this.resultLauncher = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean shouldShutdown = this.getIntent().getBooleanExtra("EXIT", false);

        if (shouldShutdown) {
            this.finish();
            return;
        }

        if (this.getIntent().getBooleanExtra("AccountDisabled", false)) {
            // Removing the extra before showing the dialog means it appears once per intent, not
            // again on each later resume.
            this.getIntent().removeExtra("AccountDisabled");
            this.showAccountDisabledDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.loginThread != null) {
			this.loginThread.interrupt();
		}

        if (this.isProgressShowing()) {
            this.dismissProgress();
        }
    }
}
