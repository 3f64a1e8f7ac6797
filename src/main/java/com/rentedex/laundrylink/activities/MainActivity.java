package com.rentedex.laundrylink.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.laundry2.Checkable;
import app.laundry2.Completable;
import app.laundry2.Flushable;
import app.laundry2.Lifecycle;
import app.laundry2.Pausable;
import app.laundry2.Resettable;
import app.laundry2.Startable;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.BroadcastReceivers.UploadOfflineVendsBroadcastReceiver;

/**
 * The main screen: hosts the machine list and the other main-screen fragments in a navigation
 * host, loads the session's location once it is up, and answers the fragments' requests.
 */
public class MainActivity extends BaseActivity implements Flushable, Resettable, Startable, Pausable, Lifecycle, Completable
{
	private UploadOfflineVendsBroadcastReceiver uploadReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (savedInstanceState == null)
		{
			NavHostFragment host = NavHostFragment.create(R.xml.nav_main);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_nav_host, host)
					.setPrimaryNavigationFragment(host)
					.commitNow();
		}

		// A screen that is not ready (Checkable) keeps the back press.
		setBackInterceptor(() -> !(currentScreen() instanceof Checkable) || ((Checkable) currentScreen()).isReady());

		showProgress();
		new MainActivityLoadThread(this, null).start();

		// A tap on the offline-vend reminder uploads the waiting vends while this screen is up.
		uploadReceiver = new UploadOfflineVendsBroadcastReceiver(this::uploadOfflineVends);
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(uploadReceiver, new IntentFilter(NotificationHelper.getUploadAction()), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(uploadReceiver, new IntentFilter(NotificationHelper.getUploadAction()));
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(uploadReceiver);
		uploadReceiver.clearListener();
		super.onDestroy();
	}

	/**
	 * The upload blocks while its message is shown, so it runs on its own thread.
	 */
	private void uploadOfflineVends()
	{
		new Thread("Upload Offline Vends Thread")
		{
			@Override
			public void run()
			{
				SharedApplication.getInstance().uploadOfflineVends(null);
			}
		}.start();
	}

	/**
	 * The rate-app prompt, asked for by SharedApplication.maybeShowPrompt.
	 */
	@Override
	public void complete()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.rate_prompt_title)
				.setMessage(R.string.rate_prompt_message)
				.setPositiveButton(R.string.mp_yes, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))))
				.setNegativeButton(R.string.mp_no, null)
				.show();
	}

	private Fragment currentScreen()
	{
		NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
		return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	@Override
	public void onRefreshBegin()
	{
		if (currentScreen() instanceof Lifecycle) ((Lifecycle) currentScreen()).onRefreshBegin();
	}

	@Override
	public void onRefreshEnd()
	{
		if (currentScreen() instanceof Lifecycle) ((Lifecycle) currentScreen()).onRefreshEnd();
	}

	@Override
	public void onRefreshUpdate()
	{
		if (currentScreen() instanceof Lifecycle) ((Lifecycle) currentScreen()).onRefreshUpdate();
	}

	/**
	 * Shows the location the session is on; the fragments read its machines from the session.
	 */
	void loadLocation(String locationId, String groupId, String query)
	{
		setTitle(SharedApplication.getInstance().getUserSession().getLocationName());
	}

	/**
	 * Pull-to-refresh: the full refresh, which blocks, on its own thread.
	 */
	@Override
	public void flush()
	{
		new Thread("Main Refresh Thread")
		{
			@Override
			public void run()
			{
				SharedApplication.getInstance().refreshWithDialog();
			}
		}.start();
	}

	/**
	 * The account is gone: forget it and start over at the log-in.
	 */
	@Override
	public void reset()
	{
		SharedApplication.getInstance().getUserSession().clearCredentials();
		Intent intent = new Intent(this, SharedApplication.getInstance().getLoginActivity());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * The store's call button.
	 */
	@Override
	public void start()
	{
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SharedApplication.getInstance().getUserSession().getPhone())));
	}

	/**
	 * The store's e-mail button.
	 */
	@Override
	public void pause()
	{
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SharedApplication.getInstance().getUserSession().getStoreEmail())));
	}
}
