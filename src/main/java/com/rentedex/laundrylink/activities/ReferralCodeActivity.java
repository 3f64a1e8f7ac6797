/*
 * Lets the signed-in user refer a friend by email. The user types an address or picks one from
 * contacts, and the Send button is enabled only while the text passes CommonUtils.isEmail and
 * differs from the session's own email. Sending shows progress and starts a background thread that
 * calls UserSession.referFriend. The resulting status goes through ThreadUtils.runOnActivity,
 * which dismisses progress and shows one dialog for that status; only success finishes the screen.
 * onCreate wires the button clicks, text watcher, contact picker and insets listeners, and
 * onDestroy detaches them again.
 */
package com.rentedex.laundrylink.activities;

import app.util.CommonUtils;

import app.laundry.ThreadUtils;
import app.laundry.GlideHelper;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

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

public class ReferralCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field so onDestroy can remove the same watcher instance that onCreate added.
     */
    private TextWatcher codeWatcher = null;
    /**
     * Registered in onCreate; pickContact calls launch on it, so it has to be set before
     * pickContact can run.
     */
    private ActivityResultLauncher contactPickerLauncher = null;

    /**
     * The success dialog is the only one that closes the screen, through its OK button.
     * setCancelable(false) means it cannot be dismissed without finishing.
     */
    private void showReferSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefSucTitle);
        builder.setMessage(R.string.RefSucMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReferralCodeActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The failure dialogs share one shape: a title, a message and an OK button with no listener.
     * Closing them leaves the typed address in the field for another try.
     */
    private void showInvalidEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailInvEmlTitle);
        builder.setMessage(R.string.RefFailInvEmlMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void showDuplicateReferralDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailDupEmlTitle);
        builder.setMessage(R.string.RefFailDupEmlMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void showCouldNotSendEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailSndEmlTitle);
        builder.setMessage(R.string.RefFailSndEmlMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void showInvalidUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailInvUsrTitle);
        builder.setMessage(R.string.RefFailInvUsrMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void showCannotReferSelfDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailSlfTitle);
        builder.setMessage(R.string.RefFailSlfMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shown for both ReferUnavailable and ReferTemporarilyUnavailable, so the user sees the same
     * text for either status.
     */
    private void showReferUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralCodeActivity.this);
        builder.setTitle(R.string.RefFailUnaTitle);
        builder.setMessage(R.string.RefFailUnaMsg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs on the thread started by sendReferral, so the blocking userSession.referFriend call
     * holds up that thread rather than the UI. Only the final status crosses into the runnable
     * passed to ThreadUtils.runOnActivity.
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

                // Progress is dismissed before any dialog is chosen. This holds for every status,
                // including one that reaches the exception below.
                ReferralCodeActivity.this.dismissProgress();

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
                    showReferUnavailableDialog();
                } else {
                    // A status that matches no branch stops with this exception instead of showing
                    // a generic dialog, so any new ReferFriendStatus value needs its own branch
                    // above.
                    throw new RuntimeException("Unsupported refer friend status");
                }
            }
        });
    }

    /**
     * Reads the address at tap time and trims it the same way updateSendButtonState does, so the
     * value sent is the same text that enabled the button.
     */
    private void sendReferral() {
        // Get email address
        EditText codeData = findViewById(R.id.CodeData);
        final String email = codeData.getText().toString().trim();

        // Show progress dialog
        showProgress();

        // A new named thread is created for each send; the name identifies it in thread listings.
        final Thread referralCodeThread = new Thread("Refer Friend Thread") {
            public void run() {
                referFriend(email);
            }
        };
        referralCodeThread.start();
    }

    private void updateSendButtonState() {
        // Get application object
        SharedApplication application = SharedApplication.getInstance();
        Button sendButton = findViewById(R.id.Send);
        // Get email address
        EditText codeData = findViewById(R.id.CodeData);
        String email = codeData.getText().toString().trim();

        // Disable send by default
        sendButton.setEnabled(false);

        // Enable send if the email is valid and not our own email
        if (CommonUtils.isEmail(email) == true && email.compareTo(application.getUserSession().getEmail()) != 0)
            sendButton.setEnabled(true);
    }

    /**
     * The Email content type limits the picker to email entries, so the returned URI can be
     * queried for the DATA1 column in onContactPicked. The keyboard is hidden before the picker
     * opens.
     */
    private void pickContact() {
        // Launch the phone book app picker for contacts
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        hideKeyboard();
        pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        contactPickerLauncher.launch(pickIntent);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this one listener, which onCreate sets; clicks from any other id are
        // ignored.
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
        // Both rewards are read once per creation, so a reward changed later is not shown until
        // the screen is created again.
        double friendReward = application.getUserSession().getFriendReward();
        // onDestroy rebuilds the same two ids to clear these listeners, so the two lists must stay
        // in step.
        int buttonIDs[] = { R.id.Send, R.id.Pick };

        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_refer_layout);

        // Manually inflate the background image
        GlideHelper.with(this).load(R.raw.bkgd_washer).into(new CustomTarget() {
            // Glide delivers the loaded drawable here, after setContentView has run, so ReferFrame
            // exists when its background is set.
            public void applyDrawable(Drawable drawable, Transition dataSource) {
                // Update the view widget
                View referFrameView = findViewById(R.id.ReferFrame);
                referFrameView.setBackground(drawable);
            }

            @Override
            public void onResourceReady(Object resource, Transition dataSource) {
                applyDrawable((Drawable) resource, dataSource);
            }

            // Nothing is undone when Glide clears the load, so the last background stays on the
            // view.
            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });


        // Set listener for buttons
        for (int b = 0; b < buttonIDs.length; b++) {
            Button buttonView = findViewById(buttonIDs[b]);
            buttonView.setOnClickListener(this);
        }

        // Set the reward text
        TextView msgTextView = findViewById(R.id.MessageText);
        // Each reward is compared with zero separately. A referrer reward of 5 with a friend
        // reward of 0 shows the referrer-only message, while 0 and 0 fall through to the general
        // message.
        if (referrerReward > 0 && friendReward > 0)
            msgTextView.setText(getString(R.string.RefSpcMsg, CommonUtils.formatCurrency(referrerReward), CommonUtils.formatCurrency(friendReward)));
        else if (referrerReward > 0 && friendReward == 0)
            msgTextView.setText(getString(R.string.RefSpcMsgR, CommonUtils.formatCurrency(referrerReward)));
        else if (referrerReward == 0 && friendReward > 0)
            msgTextView.setText(getString(R.string.RefSpcMsgF, CommonUtils.formatCurrency(friendReward)));
        else
            msgTextView.setText(R.string.RefGenMsg);

        // Create event handler for when the email text changes
        EditText codeData = findViewById(R.id.CodeData);
        // Only onTextChanged does any work. Every keystroke or setText, including the one from the
        // contact picker, re-runs updateSendButtonState.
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
        contactPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    onContactPicked((ActivityResult) result);
                }

                // Ignores a cancelled picker or a result with no intent. Otherwise it queries the
                // picked URI for the email column and writes the first row into CodeData. That
                // setText fires codeWatcher, so Send is re-evaluated for the picked address. A
                // cursor with no rows leaves the field as it was.
                public void onContactPicked(ActivityResult activityResult) {
                    // Do we have a valid contact picked?
                    if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
                        // Extract the email address
                        TextView nameText = findViewById(R.id.CodeData);
                        Uri contactUri = activityResult.getData().getData();

                        // We only need the email address column
                        String[] projection = { ContactsContract.CommonDataKinds.Email.DATA1 };

                        // Perform the query on the contact to get the email address column
                        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                                nameText.setText(cursor.getString(column_index));
                            }
                            cursor.close();
                        }
                    }
                }
            });

        // Register toolbar insets listener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ReferToolbarLayout), (v, insets) -> {
            // Apply top insets to layout
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // The top margin only ever grows. A margin of 24 with a status bar top of 63 becomes
            // 63, while a margin of 80 stays 80. Returning CONSUMED stops these insets from
            // reaching the toolbar's children.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (mlp.topMargin < bar.top)
                mlp.topMargin = bar.top;
            v.setLayoutParams(mlp);

            // Done
            return WindowInsetsCompat.CONSUMED;
        });

        // Register content insets listener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ReferContentLayout), (v, insets) -> {
            // Is the keyboard showing?
            boolean keyboard = insets.isVisible(WindowInsetsCompat.Type.ime());

            // Apply top insets to layout
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Only the content's bottom margin changes. It takes the keyboard height while the
            // keyboard is visible (say 900), and otherwise the navigation bar height (say 48), so
            // the field and buttons sit above whichever is showing.
            Insets key = insets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (keyboard) mlp.bottomMargin = key.bottom;
            else mlp.bottomMargin = bar.bottom;
            v.setLayoutParams(mlp);

            // Done
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onDestroy() {
        // Must list the same ids as onCreate so that every click listener set there is cleared.
        int buttonIDs[] = { R.id.Send, R.id.Pick };

        // Disable fit windows insets listener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ReferToolbarLayout), null);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ReferContentLayout), null);

        super.onDestroy();

        // Clear listener for buttons
        for (int b = 0; b < buttonIDs.length; b++) {
            Button buttonView = findViewById(buttonIDs[b]);
            buttonView.setOnClickListener(null);
        }

        // Unset email text change listener
        EditText codeData = findViewById(R.id.CodeData);
        codeData.removeTextChangedListener(codeWatcher);
        // The watcher and launcher references are dropped so the destroyed activity no longer
        // holds these callbacks.
        codeWatcher = null;

        // Destroy contact picker
        contactPickerLauncher = null;
    }
}
