package com.rentedex.laundrylink.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import app.laundry2.Attachable;
import app.laundry2.Checkable;
import app.laundry2.Completable;
import app.laundry2.Flushable;
import app.laundry2.Lifecycle;
import app.laundry2.Pausable;
import app.laundry2.Resettable;
import app.laundry2.Startable;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.fragments.FragmentMachines;
import com.rentedex.laundrylink.fragments.HeaderFragment;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.BroadcastReceivers.UploadOfflineVendsBroadcastReceiver;

/**
 * The main screen: hosts the machine list and the other main-screen fragments in a navigation
 * host under a header (banner and card balance), loads the session's location once it is up, and
 * answers the fragments' requests. Its options menu reaches the other pages and the screens nothing
 * else starts.
 */
public class MainActivity extends BaseActivity implements Attachable, Flushable, Resettable, Startable, Pausable, Lifecycle, Completable
{
	/** A scanned machine (ScanMachineActivity's result) opens its details on the machine list. */
	private final ActivityResultLauncher<Intent> scanMachine = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
		navigateTo(R.id.nav_fragment_machines);
		if (currentScreen() instanceof FragmentMachines)
			((FragmentMachines) currentScreen()).showMachineDetails(result.getData().getStringExtra("SerialNumber"));
	});
	private UploadOfflineVendsBroadcastReceiver uploadReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MachineHelper.restoreState(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (savedInstanceState == null)
		{
			NavHostFragment host = NavHostFragment.create(R.xml.nav_main);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_nav_host, host)
					.replace(R.id.main_header, new HeaderFragment())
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
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		MachineHelper.saveState(outState);
	}

	/** Back from a screen that asked for a refresh (add value). */
	@Override
	protected void onResume()
	{
		super.onResume();
		vendOrRefresh();
	}

	/** The start dialog is gone: the vend it recorded, if any, is waited for and tracked. */
	@Override
	public void attach(DialogFragment view)
	{
		vendOrRefresh();
	}

	/**
	 * Hands the tracked-vend state to SharedApplication.vendMachine, which blocks, on its own
	 * thread (no machine: a refresh), and clears it.
	 */
	private void vendOrRefresh()
	{
		if (!MachineHelper.isRefreshNeeded()) return;
		final MachineHelper.PocketTrack pocketTrack = MachineHelper.getPocketTrack();
		final MachineHelper.VendMethod vendMethod = MachineHelper.getVendMethod();
		final com.rentedex.laundrylink.defs.Machine106 machine = MachineHelper.getTrackedMachine();
		MachineHelper.reset(false);
		new Thread("Vend Thread")
		{
			@Override
			public void run()
			{
				SharedApplication.getInstance().vendMachine(machine, pocketTrack, vendMethod, false);
			}
		}.start();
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

	/** The fragments told of a refresh: the page shown and the header. */
	private Fragment[] refreshed()
	{
		return new Fragment[] {currentScreen(), getSupportFragmentManager().findFragmentById(R.id.main_header)};
	}

	/** Shows a page of res/xml/nav_main.xml (the machine list: back to it), at once. */
	private void navigateTo(int destination)
	{
		NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.main_nav_host);
		if (destination == R.id.nav_fragment_machines) host.getNavController().popBackStack(destination, false);
		else host.getNavController().navigate(destination, null, new NavOptions.Builder().setLaunchSingleTop(true).build());
		host.getChildFragmentManager().executePendingTransactions();
	}

	/** The settings icon of the machine list (android:onClick in its layout). */
	public void openSettings(View view)
	{
		navigateTo(R.id.nav_fragment_settings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.nav_fragment_location || id == R.id.nav_fragment_settings) navigateTo(id);
		else if (id == R.id.menu_scan_machine) scanMachine.launch(new Intent(this, ScanMachineActivity.class));
		else if (id == R.id.menu_change_location) startActivity(new Intent(this, ChangeLocationActivity.class));
		else if (id == R.id.menu_link_account) startActivity(new Intent(this, LinkAccountToLocationActivity.class));
		else if (id == R.id.menu_refer) startActivity(new Intent(this, ReferralCodeActivity.class));
		else return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onRefreshBegin()
	{
		for (Fragment f : refreshed()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshBegin();
	}

	@Override
	public void onRefreshEnd()
	{
		for (Fragment f : refreshed()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshEnd();
	}

	@Override
	public void onRefreshUpdate()
	{
		for (Fragment f : refreshed()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshUpdate();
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
