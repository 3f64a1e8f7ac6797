package com.rentedex.laundrylink.activities;

import app.util.CommonUtils;

import app.laundry.ThreadUtils;
import app.laundry.GlideHelper;

import O.A0;
import O.Y_2;

import androidx.appcompat.app.AlertDialog;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.usersession.UserSession;
import com.rentedex.laundrylink.usersession.UserSession.ReferFriendStatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.laundrylink.SharedApplication;

/**
 * Screen that sends a referral to one email address, typed or picked from a contact, and reports
 * the outcome in a dialog.
 */
public class ReferralCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept in a field so onDestroy can remove the same watcher instance that onCreate added.
     */
    private TextWatcher codeWatcher = null;
    private e.c_2 contactPickerLauncher = null;

    /**
     * Success is the only outcome that closes the screen. Every failure dialog leaves the entry
     * open so the address can be changed and sent again.
     */
    private void showReferSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefSucTitle);
        builder.g(R.string.RefSucMsg);
        builder.n(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReferralCodeActivity.this.finish();
            }
        });
        builder.d(false);
        builder.t();
    }

    private void showInvalidEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailInvEmlTitle);
        builder.g(R.string.RefFailInvEmlMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    private void showDuplicateReferralDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailDupEmlTitle);
        builder.g(R.string.RefFailDupEmlMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    private void showCouldNotSendEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailSndEmlTitle);
        builder.g(R.string.RefFailSndEmlMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    private void showInvalidUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailInvUsrTitle);
        builder.g(R.string.RefFailInvUsrMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    private void showCannotReferSelfDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailSlfTitle);
        builder.g(R.string.RefFailSlfMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    private void showReferUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.q(R.string.RefFailUnaTitle);
        builder.g(R.string.RefFailUnaMsg);
        builder.n(R.string.ok, null);
        builder.d(false);
        builder.t();
    }

    /**
     * Runs on the referral worker thread, not the main thread. The session call happens here, and
     * only the UI work is passed on through ThreadUtils.runOnActivity.
     */
    private void referFriend(final String email) {
        final SharedApplication application = SharedApplication.getInstance();
        final UserSession userSession = application.getUserSession();
        final ReferFriendStatus status = userSession.referFriend(email);
        ThreadUtils.runOnActivity(this, new Runnable() {
            @Override
            public void run() {
                // Is activity destroyed?
                if (ReferralCodeActivity.this.isDestroyed()) {
                    // Yes - do not update UI
                    return;
                }

                // Only reached while the activity is alive, so the progress dialog from
                // sendReferral is hidden before any result dialog appears.
                ReferralCodeActivity.this.hideProgressDialog();

                if (status == ReferFriendStatus.Success) {
                    showReferSuccessDialog();
                } else if (status == ReferFriendStatus.InvalidEmail) {
                    showInvalidEmailDialog();
                } else if (status == ReferFriendStatus.CannotReferSelf) {
                    showCannotReferSelfDialog();
                } else if (status == ReferFriendStatus.DuplicateReferral) {
                    showDuplicateReferralDialog();
                } else if (status == ReferFriendStatus.CouldNotSendFriendEmail) {
                    showCouldNotSendEmailDialog();
                } else if (status == ReferFriendStatus.InvalidUser) {
                    showInvalidUserDialog();
                } else if (status == ReferFriendStatus.ReferUnavailable) {
                    showReferUnavailableDialog();
                } else if (status == ReferFriendStatus.ReferTemporarilyUnavailable) {
                    showInvalidUserDialog();
                } else {
                    // An unmapped status throws here inside the UI callback, so any new
                    // ReferFriendStatus value needs its own branch above.
                    throw new RuntimeException("Unsupported refer friend status");
                }
            }
        });
    }

    /**
     * Reads and trims the address the same way updateSendButtonState does, so the value sent is
     * the one that enabled the button.
     */
    private void sendReferral() {
        // Get email address
        EditText codeData = findViewById(R.id.CodeData);
        final String email = codeData.getText().toString().trim();

        // Show progress dialog
        showProgressDialog();

        // The referral request runs off the main thread. The progress dialog shown just before
        // stays up until the UI callback in referFriend hides it.
        final Thread referralCodeThread = new Thread("Refer Friend Thread") {
            public void run() {
                referFriend(email);
            }
        };
        referralCodeThread.start();
    }

    /**
     * Called on every text change and once from onCreate, so the button starts disabled while the
     * field is empty.
     */
    private void updateSendButtonState() {
        // Get application object
        SharedApplication application = SharedApplication.getInstance();
        Button sendButton = findViewById(R.id.Send);
        // Get email address
        EditText codeData = findViewById(R.id.CodeData);
        // The comparison with the session email is exact and case-sensitive. An address that
        // differs from the session address only in letter case still enables Send.
        String email = codeData.getText().toString().trim();

        // Disable send by default
        sendButton.setEnabled(false);

        // Enable send if the email is valid and not our own email
        if (CommonUtils.isEmail(email) == true && email.compareTo(application.getUserSession().getEmail()) != 0)
            sendButton.setEnabled(true);
    }

    private void pickContact() {
        // Launch the phone book app picker for contacts
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        hideKeyboard();
        // Limiting the picker to email entries means the returned URI points at an email row,
        // which the result callback queries for its address column.
        pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        contactPickerLauncher.a(pickIntent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.Send) {
            sendReferral();
        } else if (view.getId() == R.id.Pick) {
            pickContact();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get application object
        SharedApplication application = SharedApplication.getInstance();

        // Set defaults
        double referrerReward = application.getUserSession().getReferrerReward();
        double friendReward = application.getUserSession().getFriendReward();
        // Must list the same buttons as onDestroy, so every listener set here is cleared there.
        int buttonIDs[] = { R.id.Send, R.id.Pick };

        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_refer_layout);

        // Manually inflate the background image
        GlideHelper.with(this).F(R.raw.bkgd_washer).u0(new C1.c_2() {
            public void applyDrawable(Drawable drawable, D1.b_2 dataSource) {
                // Update the view widget
                View referFrameView = findViewById(R.id.ReferFrame);
                referFrameView.setBackground(drawable);
            }

            @Override
            public void f(Object resource, D1.b_2 dataSource) {
                // The cast requires the loaded resource to be a Drawable. Any other type throws
                // ClassCastException.
                applyDrawable((Drawable) resource, dataSource);
            }

            @Override
            public void h(Drawable drawable) {
            }
        });


        // Set listener for buttons
        for (int b = 0; b < buttonIDs.length; b++) {
            Button buttonView = findViewById(buttonIDs[b]);
            buttonView.setOnClickListener(this);
        }

        // Set the reward text
        TextView msgTextView = findViewById(R.id.MessageText);
        // Each reward is compared with zero separately, and zero matches neither test. A referrer
        // reward of 5 with a friend reward of 0 falls through to the general message, and so do 0
        // and 0.
        if (referrerReward > 0 && friendReward > 0)
            msgTextView.setText(getString(R.string.RefSpcMsg, CommonUtils.formatCurrency(referrerReward), CommonUtils.formatCurrency(friendReward)));
        else if (referrerReward > 0 && friendReward < 0)
            msgTextView.setText(getString(R.string.RefSpcMsgR, CommonUtils.formatCurrency(referrerReward)));
        else if (referrerReward < 0 && friendReward > 0)
            msgTextView.setText(getString(R.string.RefSpcMsgF, CommonUtils.formatCurrency(friendReward)));
        else
            msgTextView.setText(R.string.RefGenMsg);

        // Create event handler for when the email text changes
        EditText codeData = findViewById(R.id.CodeData);
        // Only onTextChanged does any work. The send button is re-evaluated on every edit,
        // including text set by the contact picker below.
        codeWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Update the send button state
                updateSendButtonState();
            }

            public void afterTextChanged(Editable editable) {
            }
        };

        // Set email text change listener
        codeData.addTextChangedListener(codeWatcher);

        // Update the state of the send button
        updateSendButtonState();

        // Create contact picker
        contactPickerLauncher = E0(
            new f.d_2(),
            new e.b_2() {
                @Override
                public void a(Object result) {
                    onContactPicked((e.a_2) result);
                }

                // A cancelled pick or one with no data leaves the field untouched. A query that
                // returns no cursor or no rows does the same.
                public void onContactPicked(e.a_2 activityResult) {
                    // Do we have a valid contact picked?
                    if (activityResult.b() == Activity.RESULT_OK && activityResult.a() != null) {
                        // Extract the email address
                        TextView nameText = findViewById(R.id.CodeData);
                        Uri contactUri = activityResult.a().getData();

                        // We only need the email address column
                        String[] projection = { ContactsContract.CommonDataKinds.Email.DATA1 };

                        // Perform the query on the contact to get the email address column
                        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                                // Setting the text fires codeWatcher, so the send button follows
                                // the picked address without a separate call.
                                nameText.setText(cursor.getString(column_index));
                            }
                            // Closed only when the query returned a cursor, because a null cursor
                            // has nothing to release.
                            cursor.close();
                        }
                    }
                }
            });

        // Register toolbar insets listener
        Y_2.y0(findViewById(R.id.ReferToolbarLayout), (v, insets) -> {
            // Apply top insets to layout
            E.b_2 bar = insets.f(A0.n_2.e() | A0.n_2.a());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The top margin is only ever raised. A larger margin from the layout is kept, and
            // repeated inset callbacks leave it unchanged.
            if (mlp.topMargin < bar.b)
                mlp.topMargin = bar.b;
            v.setLayoutParams(mlp);

            // Done
            return A0.b;
        });

        // Register content insets listener
        Y_2.y0(findViewById(R.id.ReferContentLayout), (v, insets) -> {
            // Is the keyboard showing?
            boolean keyboard = insets.q(A0.n_2.b());

            // Apply top insets to layout
            E.b_2 bar = insets.f(A0.n_2.e() | A0.n_2.a());
            E.b_2 key = insets.f(A0.n_2.b());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The bottom margin is reassigned on every callback, so it goes back to the
            // non-keyboard value when the keyboard hides.
            if (keyboard) mlp.bottomMargin = key.d;
            else mlp.bottomMargin = bar.d;
            v.setLayoutParams(mlp);

            // Done
            return A0.b;
        });
    }

    @Override
    protected void onDestroy() {
        // Same button list as in onCreate.
        int buttonIDs[] = { R.id.Send, R.id.Pick };

        // Disable fit windows insets listener
        Y_2.y0(findViewById(R.id.ReferToolbarLayout), null);
        Y_2.y0(findViewById(R.id.ReferContentLayout), null);

        super.onDestroy();

        // Clear listener for buttons
        for (int b = 0; b < buttonIDs.length; b++) {
            Button buttonView = findViewById(buttonIDs[b]);
            buttonView.setOnClickListener(null);
        }

        // Unset email text change listener
        EditText codeData = findViewById(R.id.CodeData);
        codeData.removeTextChangedListener(codeWatcher);
        codeWatcher = null;

        // Destroy contact picker
        contactPickerLauncher = null;
    }
}
