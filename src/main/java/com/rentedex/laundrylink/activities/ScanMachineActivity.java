/*
 * Screen that starts a barcode scan when its frame is touched and turns the scan into a machine
 * identity returned to the caller as DatabaseId, SerialNumber and Label extras. A touch launches
 * BarcodeScannerActivity through the result launcher registered in onCreate, and the callback maps
 * a CODE_128 serial through MachineHelper or a QR payload through QrCodeParser. Every result path
 * finishes this activity: unusable scans come back as RESULT_OK with all three extras empty,
 * cancelled or unknown results as RESULT_CANCELED. Back is honoured only until the scanner is
 * launched.
 */
package com.rentedex.laundrylink.activities;

import app.laundry.GlideHelper;
import app.laundry.PlaceholderUi;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import qrcode.QrCodeParser;
import com.google.zxing.BarcodeFormat;
import app.util.StringHolder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.barcodescanner.activities.BarcodeScannerActivity;
import com.rentedex.laundrylink.defs.Machine106;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;
import java.util.Objects;

public class ScanMachineActivity extends BaseActivity implements View.OnTouchListener
{
	private BaseActivity.BackInterceptor backPressInterceptor;
	/**
	 * Cleared by onTouch and never set back, so once a scan starts Back here is ignored until a
	 * result arrives and finishes the activity.
	 */
	private boolean backAllowed = true;
	private ActivityResultLauncher scanLauncher = null;
	private RelativeLayout scanFrame;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scan_machine);
		
		GlideHelper.with(this).load(R.drawable.background)
			.into(
				new CustomTarget<Drawable>()
				{
					@Override
					public void onLoadCleared(Drawable placeholder)
					{
					}
					
					@Override
					public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
					{
						applyBackground(resource, transition);
					}
					
					// Looks the view up by id instead of using the scanFrame field, which onTouch
					// and onDestroy set to null.
					private void applyBackground(Drawable resource, Transition transition)
					{
						View backgroundView = findViewById(R.id.scanFrame);
						backgroundView.setBackground(resource);
					}
				});
		
		// Registered during onCreate because the Activity Result API requires registration before
		// the activity is started.
		scanLauncher = registerForActivityResult
		(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback()
			{
				@Override
				public void onActivityResult(Object activity)
				{
					handleResult((ActivityResult)activity);
				}
				
				private void handleResult(ActivityResult result)
				{
					String barcode;
					String barcodeFormat;
					Intent intent;
					
					if (result.getResultCode() == Activity.RESULT_OK)
					{
						intent = result.getData();
						
						Objects.requireNonNull(intent);
						
						barcode = intent.getStringExtra("SCAN_RESULT");
						
						intent = result.getData();
						
						Objects.requireNonNull(intent);
						
						barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
						
						StringHolder activityValue1 = new StringHolder();
						StringHolder activityValue2 = new StringHolder();
						StringHolder activityValue3 = new StringHolder();
						Intent returnIntent = new Intent();
						Machine106 machine = null;
						
						// CODE_128 serials are tried only when PlaceholderUi.emptyFragment() is
						// non-null, the same condition under which onTouch requests that format.
						// An unknown serial falls through and, not being a QR code, ends in the
						// empty-result branch.
						if (PlaceholderUi.emptyFragment() != null && barcodeFormat.equalsIgnoreCase(BarcodeFormat.CODE_128.toString()))
						{
							machine = MachineHelper.findMachineBySerial(barcode);
							
							if (machine != null)
							{
								returnIntent.putExtra("DatabaseId", SharedApplication.getInstance().getUserSession().getDatabaseId());
								returnIntent.putExtra("SerialNumber", barcode);
								returnIntent.putExtra("Label", machine.Label);
								setResult(Activity.RESULT_OK, returnIntent);
								finish();
								
								return;
							}
						}
						
						// The three holders are read back as database id, serial number and label;
						// a false return from parse, or any other format, leads to the empty
						// result.
						if (barcodeFormat.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString()) && QrCodeParser.parse(ScanMachineActivity.this, barcode, activityValue1, activityValue2, activityValue3))
						{
							returnIntent.putExtra("DatabaseId", activityValue1.toString());
							returnIntent.putExtra("SerialNumber", activityValue2.toString());
							returnIntent.putExtra("Label", activityValue3.toString());
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
						}
						else
						{
							// Still RESULT_OK, so a caller must check for empty values rather than
							// rely on the result code.
							returnIntent.putExtra("DatabaseId", "");
							returnIntent.putExtra("SerialNumber", "");
							returnIntent.putExtra("Label", "");
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
						}
					}
					else if (result.getResultCode() == Activity.RESULT_CANCELED)
					{
						// BarcodeScannerActivity returns RESULT_CANCELED on Back, and the platform
						// default result is RESULT_CANCELED when it finishes after a denied camera
						// permission, so both cancel this screen too.
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
					else
					{
						// Any other code is logged to Crashlytics and treated as a cancel.
						Exception e = new Exception(String.format(Locale.US, "mBarCodeCaptureActivityResultLauncher - Unknown activity result (%d)", result.getResultCode()));
						
						FirebaseCrashlytics.getInstance().recordException(e);
						
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
			});
		
		scanFrame = findViewById(R.id.scanFrame);
		scanFrame.setOnTouchListener(this);
		setBackInterceptor(backPressInterceptor = new BackInterceptor()
		{
			@Override
			public boolean shouldIntercept()
			{
				// Always returns false, so BaseActivity never runs the default Back; when allowed,
				// this interceptor cancels and finishes the screen itself.
				if (backAllowed)
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				
				return false;
			}
		});
		
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.toolbar), (v, insets) ->
		{
			Insets statusBarInsets = insets.getInsets(
				WindowInsetsCompat.Type.statusBars() |
					WindowInsetsCompat.Type.navigationBars()
			);
			
			// applying the insets as margin
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			
			// Raises the toolbar's top margin to at least the combined status and navigation bar
			// top inset but never lowers a larger margin: a 24px margin stays under a 20px inset
			// and becomes 32px under a 32px one. CONSUMED keeps the insets from reaching child
			// views.
			if (mlp.topMargin < statusBarInsets.top)
				mlp.topMargin = statusBarInsets.top;
			
			v.setLayoutParams(mlp);
			
			return WindowInsetsCompat.CONSUMED;
		});
		
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutInstructions), (v, insets) ->
		{
			Insets navigationBarInsets = insets.getInsets(
				WindowInsetsCompat.Type.statusBars() |
					WindowInsetsCompat.Type.navigationBars()
			);
			
			// applying the insets as margin
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (mlp.topMargin < navigationBarInsets.top)
				mlp.topMargin = navigationBarInsets.top;
			
			v.setLayoutParams(mlp);
			
			return WindowInsetsCompat.CONSUMED;
		});
	}
	
	@Override
	protected void onDestroy()
	{
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.toolbar), null);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutInstructions), null);
		
		setBackInterceptor(null);
		
		super.onDestroy();
		
		// The field is already null if a touch launched the scanner, since onTouch detaches the
		// listener itself.
		if (scanFrame != null)
			scanFrame.setOnTouchListener(null);
		
		scanFrame = null;
		scanLauncher = null;
		backPressInterceptor = null;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Intent intent;
		StringBuilder desiredBarcodeFormats;
		
		// Back is disabled and the touch listener removed before launching so a second touch
		// cannot start another scan.
		backAllowed = false;
		scanFrame.setOnTouchListener(null);
		scanFrame = null;
		
		intent = new Intent(ScanMachineActivity.this, BarcodeScannerActivity.class);
		desiredBarcodeFormats = new StringBuilder();
		
		desiredBarcodeFormats.append(BarcodeFormat.QR_CODE);
		
		// Produces "QR_CODE" alone or "QR_CODE,CODE_128", the comma-separated list
		// BarcodeScannerActivity parses to pick its formats and instruction text.
		if (PlaceholderUi.emptyFragment() != null)
			desiredBarcodeFormats.append(",").append(BarcodeFormat.CODE_128);
		
		intent.putExtra("SCAN_FORMATS", desiredBarcodeFormats.toString());
		intent.putExtra("BEEP_ENABLED", true);
		intent.putExtra("BACKGROUND_IMAGE_ID", R.drawable.background);
		
		scanLauncher.launch(intent);
		
		return false;
	}
}
