/*
 * Lets the user request deletion of their account by entering an email address. submitDeletion
 * validates the address, shows progress and runs processDeletion on a new thread. That thread
 * calls UserSession.deleteAccount, then through the activity dismisses progress and shows a
 * non-cancelable dialog whose button closes the screen. The dialog title and message are chosen
 * from the returned SessionResult.
 */
package com.rentedex.laundrylink.activities;

import app.util.CommonUtils;

import app.laundry.GlideHelper;
import app.laundry.ThreadUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.usersession.UserSession;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Runs on the worker thread started by submitDeletion: the deleteAccount call completes on
	 * that thread, and only the UI work is posted through ThreadUtils.runOnActivity.
	 */
	private void processDeletion(String email)
	{
		final UserSession.SessionResult sessionResult = SharedApplication.getInstance().getUserSession().deleteAccount(email);

		ThreadUtils.runOnActivity(this, new Runnable()
		{
			@Override
			public void run()
			{
				// If the activity was destroyed during the request, no progress is dismissed and
				// no dialog is shown.
				if (isDestroyed())
				{
					return;
				}

				dismissProgress();

				final AlertDialog.Builder builder = new AlertDialog.Builder(DeleteAccountActivity.this);

				// Every outcome uses this same non-cancelable dialog whose only button finishes
				// the activity, so the user leaves this screen after any request.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.activity_resetpassword_finished_btn, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});

				if (sessionResult == UserSession.SessionResult.Success)
				{
					builder.setTitle(R.string.deleteaccount_alert_success_title).setMessage(R.string.deleteaccount_alert_success_message);
				}
				else if (sessionResult == UserSession.SessionResult.InvalidEmail)
				{
					builder.setTitle(R.string.deleteaccount_alert_invalidemail_title).setMessage(R.string.deleteaccount_alert_invalidemail_message);
				}
				else if (sessionResult == UserSession.SessionResult.InvalidUser)
				{
					builder.setTitle(R.string.deleteaccount_alert_invaliduser_title).setMessage(R.string.deleteaccount_alert_invaliduser_message);
				}
				else if (sessionResult == UserSession.SessionResult.CouldNotGenerateLink ||
						sessionResult == UserSession.SessionResult.CouldNotSendEmailLink ||
						sessionResult == UserSession.SessionResult.DeleteAccountTemporarilyUnavailable)
				{
					builder.setTitle(R.string.deleteaccount_alert_unavailable_title).setMessage(R.string.deleteaccount_alert_unavailable_message);
				}
				else
				{
					builder.setTitle(R.string.deleteaccount_alert_unknownerror_title).setMessage(R.string.deleteaccount_alert_unknownerror_message);
				}

				builder.show();
			}
		});

	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.btnSubmit)
		{
			submitDeletion();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closeaccount);

		GlideHelper.with(this).load(R.drawable.back_opt).into(new CustomTarget()
		{
			@Override
			public void onResourceReady(Object resource, Transition transition)
			{
				applyBackground((Drawable) resource, transition);
			}

			@Override
			public void onLoadCleared(Drawable placeholder)
			{
			}

			public void applyBackground(Drawable image, Transition transition)
			{
				findViewById(R.id.mainLayout).setBackground(image);
			}
		});

		final Button btnClose = findViewById(R.id.btnSubmit);

		btnClose.setOnClickListener(this);

		// Only raises the top margin to the status bar inset and never lowers a larger margin from
		// the layout; returning CONSUMED stops the insets from reaching child views.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.scvContainer), (view, insets) -> {

			final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			if (params.topMargin < systemBars.top)
			{
				params.topMargin = systemBars.top;
			}

			view.setLayoutParams(params);

			return WindowInsetsCompat.CONSUMED;
		});

	}

	@Override
	protected void onDestroy()
	{
		final Button btnClose = findViewById(R.id.btnSubmit);

		// Clearing the insets listener and, after super.onDestroy, the click listener drops the
		// references that point back to this activity.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.scvContainer), null);

		super.onDestroy();

		btnClose.setOnClickListener(null);
	}

	public void submitDeletion()
	{
		final EditText eTxtEmail = findViewById(R.id.eTxtEmail);
		final String email = eTxtEmail.getText().toString();

		// An address rejected by isEmail shows a dialog that refocuses the field, and no request
		// is sent.
		if (!CommonUtils.isEmail(email))
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.deleteaccount_error_invalidemail_title).setMessage(R.string.deleteaccount_error_invalidemail_message).setCancelable(false)
					.setPositiveButton(R.string.activity_resetpassword_finished_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							eTxtEmail.requestFocus();
						}
					});

			builder.show();

			return;
		}

		// Progress is shown before the thread starts and is dismissed in the runnable that
		// processDeletion posts; the email is captured as a final local for the thread.
		showProgress();

		new Thread("Delete Account Request Thread")
		{
			@Override
			public void run()
			{
				processDeletion(email);
			}
		}.start();
	}
}
