/*
 * Builds and drives the settings screen: a RecyclerView whose items come from buildSettingsItems
 * and whose toggle, item and debug clicks come back into this fragment through the SettingsAdapter
 * listeners. Toggles write straight to the SettingsStore, menu items open the about dialog or an
 * account deletion web screen, and debug items show pending offline-vend notifications, change the
 * upload interval or wipe WebView data. Work that reads the session or notifier runs on
 * short-lived background threads and posts back to the activity, checking that it still exists.
 * The view-bound fields are created in onViewCreated and released in onDestroyView.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.MachineKey;
import app.laundry.ModeHolder;
import app.laundry.RecyclerLongPressFix;
import app.laundry.SettingsStore;
import app.laundry.TextItem;
import app.laundry.ThreadUtils;
import app.laundry.TitledSortKey;

import app.laundry2.Lifecycle;
import app.laundry2.Resettable;

import app.util.CommonUtils;
import app.util.ObjectHolder;

import adapter.SettingsAdapter;

import offline.OfflineVendNotifier;

import com.rentedex.laundrylink.notification.Workers.UploadOfflineVendsWorkerRequest;

import machine.menu.DebugMenuButtonView;
import machine.menu.MenuButtonView;
import machine.menu.ToggleItemView;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.DeleteAccountWebActivity;
import com.rentedex.laundrylink.usersession.UserSession;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettings extends BaseFragment implements ToggleItemView.ToggleChangedListener,
        MenuButtonView.ItemClickListener, DebugMenuButtonView.DebugItemClickListener,
        Lifecycle {
    /**
     * The list, adapter, layout manager and launcher exist only between onViewCreated and
     * onDestroyView and are null outside that span.
     */
    private RecyclerView settingsList = null;

    private SettingsAdapter settingsAdapter = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ActivityResultLauncher deleteAccountLauncher;

    /**
     * Returns seven items when ModeHolder.getMode().value is 0 (a vend section with two toggles, a
     * preferences section with one entry, and an about section with one entry) and only the two
     * about items for any other mode. Toggle states are read from the SettingsStore on every call,
     * so a rebuild reflects what onToggleChanged has stored.
     */
    private ArrayList buildSettingsItems() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList items = new ArrayList();
        SettingsStore settings = application.getDataHelper();

        if (ModeHolder.getMode().value == 0) {
            items.add(new TextItem(getString(R.string.SETTINGS_SECTION_VEND)));

            items.add(new MachineKey(getString(R.string.SETTINGS_ITEM_VEND_DRYER), getString(R.string.SETTINGS_ITEM_VEND_DRYER_MESSAGE), settings.isEndOfCycle(), 0));
            items.add(new MachineKey(getString(R.string.SETTINGS_ITEM_VEND_BALANCE), getString(R.string.SETTINGS_ITEM_VEND_BALANCE_MESSAGE), settings.isLowBalance(), 1));

            items.add(new TextItem(getString(R.string.SETTINGS_SECTION_PREFERENCES)));

            items.add(new TitledSortKey(getString(R.string.SETTINGS_ITEM_PREFERENCES_FILTERS), getString(R.string.SETTINGS_ITEM_PREFERENCES_FILTERS_MESSAGE), 2));
        }

        items.add(new TextItem(getString(R.string.SETTINGS_SECTION_ABOUT)));

        items.add(new TitledSortKey(getString(R.string.SETTINGS_ITEM_ABOUT), getString(R.string.SETTINGS_ITEM_ABOUT_MESSAGE), 3));

        return items;
    }

    /**
     * A throwaway WebView is created only to reach its instance-level clear methods and is
     * destroyed at the end. Creating it needs the main thread, which holds here because the call
     * comes from the debug click handler.
     */
    private void clearWebData() {
        WebView webView = new WebView(requireContext());
        WebStorage webStorage = WebStorage.getInstance();

        // Storage and cookies are cleared for the whole app. removeAllCookies gets no callback,
        // and flush writes the cookie change to persistent storage.
        webStorage.deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.destroy();
    }

    private void showAboutDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        String message = getString(R.string.VIEW_ABOUT_MESSAGE,
                getString(R.string.application_name),
                getString(R.string.application_version, getVersionName()));

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(R.string.about_label);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.done, null);

        // The message TextView exists only after show(), so centering happens afterwards and is
        // guarded against a missing view.
        AlertDialog dialog = dialogBuilder.show();
        TextView messageField = (TextView) dialog.findViewById(android.R.id.message);

        if (messageField != null) {
            messageField.setGravity(Gravity.CENTER);
        }
    }

    private void showMinutesDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        final EditText input = new EditText(requireActivity());
        FrameLayout container = new FrameLayout(requireActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts a 20dp side margin to pixels, so on a screen with density 2.0 this gives 40 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());

        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        params.leftMargin = margin;
        params.rightMargin = margin;

        input.setLayoutParams(params);

        container.addView(input);

        dialogBuilder.setView(container);
        dialogBuilder.setMessage("Please enter the number of minutes between upload offline vends notification.");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ObjectHolder value = new ObjectHolder(null);
                // Only text that parseIntInto accepts, with a value above zero, changes the
                // interval: "15" sets 15 minutes, while "0" fails the check and leaves the
                // interval unchanged. The list is then rebuilt from buildSettingsItems.
                if (CommonUtils.parseIntInto(input.getText().toString(), value)) {
                    if ((Integer) value.getValue() > 0) {
                        UploadOfflineVendsWorkerRequest.setIntervalMinutes((Integer) value.getValue());
                        settingsAdapter.setItems(buildSettingsItems());
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.CANCEL, null);

        dialogBuilder.show();
    }

    private void showDebugNotifications() {
        // A new thread is started for each request, so repeated taps each read the notifier and
        // each post their own dialog.
        Thread commThread = new Thread("Debug Pending Notifications Thread") {
            @Override
            public void run() {
                showPendingNotifications();
            }
        };

        // The progress indicator is dismissed in the callback that showPendingNotifications posts
        // back to the activity.
        showProgress();

        commThread.start();
    }

    private void openDeleteAccount() {
        // The result of this launch arrives in the callback registered in onViewCreated, so this
        // must not run before that registration or after onDestroyView clears the launcher.
        Intent intent = new Intent(requireContext(), DeleteAccountWebActivity.class);
        deleteAccountLauncher.launch(intent);
    }

    private void showPendingNotifications() {
        String message;

        // Runs on the background thread started by showDebugNotifications, so the notifier read
        // stays off the main thread and only the dialog is built on the activity.
        message = OfflineVendNotifier.getDebugMessage();

        // The result is posted back via getActivity(). It is dropped if getActivity() is null or destroyed by the
        // time the background read finishes.
        ThreadUtils.runOnActivity(getActivity(), () -> {
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }

            dismissProgress();

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());

            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.done, null);

            dialogBuilder.show();
        });
    }

    /**
     * Falls back to an empty string when the package info or its versionName is missing, so the
     * about message can still be formatted.
     */
    private String getVersionName() {
        PackageInfo packageInfo = CommonUtils.getPackageInfoSafe(requireActivity());

        if (packageInfo != null && packageInfo.versionName != null) {
            return packageInfo.versionName;
        }

        return "";
    }

    /**
     * The session is queried on a background thread. Adapter access is posted back and skipped
     * when getActivity() is null or destroyed.
     */
    private void refreshDebugMenu() {
        Thread thread = new Thread("Update Debug Menu") {
            @Override
            public void run() {
                UserSession session = SharedApplication.getInstance().getUserSession();
                final int pendingCount = session.getPendingVendCount();

                ThreadUtils.runOnActivity(getActivity(), () -> {
                    if (getActivity() == null || getActivity().isDestroyed() || settingsAdapter == null) {
                        return;
                    }

                    List itemList = settingsAdapter.getItems();

                    for (int i = 0; i < itemList.size(); i++) {
                        itemList.get(i);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Releases the list, adapter listeners and launcher created in onViewCreated. This assumes onViewCreated has run,
     * since the fields are dereferenced without null checks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        settingsList.removeAllViewsInLayout();
        // Detaching the layout manager and adapter lets the RecyclerView release both before the
        // field references are dropped.
        settingsList.setLayoutManager(null);
        settingsList.setAdapter(null);
        settingsAdapter.setToggleListener(null);
        settingsAdapter.setToggleListener(null);
        settingsAdapter.setDebugClickListener(null);
        // The fragment can outlive its view, so these references are dropped. refreshDebugMenu's
        // posted callback checks settingsAdapter for null and so does nothing after this point.
        settingsList = null;
        settingsAdapter = null;
        layoutManager = null;
        deleteAccountLauncher = null;
    }

    @Override
    public void onItemClick(DebugMenuButtonView view, int position) {
        // Debug positions 4, 6 and 7 are handled, and any other position is ignored.
        switch (position) {
            case 4:
                showDebugNotifications();
                break;
            case 6:
                showMinutesDialog();
                break;
            case 7:
                clearWebData();
                break;
        }
    }

    @Override
    public void onRefreshEnd() {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsList = (RecyclerView) view.findViewById(R.id.settings_list);
        layoutManager = new LinearLayoutManager(getContext());
        settingsList.setLayoutManager((LinearLayoutManager) layoutManager);
        settingsList.setHasFixedSize(false);
        settingsAdapter = new SettingsAdapter();
        settingsAdapter.setToggleListener(this);
        settingsAdapter.setItemClickListener(this);
        settingsAdapter.setDebugClickListener(this);
        settingsList.setAdapter(settingsAdapter);
        // The first items reflect the current mode and the stored toggle values, and
        // showMinutesDialog later calls setItems again in the same way.
        settingsAdapter.setItems(buildSettingsItems());

        RecyclerLongPressFix.disableLongPress(settingsList);

        // Registers the launcher used by openDeleteAccount. Only RESULT_OK, with an getActivity() that is
        // Resettable, triggers reset(); any other result is ignored.
        deleteAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object o) {
                handleResult((ActivityResult) o);
            }

            public void handleResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK && getActivity() instanceof Resettable) {
                    ((Resettable) getActivity()).reset();
                }
            }
        });
    }

    @Override
    public void onItemClick(MenuButtonView view, int position) {
        // Menu positions 2 and 3 are handled, and other positions do nothing.
        switch (position) {
            case 2:
                openDeleteAccount();
                break;
            case 3:
                showAboutDialog();
                break;
        }
    }

    @Override
    public void onRefreshUpdate() {
        // In this fragment, onRefreshUpdate only refreshes the debug menu.
        refreshDebugMenu();
    }

    @Override
    public void onToggleChanged(ToggleItemView view, boolean isChecked, int position) {
        // Writes take effect at once in the SettingsStore, and positions other than 0 and 1 are
        // ignored. buildSettingsItems reads the same two flags back.
        SettingsStore settings = SharedApplication.getInstance().getDataHelper();

        switch (position) {
            case 0:
                settings.setEndOfCycle(isChecked);
                break;
            case 1:
                settings.setLowBalance(isChecked);
                break;
        }
    }

    @Override
    public void onRefreshBegin() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
}
