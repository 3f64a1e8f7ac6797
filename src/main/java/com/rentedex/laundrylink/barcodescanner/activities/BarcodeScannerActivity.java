/*
 * Camera scanning screen that obtains camera permission, decodes the formats named in its intent
 * continuously and finishes on the first QR_CODE or CODE_128 hit, returning SCAN_RESULT and
 * SCAN_RESULT_FORMAT extras. Progress is held in a ScannerState value, saved across recreation,
 * that updateScannerState advances on each resume: check permission, request it or show a
 * rationale, configure the decoder, then scan. The permission result and the rationale dialog feed
 * back into that same method, and finishWithResult or the Back interceptor move the state to
 * FINISHED before stopping the camera. When CODE_128 is requested, preview callbacks draw a
 * centered framing rectangle over the camera view.
 */
package com.rentedex.laundrylink.barcodescanner.activities;

import app.laundry.ThreadUtils;

import drawables.FramingRectDrawable;

import com.rentedex.laundrylink.R;

import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.journeyapps.barcodescanner.camera.CameraSettings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rentedex.laundrylink.activities.BaseActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.DecodeHintManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BarcodeScannerActivity extends BaseActivity implements CameraPreview.StateListener
{
	private BarcodeCallback decodeCallback;
	private AlertDialog permissionDialog;
	private BackInterceptor backPressInterceptor;
	private FramingRectDrawable framingOverlay;
	/**
	 * Starts at 1, CHECK_CAMERA_PERMISSIONS; onCreate replaces it with the saved value after
	 * recreation.
	 */
	private BarcodeScannerActivity.ScannerState state = new BarcodeScannerActivity.ScannerState(1);
	private String scanResultFormat;
	private String scanResult;
	
	/**
	 * Wraps one of six step numbers whose names appear in toString; callers compare the raw value
	 * field, and each transition replaces the instance rather than changing it.
	 */
	private static class ScannerState
	{
		private final int value;
		
		private ScannerState(int value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			switch(value)
			{
				case 1:	return "CHECK_CAMERA_PERMISSIONS";
				case 2:	return "REQUESTING_CAMERA_PERMISSIONS";
				case 3:	return "SHOWING_CAMERA_REQUEST_PERMISSION_RATIONALE";
				case 4:	return "INITIALIZE_SCANNER";
				case 5:	return "SCANNING";
				case 6:	return "FINISHED";
				default:return String.format(Locale.US, "%d", value);
			}
		}
	}
	
	@Override
	public void previewStarted()
	{
	}
	
	@Override
	public void previewSized()
	{
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		
		if (barcodeScannerView.getPreviewFramingRect() != null)
		{
			framingOverlay = new FramingRectDrawable();
			
			// Centers the framing rectangle in the view: a 1080x1920 view with a 600x400 frame
			// gives left 240 and top 760, so bounds run from 240,760 to 840,1160.
			int left = (barcodeScannerView.getWidth() - barcodeScannerView.getPreviewFramingRect().width()) / 2;
			int top = (barcodeScannerView.getHeight() - barcodeScannerView.getPreviewFramingRect().height()) / 2;
			
			framingOverlay.setBounds(
				new Rect(left,
					top,
					left + barcodeScannerView.getPreviewFramingRect().width(),
					top + barcodeScannerView.getPreviewFramingRect().height()));
			
			// The drawable goes on the view overlay, drawn above the camera preview, and
			// previewStopped removes it.
			if (barcodeScannerView.getOverlay() != null)
				barcodeScannerView.getOverlay().add(framingOverlay);
		}
	}
	
	@Override
	public void cameraClosed()
	{
	}
	
	@Override
	public void cameraError(Exception e)
	{
		e.printStackTrace();
		FirebaseCrashlytics.getInstance().recordException(e);
	}
	
	@Override
	public void previewStopped()
	{
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		
		// Removes only this activity's drawable when it has one; otherwise clears the whole
		// overlay.
		if (framingOverlay != null)
		{
			barcodeScannerView.getOverlay().remove(framingOverlay);
			framingOverlay = null;
		}
		else
			barcodeScannerView.getOverlay().clear();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		TextView instructionText;
		boolean locationValid = false;
		boolean datamatrixValid = false;
		// Parsed from the SCAN_FORMATS data before super.onCreate; null when the intent names no
		// formats, which is treated below as QR only.
		Set<BarcodeFormat> formats = DecodeFormatManager.parseDecodeFormats(getIntent());
		
		super.onCreate(savedInstanceState);
		
		// Restores the step after recreation, so a pending permission request is not issued twice
		// and a rationale step shows its dialog again.
		if (savedInstanceState != null)
			state = new BarcodeScannerActivity.ScannerState(savedInstanceState.getInt("ActivityState", 1));
		
		decodeCallback = new BarcodeCallback()
		{
			@Override
			public void barcodeResult(BarcodeResult result)
			{
				scanResult = result.getText();
				scanResultFormat = result.getBarcodeFormat().toString();
				
				// Other formats are stored but ignored, and continuous decoding keeps running
				// until a QR_CODE or CODE_128 arrives.
				if (result.getBarcodeFormat() == BarcodeFormat.CODE_128)
					finishWithResult();
				else if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE)
					finishWithResult();
			}
		};
		
		setContentView(R.layout.barcode_scanner);
		instructionText = findViewById(R.id.txtBarcodeInstructions);
		
		CameraPreview barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		
		if (formats != null)
		{
			locationValid = formats.contains(BarcodeFormat.CODE_128);
			datamatrixValid = formats.contains(BarcodeFormat.QR_CODE);
		}
		else
			datamatrixValid = true;
		
		// If neither format was asked for, the layout's own text is left in place.
		if (locationValid && datamatrixValid)
		{
			instructionText.setText(R.string.barcode_scanner_instructionsLocationAndDatamatrix);
		}
		else if (locationValid)
		{
			instructionText.setText(R.string.barcode_scanner_instructionsLocation);
		}
		else if (datamatrixValid)
		{
			instructionText.setText(R.string.barcode_scanner_instructionsDatamatrix);
		}
		
		// Only a CODE_128 scan listens for preview events and so gets the framing overlay;
		// otherwise any fixed framing size is cleared.
		if (locationValid)
			barcodeScannerView.addStateListener(this);
		else
			barcodeScannerView.setFramingRectSize(null);
		
		setBackInterceptor(backPressInterceptor = new BaseActivity.BackInterceptor()
		{
			@Override
			public boolean shouldIntercept()
			{
				BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
				Intent data = new Intent();
				
				// FINISHED is set first so onPause, which pauses only in SCANNING, does not pause
				// the camera again after finish.
				state = new BarcodeScannerActivity.ScannerState(6);
				barcodeScannerView.stopDecoding();
				barcodeScannerView.pauseAndWait();
				
				data.putExtra("SCAN_RESULT", "");
				data.putExtra("SCAN_RESULT_FORMAT", "");
				setResult(RESULT_CANCELED, data);
				finish();
				
				// Returning false keeps BaseActivity from also running the default Back; the
				// caller receives RESULT_CANCELED with empty extras.
				return false;
			}
		});
		
		applyBackgroundImage();
		
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutInstructions), (v, insets) ->
		{
			Insets statusBarInsets = insets.getInsets(
				WindowInsetsCompat.Type.statusBars() |
					WindowInsetsCompat.Type.navigationBars()
			);
			
			// applying the insets as margin
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (mlp.topMargin < statusBarInsets.top)
				mlp.topMargin = statusBarInsets.top;
			
			v.setLayoutParams(mlp);
			
			return WindowInsetsCompat.CONSUMED;
		});
		
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutButtons), (v, insets) ->
		{
			Insets navigationBarInsets = insets.getInsets(
				WindowInsetsCompat.Type.statusBars() |
					WindowInsetsCompat.Type.navigationBars()
			);
			
			// applying the insets as margin
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			
			if (mlp.bottomMargin < navigationBarInsets.bottom)
				mlp.bottomMargin = navigationBarInsets.bottom;
			
			v.setLayoutParams(mlp);
			
			return WindowInsetsCompat.CONSUMED;
		});
	}
	
	@Override
	protected void onDestroy()
	{
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutInstructions), null);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutButtons), null);
		
		setBackInterceptor(null);
		
		// A rationale dialog still on screen is dismissed before the activity goes away.
		if (permissionDialog != null)
		{
			permissionDialog.dismiss();
			permissionDialog = null;
		}
		
		super.onDestroy();
		
		decodeCallback = null;
		backPressInterceptor = null;
	}
	
	@Override
	protected void onPause()
	{
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		
		super.onPause();
		
		// Only SCANNING has a running camera to pause; in earlier steps the decoder has not been
		// started.
		if (state.value == 5)
			barcodeScannerView.pause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1000)
		{
			// An interrupted request delivers an empty grantResults array and counts as a denial:
			// the activity finishes without setResult, so the caller sees RESULT_CANCELED.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				state = new BarcodeScannerActivity.ScannerState(4);
				// Resumes through a worker thread and main-thread post rather than calling
				// updateScannerState directly from this callback.
				resumeScanInThread();
			}
			else
			{
				state = new BarcodeScannerActivity.ScannerState(6);
				finish();
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateScannerState();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Stores the raw step number, which onCreate reads back with 1 as default.
		outState.putInt("ActivityState", state.value);
	}
	
	private void applyBackgroundImage()
	{
		Intent i = getIntent();
		
		if (i.hasExtra("BACKGROUND_IMAGE_ID"))
		{
			View mainView = findViewById(R.id.clMain);
			
			mainView.setBackgroundResource(i.getIntExtra("BACKGROUND_IMAGE_ID", 0));
		}
	}
	
	private void configureDecoder(Intent i)
	{
		Set<BarcodeFormat> formats = DecodeFormatManager.parseDecodeFormats(i);
		Map<DecodeHintType, ?> hints = DecodeHintManager.parseDecodeHints(i);
		CameraSettings settings = new CameraSettings();
		
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		
		// parseDecodeHints may return null; an empty EnumMap then receives the POSSIBLE_FORMATS
		// hint.
		if (hints == null)
			hints = new EnumMap<>(DecodeHintType.class);
		
		Map<DecodeHintType, Object> newHints;
		
		// Unchecked cast so a hint can be added; the same map, now carrying POSSIBLE_FORMATS, goes
		// to the decoder factory.
		newHints = (Map<DecodeHintType, Object>)hints;
		
		newHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		
		if (i.hasExtra("SCAN_CAMERA_ID"))
		{
			int cameraId = i.getIntExtra("SCAN_CAMERA_ID", -1);
			
			// Negative ids, including the -1 default, leave the camera choice to CameraSettings.
			if (cameraId >= 0)
				settings.setRequestedCameraId(cameraId);
		}
		
		// Defaults to 0 when the extra is absent and is passed straight to DefaultDecoderFactory.
		int scanType = i.getIntExtra("SCAN_TYPE", 0);
		
		barcodeScannerView.setCameraSettings(settings);
		barcodeScannerView.setDecoderFactory(new DefaultDecoderFactory(formats, hints, null, scanType));
	}
	
	private void finishWithResult()
	{
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		final Intent data = new Intent();
		BeepManager beepManager = new BeepManager(this);
		
		// Same order as the Back path: FINISHED first, then decoding stops and the camera waits
		// for a full pause.
		state = new BarcodeScannerActivity.ScannerState(6);
		
		barcodeScannerView.stopDecoding();
		barcodeScannerView.pauseAndWait();
		
		// Beeps unless the caller passed BEEP_ENABLED as false; ScanMachineActivity passes true.
		if (getIntent().getBooleanExtra("BEEP_ENABLED", true))
			beepManager.playBeepSoundAndVibrate();
		
		data.putExtra("SCAN_RESULT", scanResult);
		// The format is the enum name, such as "QR_CODE", which ScanMachineActivity compares
		// case-insensitively.
		data.putExtra("SCAN_RESULT_FORMAT", scanResultFormat);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void resumeScanInThread()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				resumeScannerOnUiThread();
			}
		};
		
		t.setName("Bluetooth Mediator Resume Thread");
		t.start();
	}
	
	private void resumeScannerOnUiThread()
	{
		ThreadUtils.postToMainThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The post may run after the activity is gone, in which case the state update
					// is skipped.
					if (isDestroyed())
						return;
					
					updateScannerState();
				}
			}
		);
	}
	
	private void showCameraRationale()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] permissions = { Manifest.permission.CAMERA };
		
		builder.setTitle(R.string.scanner_permissions_CameraAccess)
			.setMessage(R.string.scanner_permissions_CameraAccessRationale)
			.setCancelable(false)
			.setPositiveButton(R.string.button_Allow, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Moves to REQUESTING so a resume during the system prompt does nothing; the
					// answer arrives in onRequestPermissionsResult under code 1000.
					state = new BarcodeScannerActivity.ScannerState(2);
					ActivityCompat.requestPermissions(BarcodeScannerActivity.this, permissions, 1000);
					permissionDialog = null;
				}
			});
		
		// Not cancelable and with only an Allow button, so the dialog closes only through that
		// button or onDestroy.
		permissionDialog = builder.show();
	}
	
	// Advances the scanner through the permission and initialization states
	private void updateScannerState()
	{
		// Steps fall through within one call: with permission already granted, state 1 becomes 4,
		// the decoder is configured and state 5 resumes the camera in a single resume. States 2
		// and 6 make it do nothing.
		BarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		String[] permissions = { Manifest.permission.CAMERA };
		
		// Covers a rationale step restored after recreation, when no dialog exists yet; a live
		// dialog otherwise prevents a second one.
		if ((state.value == 3) && (permissionDialog == null))
			showCameraRationale();
		
		if (state.value == 1)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				state = new BarcodeScannerActivity.ScannerState(4);
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			{
				state = new BarcodeScannerActivity.ScannerState(3);
				showCameraRationale();
			}
			else
			{
				state = new BarcodeScannerActivity.ScannerState(2);
				ActivityCompat.requestPermissions(this, permissions, 1000);
			}
		}
		
		// Configuration and decodeContinuous happen once per pass through INITIALIZE_SCANNER;
		// later resumes in SCANNING only restart the camera.
		if (state.value == 4)
		{
			configureDecoder(getIntent());
			barcodeScannerView.decodeContinuous(decodeCallback);
			state = new BarcodeScannerActivity.ScannerState(5);
		}
		
		if (state.value == 5)
			barcodeScannerView.resume();
	}
}
