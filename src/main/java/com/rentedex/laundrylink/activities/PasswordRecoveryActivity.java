/*
 * Runs the password recovery screen: onContinueClick checks that the typed text is an email, then
 * shows progress and calls sendPasswordReset on a worker thread. requestPasswordReset posts the
 * outcome back to the activity, which dismisses progress and shows a success or error dialog whose
 * only button closes the screen. onCreate loads a corner image as a view background and keeps the
 * content below the system bars, and onDestroy removes that inset listener.
 */
package com.rentedex.laundrylink.activities;

import app.laundry.GlideHelper;
import app.laundry.ThreadUtils;
import app.util.CommonUtils;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import androidx.appcompat.app.AlertDialog;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class PasswordRecoveryActivity extends BaseActivity {

    /**
     * Called on the worker thread started by onContinueClick, so sendPasswordReset runs there and
     * only the dialog work is posted to the activity through runOnActivity.
     */
    private void requestPasswordReset(final String email) {
        final SharedApplication application = SharedApplication.getInstance();
        final boolean success = application.getUserSession().sendPasswordReset(email);

        ThreadUtils.runOnActivity(this, new Runnable() {
            public void run() {
                // If the screen was destroyed while the request ran, the result is dropped because
                // no dialog can be shown on it.
                if (PasswordRecoveryActivity.this.isDestroyed()) {
                    return;
                }
                final AlertDialog.Builder builder;
                PasswordRecoveryActivity.this.dismissProgress();
                builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
                // Both outcomes end the screen through the dialog's button, and neither dialog is
                // cancelable, so the user always leaves through that button after seeing the
                // result.
                if (success) {
                    builder.setTitle(R.string.passwordRecoveryWindow_resetEmailSuccess_title)
                              .setMessage(R.string.passwordRecoveryWindow_resetEmailSuccess_message)
                              .setCancelable(false)
                              .setPositiveButton(R.string.loginWindow_dismissKeyError_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    PasswordRecoveryActivity.this.finish();
                                                }
                                            });
                } else {
                    builder.setTitle(R.string.passwordRecoveryWindow_resetEmailError_title)
                              .setMessage(R.string.passwordRecoveryWindow_resetEmailError_message)
                              .setCancelable(false)
                              .setPositiveButton(R.string.loginWindow_dismissKeyError_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    PasswordRecoveryActivity.this.finish();
                                                }
                                            });
                }
                builder.show();
            }
        }
        );
    }

    @SuppressWarnings("unused")
    public void onContinueClick(final View v) {
        final EditText emailField = this.findViewById(R.id.username);
        final String email = emailField.getText().toString();

        if (!CommonUtils.isEmail(email)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.passwordRecoveryWindow_emailError_title)
                      .setMessage(R.string.passwordRecoveryWindow_emailError_message)
                      .setCancelable(false)
                      .setPositiveButton(R.string.loginWindow_dismissKeyError_button,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialogInterface, int i) {
                                      // Returning focus to the field lets the user correct the
                                      // address straight away.
                                      emailField.requestFocus();
                                  }
                              });
            builder.show();
            return;
        }

        // Progress is shown on the UI thread before the worker starts, and requestPasswordReset
        // dismisses it once the result is back.
        this.showProgress();

        // Each tap that passes validation starts a new thread, and the thread is not kept in a
        // field.
        final Thread thread = new Thread("Change Password Request Thread") {
            public void run() {
                PasswordRecoveryActivity.this.requestPasswordReset(email);
            }
        };

        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_passwordrecovery);

        // The corner image goes through a custom target so it can be set as the background of the
        // settingsWindow_corner view.
        GlideHelper.with(this)
                .load(R.drawable.bg_corner_purple)
                .into(new CustomTarget() {
                          @Override
                          public void onResourceReady(final Object imageDrawable, final Transition transition) {
                              this.applyBackground(((Drawable) imageDrawable), transition);
                          }

                          @Override
                          public void onLoadCleared(final Drawable placeholder) {
                          }

                          public void applyBackground(final Drawable drawable, final Transition transition) {
                              PasswordRecoveryActivity.this.findViewById(R.id.settingsWindow_corner).setBackground(drawable);
                          }
                      }
                );

        // Keep the content below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.passwordRecoveryWindow_background), (v, insets) -> {
            final Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());

            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // As on the login screen, the top margin is raised to the combined status and
            // navigation bar top inset but never lowered, and CONSUMED keeps children from
            // applying the insets again.
            if (layoutParams.topMargin < safeInsets.top) {
                layoutParams.topMargin = safeInsets.top;
            }

            v.setLayoutParams(layoutParams);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onDestroy() {
        // The inset listener is removed before super.onDestroy so the background view no longer
        // refers to this activity through the lambda.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.passwordRecoveryWindow_background), null);

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.isProgressShowing()) {
            this.dismissProgress();
        }
    }
}
