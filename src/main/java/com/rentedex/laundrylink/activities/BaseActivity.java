/*
 * Shared base for the app's screens: it lays the window out edge to edge, keeps at most one
 * non-cancelable progress dialog, can swallow every touch between stop() and cancel(), and routes
 * Back through an optional BackInterceptor. Subclasses install an interceptor in onCreate and
 * clear it in onDestroy, and the interceptor's answer decides whether the default Back handling
 * runs. The dialog field doubles as the showing flag, so isProgressShowing stays accurate only
 * while dialogs are shown and dismissed through these methods.
 */
package com.rentedex.laundrylink.activities;

import app.laundry2.Stoppable;

import app.dialogs.ProgressDialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.view.WindowCompat;

public abstract class BaseActivity extends AppCompatActivity implements Stoppable
{
	/**
	 * Returning true lets the default Back handling run; returning false consumes Back, so an
	 * implementation returning false must finish or navigate itself if Back should do anything.
	 */
	public interface BackInterceptor
	{
		boolean shouldIntercept();
	}
	
	private BackInterceptor backInterceptor;
	private OnBackInvokedCallback backCallback;
	private ProgressDialog progressDialog;
	private boolean touchBlocked = false;
	
	@Override
	public void stop()
	{
		touchBlocked = true;
	}
	
	@Override
	public void cancel()
	{
		touchBlocked = false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning true marks the event handled without passing it to any view, so the whole
		// window ignores touches while stopped.
		if (touchBlocked)
			return true;
		
		return super.dispatchTouchEvent(event);
	}
	
	protected void dismissProgress()
	{
		// Skips dismiss once the activity is destroyed; a failing dismiss is logged to Crashlytics
		// instead of thrown.
		if ((progressDialog != null) && (isDestroyed() == false))
		{
			try
			{
				progressDialog.dismiss();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		
		// Cleared in every case so the next showProgress call creates a fresh dialog.
		progressDialog = null;
	}
	
	protected InputMethodManager getInputMethodManager()
	{
		return ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
	}
	
	protected void hideKeyboard()
	{
		InputMethodManager inputMethodManager = getInputMethodManager();
		View currentFocusView = getCurrentFocus();
		
		if ((inputMethodManager != null) && (inputMethodManager.isAcceptingText()) && (currentFocusView != null))
			inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
	}
	
	protected boolean isProgressShowing()
	{
		return (progressDialog != null);
	}
	
	public void setBackInterceptor(BackInterceptor interceptor)
	{
		backInterceptor = interceptor;
		
		if (Build.VERSION.SDK_INT >= 33)
		{
			if (interceptor != null)
			{
				if (backCallback == null)
				{
					backCallback = new OnBackInvokedCallback()
					{
						public void onBackInvoked()
						{
							if ((backInterceptor != null) && backInterceptor.shouldIntercept())
								getOnBackPressedDispatcher().onBackPressed();
						}
					};
					
					// Registered once while an interceptor is set; swapping interceptors reuses
					// this callback because it reads the backInterceptor field at call time.
					getOnBackInvokedDispatcher().registerOnBackInvokedCallback(1000, backCallback);
				}
			}
			else if (backCallback != null)
			{
				getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
				backCallback = null;
			}
		}
	}
	
	protected void showProgress()
	{
		if (isDestroyed() == false)
		{
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}
	
	protected void showProgressWithMessage(int messageId)
	{
		if (isDestroyed() == false)
		{
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessageResId(messageId);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}
	
	protected void setViewVisibility(int viewId, boolean visible)
	{
		if (!isDestroyed())
		{
			View view = findViewById(viewId);
			
			// GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back comes through this method on every SDK: the dispatcher callback above is only
		// called for an app that opts in to it in its manifest, and this one does not.
		if (backInterceptor != null)
		{
			if (backInterceptor.shouldIntercept() == false)
				return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so content draws behind the system bars; subclasses add inset
		// margins themselves.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			
			progressDialog = null;
		}
		
		super.onDestroy();
		// Runs after super.onDestroy to unregister the SDK 33 callback and drop the interceptor
		// reference.
		setBackInterceptor(null);
	}
}
