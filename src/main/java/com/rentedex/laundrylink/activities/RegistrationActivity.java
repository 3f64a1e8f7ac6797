/*
 * Collects a new user's name, phone, email and password, checks them locally, and then registers
 * the user through UserSession on a background thread. A tap on Register is posted to the main
 * looper. submitRegistrationForm then validates the fields in a fixed order and shows the first
 * problem as a dialog; only a fully valid form reaches performRegistration. The returned
 * RegisterStatus selects a dialog. The two registered outcomes finish with RESULT_OK and a
 * "registerStatus" extra, while every other outcome leaves the user on the form. The Register
 * click listener is attached in onResume and removed in onPause.
 */
package com.rentedex.laundrylink.activities;

import app.util.CommonUtils;

import app.laundry.ThreadUtils;
import app.laundry.GlideHelper;
import app.laundry.AppConfig;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import androidx.appcompat.app.AlertDialog;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.usersession.UserSession;
import com.rentedex.laundrylink.usersession.UserSession.RegisterStatus;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.rentedex.laundrylink.SharedApplication;
import com.sapereaude.maskededittext.MaskedEditText;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both registered outcomes finish with RESULT_OK. The caller tells them apart by the
     * "registerStatus" extra, which holds the enum value itself as a Serializable.
     */
    private void showRegisteredLoginSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegSucTitle);
        builder.setMessage(R.string.RegSucMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                result.putExtra("registerStatus", RegisterStatus.RegisteredAndLoginSuccessful);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        builder.show();
    }

    private void showRegisteredLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegWUnaTitle);
        builder.setMessage(R.string.RegWUnaMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                result.putExtra("registerStatus", RegisterStatus.RegisteredAndLoginFailed);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Failure dialogs that do not finish leave all typed fields intact, so the user can correct
     * them and submit again.
     */
    private void showAlreadyRegisteredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegRegTitle);
        builder.setMessage(R.string.RegRegMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Used for every empty-field case and for a phone of the wrong length. OK moves focus to the
     * field passed in. Because the dialog is cancelable, dismissing it any other way skips the
     * focus change.
     */
    private void showEmptyFieldDialog(final EditText field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegEFTitle);
        builder.setMessage(R.string.RegEFMsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                field.requestFocus();
            }
        });
        builder.show();
    }

    private void showInvalidPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegInPhTitle);
        builder.setMessage(R.string.RegInPhMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Raised by the local isEmail check and moves focus back to the email field.
     * showInvalidEmailAddressDialog below uses the same strings for the server's
     * InvalidEmailAddress status, but it leaves focus alone and cannot be cancelled.
     */
    private void showInvalidEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegInExTitle);
        builder.setMessage(R.string.RegInExMsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText codeEmail = findViewById(R.id.CodeEmail);
                codeEmail.requestFocus();
            }
        });
        builder.show();
    }

    private void showInvalidEmailAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegInExTitle);
        builder.setMessage(R.string.RegInExMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void showPasswordTooShortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegPWShTitle);
        // The 8 passed into the message has to match the length check in submitRegistrationForm.
        builder.setMessage(getString(R.string.RegPWShMsg, 8));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText password = findViewById(R.id.Password);
                EditText confirm = findViewById(R.id.Confirm);
                // Both fields are cleared so the password is entered and confirmed again together.
                password.setText("");
                confirm.setText("");
                password.requestFocus();
            }
        });
        builder.show();
    }

    private void showPasswordMismatchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegMMTitle);
        builder.setMessage(R.string.RegMMMsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText password = findViewById(R.id.Password);
                EditText confirm = findViewById(R.id.Confirm);
                password.setText("");
                confirm.setText("");
                password.requestFocus();
            }
        });
        builder.show();
    }

    private void showCannotCreateAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegCAcTitle);
        builder.setMessage(R.string.RegCAcMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void showDatabaseUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegDWTitle);
        builder.setMessage(R.string.RegDWMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void showRegistrationUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegUnaTitle);
        builder.setMessage(R.string.RegUnaMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void showRegistrationFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setTitle(R.string.RegFaiTitle);
        builder.setMessage(R.string.RegFaiMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Everything after showProgress runs on a new thread, so only that thread waits on register.
     * The status it returns is carried into the runnable given to ThreadUtils.runOnActivity.
     */
    private void performRegistration(final String firstName, final String lastName, final String phone, final String email, final String password) {
        showProgress();

        final Thread submitRegistrationThread = new Thread() {
            public void run() {
                // Perform registration
                final SharedApplication application = SharedApplication.getInstance();
                final UserSession userSession = application.getUserSession();
                final RegisterStatus status = userSession.register(firstName, lastName, phone, email, password);

                ThreadUtils.runOnActivity(RegistrationActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Is activity destroyed?
                        if (isDestroyed()) {
                            // Yes - do not update UI
                            Intent result = new Intent();
                            // A result set once the screen is gone is not delivered. Turning the
                            // screen keeps this instance (see the manifest), so this is not reached then.
                            result.putExtra("registerStatus", status);
                            setResult(RESULT_OK, result);
                            return;
                        }

                        // Progress is dismissed only on the live-activity path, just before the
                        // status dialog appears.
                        dismissProgress();

                        // Any status not matched below falls to the generic failure dialog, so an
                        // unexpected status never throws here.
                        if (status == RegisterStatus.RegisteredAndLoginSuccessful) {
                            showRegisteredLoginSuccessDialog();
                        } else if(status == RegisterStatus.RegisteredAndLoginFailed) {
                            showRegisteredLoginFailedDialog();

                        } else if (status == RegisterStatus.AlreadyRegistered) {
                            showAlreadyRegisteredDialog();

                        } else if (status == RegisterStatus.InvalidPhoneNumber) {
                            showInvalidPhoneDialog();

                        } else if (status == RegisterStatus.InvalidEmailAddress) {
                            showInvalidEmailAddressDialog();

                        } else if (status == RegisterStatus.CannotCreateAccount) {
                            showCannotCreateAccountDialog();
                        } else if (status == RegisterStatus.DatabaseTemporarilyUnavailable) {
                            showDatabaseUnavailableDialog();

                        } else if (status == RegisterStatus.RegistrationUnavailable) {
                            showRegistrationUnavailableDialog();

                        } else {
                            // Show failure dialog
                            showRegistrationFailedDialog();
                        }
                    }
                });
            }
        };
        // The name is set after construction but before start, so the thread carries it for its
        // whole run.
        submitRegistrationThread.setName("Registration Thread");
        submitRegistrationThread.start();
    }

    /**
     * Checks stop at the first failure, in this order: first name, last name, phone, email,
     * password, confirm, email format, password length, then match. For example, a password of "
     * abcdefg " trims to 7 characters and shows the too-short dialog even when confirm is
     * identical.
     */
    private void submitRegistrationForm() {
        // Get all required fields
        EditText fnv = findViewById(R.id.FirstName);
        EditText lnv = findViewById(R.id.LastName);
        MaskedEditText ph = findViewById(R.id.Phone);
        EditText em = findViewById(R.id.CodeEmail);
        EditText pv = findViewById(R.id.Password);
        EditText cv = findViewById(R.id.Confirm);

        // Get trimmed values
        String firstName = fnv.getText().toString().trim();
        String lastName = lnv.getText().toString().trim();
        // The phone comes from getRawText rather than getText, and unlike the other fields it is
        // not trimmed.
        String phone = ph.getRawText();
        String email = em.getText().toString().trim();
        // Passwords are trimmed as well, so leading or trailing spaces never reach register and do
        // not count toward the length of 8.
        String password = pv.getText().toString().trim();
        String confirm = cv.getText().toString().trim();

        // Validate all required fields
        if (firstName.isEmpty() == true) {
            showEmptyFieldDialog(fnv);
        } else if (lastName.isEmpty() == true) {
            showEmptyFieldDialog(lnv);
        } else if (AppConfig.isDeveloperBuild() == true && phone.length() != 10) {
            // Reached only in a developer build when the raw phone is not exactly 10 characters,
            // for example 4 digits. The empty-field dialog is reused and focuses the phone field.
            // Other builds disable the phone field in onCreate and never check its length.
            showEmptyFieldDialog(ph);
        } else if (email.isEmpty() == true) {
            showEmptyFieldDialog(em);
        } else if (password.isEmpty() == true) {
            showEmptyFieldDialog(pv);
        } else if (confirm.isEmpty() == true) {
            showEmptyFieldDialog(cv);
        } else if (CommonUtils.isEmail(email) == false) {
            showInvalidEmailDialog();
        } else if (password.length() < 8) {
            showPasswordTooShortDialog();
        } else if (password.equals(confirm) == false) {
            showPasswordMismatchDialog();
        } else {
            // All required fields are valid
            performRegistration(firstName, lastName, phone, email, password);
        }
    }

    /**
     * Called from the content insets listener when that listener raises the top margin, so the
     * space above the logo comes from the inset alone.
     */
    private void resetLogoTopMargin() {
        ImageView logoImageView = findViewById(R.id.Logo);
        ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) logoImageView.getLayoutParams();
        imageLayoutParams.topMargin = 0;
        logoImageView.setLayoutParams(imageLayoutParams);
    }

    @Override
    public void onClick(final View view) {
        // The id is read now and captured as final, because the runnable runs after this callback
        // has returned.
        final int viewID = view.getId();

        Handler handler = new Handler(Looper.getMainLooper());
        // The form is checked on a later pass of the main looper, 1 ms after the tap, rather than
        // inside the click callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewID == R.id.Register) {
                    submitRegistrationForm();
                }
            }
        }, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_registration_layout);

        // Manually inflate the background image
        GlideHelper.with(this).load(R.raw.bkgd_washer).into(new CustomTarget() {
            public void applyDrawable(Drawable drawable, Transition dataSource) {
                // Update the view widget
                View remailFrameView = findViewById(R.id.RegFrame);
                remailFrameView.setBackground(drawable);
            }

            @Override
            public void onResourceReady(Object resource, Transition dataSource) {
                applyDrawable((Drawable) resource, dataSource);
            }


            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });

        // Are we a development build?
        if (AppConfig.isDeveloperBuild() == false) {
            // No - disable phone field
            findViewById(R.id.Phone).setEnabled(false);
        }

        // Setup fit windows listener for edit fields layout
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.RegContentLayout), (v, insets) -> {
            // Is the keyboard showing?
            boolean keyboard = insets.isVisible(WindowInsetsCompat.Type.ime());

            // Apply bottom insets to layout
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // The top margin only grows to the status bar inset; for example, 24 becomes 63 when
            // the bar is 63, and the logo margin is zeroed whenever that happens. The bottom
            // margin follows the keyboard while it shows and the navigation bar otherwise.
            // Returning CONSUMED keeps these insets from reaching the children.
            Insets key = insets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            // Do we have a top inset?
            if (mlp.topMargin < bar.top) {
                // Yes - override
                mlp.topMargin = bar.top;

                // Reset the logo margins
                resetLogoTopMargin();
            }

            // Is the keyboard showing?
            if (keyboard) {
                // Yes - apply bottom inset
                mlp.bottomMargin = key.bottom;
            } else {
                // No - apply bottom inset for navigation bar
                mlp.bottomMargin = bar.bottom;
            }
            v.setLayoutParams(mlp);

            // Done
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onDestroy() {
        // Disable fit windows insets listener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.RegContentLayout),null);

        // Only the insets listener is cleared here, since onPause has already removed the Register
        // click listener.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The Register listener exists only while the activity is resumed, so taps while it is
        // paused do nothing; onResume attaches it again.
        View registerView = findViewById(R.id.Register);
        super.onPause();
        registerView.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        View registerView = findViewById(R.id.Register);
        super.onResume();
        registerView.setOnClickListener(this);
    }
}
