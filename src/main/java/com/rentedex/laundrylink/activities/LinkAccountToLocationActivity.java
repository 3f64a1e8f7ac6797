/*
 * Links the account to a location by scanning a QR code. The first touch anywhere on the main
 * layout opens BarcodeScannerActivity, and the scanned text comes back through scanLauncher. On a
 * background thread the text is decrypted and, if it contains a '|', sent to the user session as a
 * location update. The outcome either restarts the app at SplashActivity, sends the user to
 * LoginActivity with cleared credentials, or shows a dialog whose OK button closes this screen. A
 * cancelled scan closes the screen directly.
 */
package com.rentedex.laundrylink.activities;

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
import com.google.zxing.BarcodeFormat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.barcodescanner.activities.BarcodeScannerActivity;
import com.rentedex.laundrylink.usersession.UserSession.LocationUpdateResult;

import java.util.Objects;

import scheduling.TaskScheduler;
import crypto.CryptoUtils;

public class LinkAccountToLocationActivity extends BaseActivity
		implements View.OnTouchListener {

	/**
	 * True until the first touch launches the scanner; the back interceptor reports this value.
	 */
	private boolean scanEnabled = true;
	private ActivityResultLauncher scanLauncher = null;
	private BackInterceptor backPressHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_account_to_location);

		GlideHelper.with(this)
				.load(R.drawable.login_bg)
				.into(new CustomTarget() {
					@Override
					public void onResourceReady(Object resource, Transition dataSource) {
						applyBackground((Drawable) resource,
								dataSource);
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}

					private void applyBackground(Drawable placeholder,
					                             Transition dataSource) {
						View mainLayoutView;

						mainLayoutView = findViewById(R.id.linkAccountToLocationMainLayout);

						mainLayoutView.setBackground(placeholder);
					}
				});

		// Registered in onCreate, as the activity result API requires registration before the
		// activity is started.
		scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback() {
					@Override
					public void onActivityResult(Object resultObject) {
						onScanFinished((ActivityResult) resultObject);
					}

					private void onScanFinished(ActivityResult result) {
						String scanResult;

						// On RESULT_OK the SCAN_RESULT extra is read and the progress indicator
						// shown, then decryption and the location update run on a new thread.
						// requireNonNull throws if the scanner returned no data or no extra. Any
						// other result code closes this screen.
						if (result.getResultCode() == RESULT_OK) {
							Intent intent = result.getData();
							Objects.requireNonNull(intent);
							scanResult = intent.getStringExtra(
									"SCAN_RESULT");
							showProgress();

							new Thread() {
								@Override
								public void run() {
									handleScanResult(Objects
											.requireNonNull(
													scanResult));
								}
							}.start();
						} else {
							finish();
						}
					}
				});

		backPressHandler =
				new BackInterceptor() {
					@Override
					public boolean shouldIntercept() {
						return scanEnabled;
					}
				};
		setBackInterceptor(backPressHandler);

		((RelativeLayout) findViewById(R.id.linkAccountToLocationMainLayout)).setOnTouchListener(this);

		// Raises the top margin to at least the system bars' top inset but never lowers it: a 16
		// px margin under a 24 px bar becomes 24 px, while a 40 px margin stays 40 px. Returning
		// CONSUMED keeps child views from receiving the insets again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linkAccountToLocationTopStatusLayout),
				(view, windowInsets) -> {
					Insets systemBarsInsets =
							windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
					ViewGroup.MarginLayoutParams marginLayoutParams =
							(ViewGroup.MarginLayoutParams) view.getLayoutParams();

					if (marginLayoutParams.topMargin < systemBarsInsets.top) {
						marginLayoutParams.topMargin = systemBarsInsets.top;
					}
					view.setLayoutParams(marginLayoutParams);

					return WindowInsetsCompat.CONSUMED;
				});

		// Same margin rule for the second status layout.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linkAccountToLocationStatusLayout),
				(view, windowInsets) -> {
					Insets systemBarsInsets =
							windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
					ViewGroup.MarginLayoutParams marginLayoutParams =
							(ViewGroup.MarginLayoutParams) view.getLayoutParams();

					if (marginLayoutParams.topMargin < systemBarsInsets.top) {
						marginLayoutParams.topMargin = systemBarsInsets.top;
					}
					view.setLayoutParams(marginLayoutParams);

					return WindowInsetsCompat.CONSUMED;
				});
	}

	@Override
	public void onDestroy() {
		RelativeLayout mainLayout;

		mainLayout = findViewById(R.id.linkAccountToLocationMainLayout);

		// The inset listeners, touch listener and back interceptor are detached before the
		// superclass teardown.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linkAccountToLocationTopStatusLayout),
				null);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linkAccountToLocationStatusLayout),
				null);
		mainLayout.setOnTouchListener(null);
		setBackInterceptor(null);

		super.onDestroy();

		scanLauncher = null;
		backPressHandler = null;
	}

	/**
	 * Any touch starts a single scan: the touch listener is removed and scanEnabled cleared first,
	 * so further touches cannot launch the scanner again. Returning false leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		RelativeLayout mainLayout;
		Intent intent;

		mainLayout = findViewById(R.id.linkAccountToLocationMainLayout);

		intent = new Intent(this, BarcodeScannerActivity.class);
		scanEnabled = false;
		mainLayout.setOnTouchListener(null);
		// Extras passed to the scanner are the QR code format name, a beep flag and this screen's
		// background image id.
		intent.putExtra("SCAN_FORMATS",
				BarcodeFormat.QR_CODE.toString());
		intent.putExtra("BEEP_ENABLED",
				true);
		intent.putExtra("BACKGROUND_IMAGE_ID",
				R.drawable.login_bg);

		scanLauncher.launch(intent);

		return false;
	}

	/**
	 * Runs on the background thread started after a successful scan, so every UI step is posted
	 * back to the activity and skipped if it was destroyed meanwhile.
	 */
	private void handleScanResult(String scanResult) {
		SharedApplication sharedApplication;
		String decryptedResult;
		LocationUpdateResult updateResult;

		sharedApplication = SharedApplication.getInstance();
		try {
			// A code that fails to decrypt gets the bad-scan dialog.
			decryptedResult = CryptoUtils.decrypt(this,
					scanResult);
		} catch (Exception exception) {
			exception.printStackTrace();
			ThreadUtils.runOnActivity(this,
					new Runnable() {
						@Override
						public void run() {
							if (!isDestroyed()) {
								dismissProgress();

								showScanFailedDialog();
							}
						}
					});
			return;
		}

		// Only codes containing a '|' separator are treated as location codes
		if (decryptedResult.contains("|")) {
			updateResult =
					sharedApplication.getUserSession()
							.updateLocation(decryptedResult);

			// Pending scheduled tasks are cancelled whenever the location actually changed,
			// whether or not the new login succeeded.
			if (updateResult == LocationUpdateResult.LocationChangedAndLoginSuccessful ||
					updateResult == LocationUpdateResult.LocationChangedAndLoginFailed) {
				TaskScheduler.cancelPending();
			}

			ThreadUtils.runOnActivity(this,
					new Runnable() {
						@Override
						public void run() {
							if (!isDestroyed()) {
								Intent intent;

								dismissProgress();
								// Successful change: all activities are finished, and
								// SplashActivity starts in a fresh task without history.
								if (updateResult == LocationUpdateResult.LocationChangedAndLoginSuccessful) {
									intent = new Intent(LinkAccountToLocationActivity.this,
											SplashActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									sharedApplication.finishAllActivities();
									startActivity(intent);
									finish();
								} else if (updateResult == LocationUpdateResult.LocationChangedAndLoginFailed) {
									intent = new Intent(LinkAccountToLocationActivity.this,
											LoginActivity.class);
									sharedApplication.getUserSession()
											.clearCredentials();
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									sharedApplication.finishAllActivities();
									startActivity(intent);
									finish();
								} else if (updateResult == LocationUpdateResult.LocationCouldNotBeChanged ||
										updateResult == LocationUpdateResult.UpdateLocationUnavailable) {
									showLocationChangeFailed();
								} else {
									throw new RuntimeException("Unknown update location status");
								}
							}
						}
					});
		} else {
			// Decrypted text without a '|' is not handled as a location code, so the bad-scan
			// dialog is shown.
			ThreadUtils.runOnActivity(this,
					new Runnable() {
						@Override
						public void run() {
							if (!isDestroyed()) {
								dismissProgress();
								showScanFailedDialog();
							}
						}
					});
		}
	}

	/**
	 * The dialog is not cancelable, so the OK button is the only way out, and it closes this
	 * screen.
	 */
	private void showLocationChangeFailed() {
		AlertDialog.Builder alertDialogBuilder;

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.locationChangeFailedTitleText)
				.setMessage(R.string.locationChangeFailedMessageText)
				.setCancelable(false)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
								finish();
							}
						});
		alertDialogBuilder.show();
	}

	private void showScanFailedDialog() {
		AlertDialog.Builder alertDialogBuilder;

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.badScanHeaderText)
				.setMessage(R.string.badScanDesText)
				.setCancelable(false)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
								finish();
							}
						});
		alertDialogBuilder.show();
	}

}
