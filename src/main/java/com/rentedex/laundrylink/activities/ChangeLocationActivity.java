/*
 * Lets the user pick a location from a map and a results list, first locating the device when it
 * can. A chain of integer states in ActivityState, advanced on the main thread by
 * advanceActivityState, checks the GPS provider and fine-location permission, shows prompts, and
 * then loads the last saved location and/or starts fused location updates on a dedicated looper
 * thread. A detected position or a typed search term starts a worker-thread search whose results
 * handleSearchResults turns into list items and map markers tagged with the same LocationItem
 * objects. Choosing an item either returns to MainActivity or, after confirmation, updates the
 * session on a worker thread and restarts the app at the splash or login screen. Every worker
 * thread posts back through ThreadUtils.runOnActivity or postToMainThread and checks isDestroyed
 * first, because onDestroy nulls the views.
 */
package com.rentedex.laundrylink.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.LocationData;
import com.rentedex.laundrylink.usersession.UserSession;
import com.rentedex.laundrylink.usersession.UserSession.LocationSearchResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import app.laundry.LocationItem;
import app.laundry.SoftLocationCallback;
import app.laundry.ThreadUtils;
import app.laundry2.Resultable;
import ui.LocationListAdapter;
import app.util.CommonUtils;
import app.util.LooperThread;
import app.util.ObjectHolder;
import scheduling.TaskScheduler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity registers itself as the map's info window adapter and its info-window and marker
 * listeners, as the search query listener, the list item click listener and the Search Here click
 * listener. onResult is the Resultable entry point for choosing an item.
 */
public class ChangeLocationActivity extends BaseActivity implements
		OnMapReadyCallback, SearchView.OnQueryTextListener,
		AdapterView.OnItemClickListener, View.OnClickListener,
		GoogleMap.InfoWindowAdapter,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnInfoWindowCloseListener,
		GoogleMap.OnMarkerClickListener, Resultable<LocationItem> {
	/**
	 * Thread currently searching for locations.
	 */
	private Thread searchThread = null;
	/**
	 * Determines if the search circle should be drawn when the next results
	 * arrive.
	 */
	private boolean recenterPending = false;
	/**
	 * Search results are visible and ready to interact with.
	 */
	private boolean resultsShown = false;
	/**
	 * Determines if user must choose a location.
	 */
	private boolean mustChooseLocation = false;
	/**
	 * Default location. May be null.
	 */
	private LocationItem currentLocation = null;
	/**
	 * Location item adapter.
	 */
	private LocationListAdapter resultsAdapter = null;
	/**
	 * The MapView for managing map lifecycle.
	 */
	private MapView mapView;
	/**
	 * The GoogleMap for interacting with the user.
	 */
	private GoogleMap googleMap;
	/**
	 * Location search bar.
	 */
	private SearchView searchView;
	/**
	 * "Search Here" button for searching around the selected location.
	 */
	private Button searchHereButton;
	/**
	 * Results list view.
	 */
	private ListView resultsList;
	/**
	 * Layout shown instead of the results list when no results are available.
	 */
	private LinearLayout loadingLayout;
	/**
	 * View shown together with the bottom panel.
	 */
	private View emptyStateView;
	/**
	 * Layout that contains results.
	 */
	private RelativeLayout bottomPanel;
	/**
	 * Current state of activity operations.
	 *
	 * @see ActivityState
	 */
	private ActivityState activityState = new ActivityState(
			ActivityState.INITIALIZE);
	/**
	 * The location provider for getting location and location updates.
	 */
	private FusedLocationProviderClient locationProvider;
	/**
	 * The location updates callback for handling location updates.
	 */
	private SoftLocationCallback locationCallback;
	/**
	 * Location updates request task.
	 */
	private Task<Void> locationUpdatesHandle;
	/**
	 * For location updates on a different thread than the main.
	 */
	private LooperThread looperThread;
	/**
	 * The location around which locations were last searched.
	 */
	private LatLng selectedLatLng;
	/**
	 * The list of markers currently displayed on the map.
	 */
	private ArrayList<Marker> markers;
	/**
	 * Launcher for GPS settings activity.
	 */
	private ActivityResultLauncher<Intent> gpsSettingsLauncher;
	/**
	 * Launcher for permissions.
	 */
	private ActivityResultLauncher<String> permissionLauncher;
	/**
	 * Current dialog displayed over the activity. May be null if no dialog was
	 * being shown or the activity is finished.
	 */
	private AlertDialog currentDialog;
	/**
	 * Back button handler.
	 */
	private BackInterceptor backHandler;
	/**
	 * Determines if a location result has already been handled.
	 */
	private boolean foundLocationHandled = false;

	/**
	 * Advances the current activity state if required.
	 */
	private void advanceActivityState() {
		// The blocks below run in this order within one call, so a state set by an earlier block
		// is handled by a later block in the same call. For example MAP_INITIALIZED can pass
		// through CHECK_LOCATION_STATE, CHECK_LOCATION_PERMISSIONS,
		// CHECK_DETECT_OR_REFRESH_LOCATION and REFRESH_LOCATION and end in REFRESHING_LOCATION. A
		// state assigned later elsewhere, such as by a dialog button or a launcher callback, waits
		// for the next call.
		SharedApplication application = SharedApplication.getInstance();
		// INITIALIZE only shows progress and stops at INITIALIZING; nothing further happens until
		// onMapReady sets MAP_INITIALIZED and schedules another pass.
		if (activityState.state == ActivityState.INITIALIZE) {
			showProgress();
			activityState = new ActivityState(ActivityState.INITIALIZING);
		}
		// The map is ready, so the initial progress indicator is dismissed before the location
		// checks begin.
		if (activityState.state == ActivityState.MAP_INITIALIZED) {
			dismissProgress();
			activityState = new ActivityState(ActivityState.CHECK_LOCATION_STATE);
		}
		if (activityState.state == ActivityState.CHECK_LOCATION_STATE) {
			// A device without GPS hardware skips the provider and permission checks and parks in
			// WAITING_FOR_USER_RESPONSE behind the unavailable dialog; the user can still type a
			// search.
			if (application.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_LOCATION_GPS)) {
				LocationManager locationManager =
						application.getLocationManager();
				// A disabled GPS provider leads to the enable prompt handled further down in this
				// same call.
				if (locationManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER)) {
					activityState =
							new ActivityState(
									ActivityState.CHECK_LOCATION_PERMISSIONS);
				} else {
					activityState =
							new ActivityState(
									ActivityState
											.SHOW_ENABLE_LOCATION_SOURCE_PROMPT);
				}
			} else {
				activityState =
						new ActivityState(
								ActivityState.WAITING_FOR_USER_RESPONSE);
				showLocationUnavailableDialog();
			}
		}
		if (activityState.state ==
				ActivityState.CHECK_LOCATION_PERMISSIONS) {
			// With permission already granted the flow goes straight to choosing between refresh
			// and detection; otherwise the system's rationale flag picks between explaining first
			// and asking directly.
			if (checkSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) {
				activityState =
						new ActivityState(
								ActivityState.CHECK_DETECT_OR_REFRESH_LOCATION);
			} else {
				if (shouldShowRequestPermissionRationale(
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					activityState =
							new ActivityState(
									ActivityState.SHOW_LOCATION_PERMISSION_REQUEST_RATIONALE);
				} else {
					activityState =
							new ActivityState(
									ActivityState.REQUEST_LOCATION_PERMISSIONS);
				}
			}
		}
		// Reached only after the Yes button of the enable-location dialog. The result of the
		// settings screen is handled in the gpsSettingsLauncher callback, which rechecks the
		// provider rather than trusting the result code.
		if (activityState.state ==
				ActivityState.ENABLE_LOCATION_SOURCE) {
			Intent settingsIntent =
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			activityState =
					new ActivityState(
							ActivityState.ENABLING_LOCATION_SOURCE);
			currentDialog = null;
			gpsSettingsLauncher.launch(settingsIntent);
		}
		// Clearing currentDialog before entering the SHOWING state makes the next block show a
		// fresh prompt.
		if (activityState.state ==
				ActivityState.SHOW_ENABLE_LOCATION_SOURCE_PROMPT) {
			activityState =
					new ActivityState(
							ActivityState.SHOWING_ENABLE_LOCATION_SOURCE_PROMPT);
			currentDialog = null;
		}
		if (activityState.state ==
				ActivityState.SHOWING_ENABLE_LOCATION_SOURCE_PROMPT) {
			// While in the SHOWING state, a prompt is created only when none is tracked. A later
			// pass, such as from onResume, therefore does not stack a second dialog over the
			// first.
			if (currentDialog == null) {
				showEnableLocationDialog();
			}
		}
		if (activityState.state ==
				ActivityState.REQUEST_LOCATION_PERMISSIONS) {
			activityState =
					new ActivityState(
							ActivityState
									.REQUESTING_LOCATION_PERMISSIONS);
			// The answer arrives in the permissionLauncher callback registered in onCreate, which
			// sets the next state itself.
			permissionLauncher.launch(
					Manifest.permission.ACCESS_FINE_LOCATION);
		}
		// Same two-step pattern as the enable prompt: clear the tracked dialog, move to SHOWING,
		// and let the following block show the rationale once.
		if (activityState.state ==
				ActivityState.SHOW_LOCATION_PERMISSION_REQUEST_RATIONALE) {
			activityState =
					new ActivityState(
							ActivityState
									.SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE);
			currentDialog = null;
		}
		if (activityState.state ==
				ActivityState.SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE) {
			if (currentDialog == null) {
				showPermissionRationale();
			}
		}
		if (activityState.state ==
				ActivityState.CHECK_DETECT_OR_REFRESH_LOCATION) {
			UserSession userSession = application.getUserSession();
			String uuid = userSession.getUuid();
			// A non-nil UUID in the session selects REFRESH_LOCATION, which loads the last saved
			// location before detecting; otherwise detection starts directly.
			if (CommonUtils.isNonNilUuid(uuid)) {
				activityState =
						new ActivityState(
								ActivityState.REFRESH_LOCATION);
			} else {
				activityState =
						new ActivityState(ActivityState.DETECT_LOCATION);
			}
		}
		if (activityState.state == ActivityState.REFRESH_LOCATION) {
			activityState =
					new ActivityState(
							ActivityState.REFRESHING_LOCATION);
			showProgress();
			// refreshLocation always ends by setting DETECT_LOCATION and calling this method
			// again, so a refresh continues into detection.
			refreshLocation();
		}
		if (activityState.state == ActivityState.DETECT_LOCATION) {
			// startLocationUpdates returns false when fine-location permission is not granted at
			// that moment. In that case no updates start and the user is shown the unavailable
			// dialog instead.
			if (startLocationUpdates()) {
				activityState =
						new ActivityState(
								ActivityState.DETECTING_LOCATION);
				showProgress();
			} else {
				activityState =
						new ActivityState(
								ActivityState.WAITING_FOR_USER_RESPONSE);
				showLocationUnavailableDialog();
			}
		}
	}

	/**
	 * Converts miles to meters.
	 *
	 * @param miles The distance to convert.
	 * @return The distance in meters.
	 */
	private double milesToMeters(double miles) {
		// 1609.344 is the number of meters in an international mile; for example the 0.5-mile
		// search radius used below becomes 804.672 meters.
		return miles * 1609.344;
	}

	/**
	 * To be called by the "Search Here" button. Searches for locations around
	 * the selected location.
	 */
	private void onSearchHereClicked() {
		// Setting recenterPending makes the next results draw the search circle around the first
		// result. moveToLocation then searches again around the point of the last nearby search.
		recenterPending = true;
		hideKeyboard();
		clearSearchFocus();
		moveToLocation(selectedLatLng);
	}

	/**
	 * Handles search results and places them in the list view.
	 *
	 * @param result       The result returned from the search.
	 * @param locations    Locations returned by the search.
	 * @param searchOrigin The origin of the search.
	 */
	private void handleSearchResults(
			final LocationSearchResult result,
			final ArrayList<LocationData> locations,
			final SearchOrigin searchOrigin) {
		// Called from search worker threads. The work is moved to the activity thread, and it
		// returns early once the activity is destroyed because onDestroy nulls the views and the
		// map used here.
		ThreadUtils.runOnActivity(
				ChangeLocationActivity.this,
				new Runnable() {
					@Override
					public void run() {
						if (isDestroyed()) {
							return;
						}
						// Only a FoundLocations result with at least one entry fills the list and
						// map; FoundLocations with an empty list falls to the else branch and is
						// treated like no results.
						if (result ==
								LocationSearchResult.FoundLocations &&
								!locations.isEmpty()) {
							// A one-element array is used as a mutable flag recording whether the
							// current default location appeared among the results.
							boolean[] currentDefaultFound =
									new boolean[1];
							ArrayList<MarkerOptions>
									markerOptions =
									new ArrayList<>();
							ArrayList<LocationItem> items =
									new ArrayList<>();
							// The camera is later centered on the first result's coordinates, not
							// on the point that was searched.
							double lat = locations.get(0).getLatitude();
							double lng = locations.get(0).getLongitude();
							// The old Marker references are dropped here; the markers themselves
							// are removed from the map by googleMap.clear below.
							markers.clear();
							currentDefaultFound[0] = false;
							for (LocationData location :
									locations) {
								LocationItem item;
								// Results are matched to the current default by case-insensitive
								// id; the matching result is built as a selected item, which gives
								// it the selected marker icon.
								if (currentLocation !=
										null &&
										currentLocation
												.getId()
												.equalsIgnoreCase(
														location
																.getId())) {
									item =
											toLocationItem(
													location,
													true);
									currentDefaultFound[0] =
											true;
								} else {
									item =
											toLocationItem(
													location,
													false);
								}
								items.add(item);
								markerOptions.add(
										createMarkerOptions(
												item));
							}
							// When the default location is not among the results it is appended
							// last, so it always stays visible. For example, 3 results with no
							// match produce 4 items and 4 marker options, with the default at
							// index 3.
							if (currentLocation != null &&
									!currentDefaultFound[
											0]) {
								markerOptions.add(
										createMarkerOptions(
												currentLocation));
								items.add(
										currentLocation);
							}
							// The previous adapter is emptied before it is replaced by a new
							// adapter over the fresh items.
							if (resultsAdapter != null) {
								resultsAdapter.clear();
								resultsAdapter.notifyDataSetChanged();
							}
							resultsAdapter =
									new LocationListAdapter(
											ChangeLocationActivity.this,
											items);
							resultsList.setAdapter(
									resultsAdapter);
							// clear removes all previous markers and any search circle; a circle
							// is redrawn only if moveCamera below is asked to show it.
							googleMap.clear();
							// markerOptions and items were filled in the same order, so index
							// msIdx pairs each marker with its item. The tag is what
							// onInfoWindowClick, onInfoWindowClose, onMarkerClick and
							// findMarkerFor read back.
							for (int msIdx = 0;
								 msIdx < markerOptions.size();
								 ++msIdx) {
								Marker marker =
										googleMap.addMarker(
												markerOptions.get(
														msIdx));
								if (marker != null) {
									marker.setTag(
											items.get(
													msIdx));
									markers.add(
											marker);
								}
							}
							// recenterPending is consumed here, so only the results of a Search
							// Here tap or a detected position draw the circle; a search-term
							// search does not.
							if (recenterPending) {
								moveCamera(
										new LatLng(lat,
												lng),
										true);
								recenterPending = false;
							} else {
								moveCamera(
										new LatLng(lat,
												lng),
										false);
							}
							resultsShown = true;
							// Search Here is offered only once a nearby search has set
							// selectedLatLng.
							searchHereButton.setVisibility(
									selectedLatLng != null ?
											View.VISIBLE :
											View.GONE);
							loadingLayout.setVisibility(View.GONE);
							resultsList.setVisibility(View.VISIBLE);
							emptyStateView.setVisibility(
									View.VISIBLE);
							bottomPanel.setVisibility(
									View.VISIBLE);
							dismissProgress();
						} else {
							// Failure path: the loading layout is shown in place of the list, and
							// the dialog depends on both the result and where the search came
							// from.
							loadingLayout.setVisibility(View.VISIBLE);
							resultsList.setVisibility(View.GONE);
							emptyStateView.setVisibility(View.VISIBLE);
							bottomPanel.setVisibility(View.VISIBLE);
							dismissProgress();
							// Searches started from location services get the non-retry dialogs,
							// most of which also put focus on the search field. Searches started
							// from a typed term get the retry variants. Each recognized result
							// returns after its dialog.
							if (result == LocationSearchResult.FoundLocations && locations.isEmpty()) {
								if (searchOrigin.origin == SearchOrigin.LOCATION_SERVICES) {
									showNoLocationsDialog();
								} else if (searchOrigin.origin == SearchOrigin.SEARCH_TERM) {
									showNoLocationsRetryDialog();
								}
								return;
							} else if (result == LocationSearchResult.FoundNoLocations) {
								if (searchOrigin.origin == SearchOrigin.LOCATION_SERVICES) {
									showNoLocationsDialog();
								} else if (searchOrigin.origin == SearchOrigin.SEARCH_TERM) {
									showNoLocationsRetryDialog();
								}
								return;
							} else if (result == LocationSearchResult.DatabaseTemporarilyUnavailable) {
								if (searchOrigin.origin == SearchOrigin.LOCATION_SERVICES) {
									showDatabaseUnavailableDialog();
								} else if (searchOrigin.origin == SearchOrigin.SEARCH_TERM) {
									showDatabaseRetryDialog();
								}
								return;
							} else if (result == LocationSearchResult.FindLocationsUnavailable) {
								if (searchOrigin.origin == SearchOrigin.LOCATION_SERVICES) {
									showFindUnavailableDialog();
								} else if (searchOrigin.origin ==
										SearchOrigin.SEARCH_TERM) {
									showFindRetryDialog();
								}
								return;
							}
							// Any result not matched above, such as an unrecognized status, ends
							// with the generic service error dialog for the search's origin.
							if (searchOrigin.origin ==
									SearchOrigin.LOCATION_SERVICES) {
								showServiceErrorDialog();
							} else if (searchOrigin.origin ==
									SearchOrigin.SEARCH_TERM) {
								showServiceRetryDialog();
							}
						}
					}
				}
		);
	}

	/**
	 * Loads the last known location and then continues with detecting the
	 * current location.
	 */
	private void refreshLocation() {
		// The saved location is loaded on a worker thread. On success currentLocation becomes a
		// selected item that handleSearchResults will merge into later results. requireNonNull
		// throws if the session reports success without setting a value.
		searchThread = new Thread() {
			@Override
			public void run() {
				SharedApplication application =
						SharedApplication.getInstance();
				ObjectHolder<LocationData> current =
						new ObjectHolder<>(null);
				if (application.getUserSession()
						.loadLastLocation(current)) {
					currentLocation =
							toLocationItem(
									Objects.requireNonNull(
											current.getValue()),
									true);
				}
				// Whether or not a saved location was found, the flow continues on the activity
				// thread with DETECT_LOCATION and another pass of the state machine.
				ThreadUtils.runOnActivity(ChangeLocationActivity.this, new Runnable() {
					@Override
					public void run() {
						if (isDestroyed()) {
							return;
						}
						dismissProgress();
						activityState =
								new ActivityState(
										ActivityState.DETECT_LOCATION);
						advanceActivityState();
					}
				});

			}
		};
		searchThread.setName("Find Locations (Refresh Location) Thread");
		searchThread.start();
	}

	/**
	 * Shows a dialog indicating the location could not be updated.
	 */
	private void showLocationNotFoundDialog() {
		// Shown when updateLocation reports UpdateLocationUnavailable. The single OK button
		// restores Search Here according to selectedLatLng and sets resultsShown, which
		// backHandler reports as the intercept decision unless mustChooseLocation is set.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.change_location_title)
				.setMessage(R.string.location_not_found_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating location services are unavailable and instructing the user
	 * how to remedy the situation.
	 */
	private void showLocationUnavailableDialog() {
		// Used whenever no position can be detected. Search Here is always hidden here, and focus
		// moves to the search field so the user can type a place instead.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_unavailable_title)
				.setMessage(R.string.location_unavailable_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(View.GONE);
								resultsShown = true;
								searchView.requestFocus();
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the location search didn't return any results.
	 */
	private void showNoLocationsDialog() {
		// Non-retry variant used after a nearby search; besides restoring Search Here and
		// resultsShown it also focuses the search field.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.no_locations_found_title)
				.setMessage(R.string.no_locations_found_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
								searchView.requestFocus();
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the search by search term didn't return any results.
	 */
	private void showNoLocationsRetryDialog() {
		// Retry variant used after a typed search. It leaves focus where it is and only restores
		// Search Here and resultsShown.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.no_locations_found_search_title)
				.setMessage(R.string.no_locations_found_search_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the database is temporarily unavailable.
	 */
	private void showDatabaseUnavailableDialog() {
		// Shown for DatabaseTemporarilyUnavailable after a nearby search; the OK handler matches
		// the other non-retry dialogs.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.db_temporarily_unavailable_title)
				.setMessage(R.string.db_temporarily_unavailable_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
								searchView.requestFocus();
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the find locations service is unavailable.
	 */
	private void showFindUnavailableDialog() {
		// Shown for FindLocationsUnavailable after a nearby search; the OK handler matches the
		// other non-retry dialogs.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.find_locations_unavailable_title)
				.setMessage(
						R.string.find_locations_unavailable_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
								searchView.requestFocus();
							}
						})
				.show();
	}

	/**
	 * Shows an error dialog indicating the service is unavailable.
	 */
	private void showServiceErrorDialog() {
		// Fallback for unrecognized search results after a nearby search.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.service_error_title)
				.setMessage(R.string.service_error_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
								searchView.requestFocus();
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the database is temporarily unavailable after a search
	 * by search term.
	 */
	private void showDatabaseRetryDialog() {
		// Retry variant for DatabaseTemporarilyUnavailable after a typed search.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(
				R.string.db_temporarily_unavailable_search_title)
				.setMessage(
						R.string.db_temporarily_unavailable_search_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
							}
						})
				.show();
	}

	/**
	 * Shows a dialog indicating the find locations service is unavailable after a search
	 * by search term.
	 */
	private void showFindRetryDialog() {
		// Retry variant for FindLocationsUnavailable after a typed search.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(
				R.string.find_locations_unavailable_search_title)
				.setMessage(
						R.string.find_locations_unavailable_search_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
							}
						})
				.show();
	}

	/**
	 * Shows a service error dialog after a search by search term.
	 */
	private void showServiceRetryDialog() {
		// Fallback for unrecognized search results after a typed search.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.service_error_search_title)
				.setMessage(
						R.string.service_error_search_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								searchHereButton.setVisibility(
										selectedLatLng != null ? View.VISIBLE : View.GONE);
								resultsShown = true;
							}
						})
				.show();
	}

	/**
	 * Selects a location from the results list.
	 *
	 * @param item The location to select.
	 */
	private void selectLocation(@NonNull LocationItem item) {
		// Placeholder items are ignored. recenterPending is cleared so the next results do not
		// draw a circle. When a marker exists, its info window is opened and onMarkerClick runs,
		// updating the list and icon as a real tap would.
		if (!item.isPlaceholder()) {
			Marker marker = findMarkerFor(item);
			recenterPending = false;
			moveCamera(new LatLng(item.getLatitude(), item.getLongitude()), false);
			if (marker != null) {
				marker.showInfoWindow();
				onMarkerClick(marker);
			}
		}
	}

	/**
	 * Starts the location updates listener so that location may be detected.
	 *
	 * @return True if the location updates are being requested.
	 */
	private boolean startLocationUpdates() {
		// The request is made from a throwaway thread because waitForLooper blocks until the new
		// LooperThread has its looper. Location callbacks are then delivered on that looper
		// thread, not the main thread.
		Thread updatesThread = new Thread() {
			@Override
			public void run() {
				looperThread = new LooperThread();
				looperThread.setName("Location Looper Thread");
				looperThread.start();
				locationUpdatesHandle =
						locationProvider.requestLocationUpdates(
								createLocationRequest(),
								locationCallback,
								looperThread.waitForLooper()
						);
			}
		};
		updatesThread.setName("Request Location Updates Thread");
		// Reset so that the first location result of this round is handled; onLocationResult sets
		// it again after handling one.
		foundLocationHandled = false;
		// The thread is started only when fine-location permission is granted; otherwise it is
		// never run and the caller shows the unavailable dialog.
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			updatesThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Resumes current actions before the app lifecycle put them on hold.
	 */
	private void resumeInBackground() {
		// The thread only calls reevaluateState, which posts back to the main thread.
		// advanceActivityState therefore runs after the current callback, such as onMapReady or
		// the settings result, has returned.
		Thread thread = new Thread() {
			@Override
			public void run() {
				reevaluateState();
			}
		};
		thread.setName("Resume Thread");
		thread.start();
	}

	/**
	 * Stops location updates and frees the resources.
	 */
	private synchronized void stopLocationUpdates() {
		// synchronized so two callback threads cannot tear down the same request at once. Without
		// a handle, updates were never started or were already stopped, and nothing is done.
		if (locationUpdatesHandle == null) {
			return;
		}
		// Tasks.await blocks, so this method must run off the main thread; its callers run it on
		// dedicated worker threads. Each step's failure is recorded and the next step still runs.
		try {
			Tasks.await(locationProvider.flushLocations());
		} catch (Exception e1) {
			FirebaseCrashlytics.getInstance().recordException(e1);
			e1.printStackTrace();
		}
		try {
			Tasks.await(locationProvider.removeLocationUpdates(locationCallback));
		} catch (Exception e1) {
			FirebaseCrashlytics.getInstance().recordException(e1);
			e1.printStackTrace();
		}
		try {
			Tasks.await(locationUpdatesHandle);
		} catch (Exception e1) {
			FirebaseCrashlytics.getInstance().recordException(e1);
			e1.printStackTrace();
		}
		// The looper is stopped and joined last, after updates are removed, so no callback is
		// still running on it when the handle is cleared. Joining means this method must not run
		// on the looper thread itself.
		if (looperThread != null) {
			looperThread.stopLooper();
			try {
				looperThread.join();
			} catch (InterruptedException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
				e1.printStackTrace();
			}
			looperThread = null;
		}
		locationUpdatesHandle = null;
	}

	/**
	 * Converts the location data record into a LocationItem.
	 *
	 * @param data     The location data record.
	 * @param selected Determines if the location is selected.
	 * @return The LocationItem.
	 */
	@NonNull
	private LocationItem toLocationItem(@NonNull LocationData data, boolean selected) {
		// The selected flag decides the marker icon in createMarkerOptions and the '1' or '0' flag
		// in the marker snippet.
		return new LocationItem(
				data.getName(),
				data.getId(),
				data.getAddress(),
				data.getCity(),
				data.getLatitude(),
				data.getLongitude(),
				data.getState(),
				data.getZipCode(),
				selected
		);
	}

	/**
	 * Finds and "styles" the text in the search field.
	 *
	 * @param searchViewGroup The view group containing the search field.
	 */
	private void styleSearchText(@NonNull ViewGroup searchViewGroup) {
		// Does nothing when the search view contains no AutoCompleteTextView.
		AutoCompleteTextView searchText = findAutoCompleteText(searchViewGroup);
		if (searchText != null) {
			TextViewCompat.setTextAppearance(searchText,
					androidx.appcompat.R.style.TextAppearance_AppCompat_SearchResult_Subtitle);
		}
	}

	/**
	 * Creates marker options from a given location item.
	 *
	 * @param item The location item to use for creating the marker options.
	 * @return The created marker options.
	 */
	@NonNull
	private MarkerOptions createMarkerOptions(@NonNull LocationItem item) {
		// The selected flag picks the marker icon and is also written into the snippet that
		// getInfoContents reads back.
		LatLng latLng =
				new LatLng(item.getLatitude(), item.getLongitude());
		MarkerOptions markerOptions = new MarkerOptions();
		StringBuilder snippet = new StringBuilder();
		markerOptions.title(item.getTitle());
		markerOptions.icon(
				BitmapDescriptorFactory.fromResource(
						item.isSelected() ?
								R.drawable.marker_selected :
								R.drawable.marker_red)
		);
		markerOptions.position(latLng);
		// The snippet packs the item key and the selected flag as "key|flag", for example "K|1"
		// for a selected item keyed K. getInfoContents splits on '|', showing part 0 and reading
		// part 1 as the flag.
		snippet.append(item.getKey()).append('|').append(item.isSelected() ? '1' : '0');
		markerOptions.snippet(snippet.toString());
		return markerOptions;
	}

	/**
	 * Builds a bounds the specified distance in all directions from a specified
	 * latitude and longitude.
	 *
	 * @param latLng The latitude and longitude to use.
	 * @param radius The radius of the circle in meters.
	 * @return The bounds.
	 */
	private LatLngBounds buildBounds(LatLng latLng, double radius) {
		// Points are taken at the given distance toward headings 0, 90, 180 and 270 degrees. The
		// bounds therefore enclose a circle of that radius; for 0.5 miles, 804.672 meters each
		// way.
		LatLngBounds.Builder builder =
				new LatLngBounds.Builder();
		builder.include(
				SphericalUtil.computeOffset(
						latLng,
						radius,
						0.0
				)
		);
		builder.include(
				SphericalUtil.computeOffset(
						latLng,
						radius,
						90.0
				)
		);
		builder.include(
				SphericalUtil.computeOffset(
						latLng,
						radius,
						180.0
				)
		);
		builder.include(
				SphericalUtil.computeOffset(
						latLng,
						radius,
						270.0
				)
		);
		return builder.build();
	}

	/**
	 * Handles processing a selected location by the user either from the
	 * search results list or by touching a marker on the map.
	 *
	 * @param item The location item to process.
	 */
	private void onLocationChosen(@NonNull LocationItem item) {
		// An already selected item needs no change and goes straight to MainActivity, clearing the
		// task. Any other item asks for confirmation, and Cancel does nothing.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		if (item.isSelected()) {
			Intent activityIntent =
					new Intent(this, MainActivity.class);
			activityIntent
					.addFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP |
									Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_CLEAR_TASK
					);
			startActivity(activityIntent);
			finish();
		} else {
			builder.setTitle(
					R.string.database_change_location_title)
					.setMessage(
							R.string.database_change_location_message)
					.setCancelable(false)
					.setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(
							R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									// Progress stays up and resultsShown is false until the update
									// result comes back on the activity thread.
									showProgress();
									resultsShown = false;
									Thread changeLocationThread =
											new Thread(
													"Update Database ID Thread") {
												@Override
												public void run() {
													// updateLocation runs on this worker thread. Pending
													// work is cancelled whenever the location changed,
													// whether or not login succeeded.
													SharedApplication application =
															(SharedApplication) getApplication();
													// updateLocation blocks, which is why this runs on
													// its own thread.
													UserSession.LocationUpdateResult result =
															application.getUserSession()
																	.updateLocation(item.getId());
													if (result ==
															UserSession.LocationUpdateResult
																	.LocationChangedAndLoginSuccessful ||
															result ==
																	UserSession.LocationUpdateResult
																			.LocationChangedAndLoginFailed) {
														TaskScheduler.cancelPending();
													}
													ThreadUtils.runOnActivity(
															ChangeLocationActivity.this,
															new Runnable() {
																@Override
																public void run() {
																	// Progress is dismissed only while the activity
																	// exists, but the navigation below still runs either
																	// way.
																	if (!isDestroyed()) {
																		dismissProgress();
																	}
																	if (result ==
																			UserSession
																					.LocationUpdateResult
																					.LocationChangedAndLoginSuccessful) {
																		// After a successful change and login the app
																		// restarts at the splash screen in a fresh task, and
																		// every open activity is finished first.
																		Intent activityIntent =
																				new Intent(
																						ChangeLocationActivity.this,
																						SplashActivity.class
																				);
																		activityIntent
																				.setFlags(
																						Intent.FLAG_ACTIVITY_CLEAR_TASK
																				);
																		activityIntent
																				.addFlags(
																						Intent.FLAG_ACTIVITY_NO_HISTORY
																				);
																		activityIntent
																				.addFlags(
																						Intent.FLAG_ACTIVITY_NEW_TASK
																				);
																		application
																				.finishAllActivities();
																		startActivity(
																				activityIntent);
																		finish();
																	} else if (result ==
																			UserSession
																					.LocationUpdateResult
																					.LocationChangedAndLoginFailed) {
																		// When the location changed but login failed, the
																		// user is sent to the login screen in a fresh task;
																		// the other activities are finished after it starts.
																		Intent activityIntent =
																				new Intent(
																						ChangeLocationActivity.this,
																						LoginActivity.class
																				);
																		activityIntent
																				.setFlags(
																						Intent.FLAG_ACTIVITY_CLEAR_TASK
																				);
																		activityIntent
																				.addFlags(
																						Intent.FLAG_ACTIVITY_NEW_TASK
																				);
																		startActivity(
																				activityIntent);
																		finish();
																		application
																				.finishAllActivities();
																	} else if (result ==
																			UserSession
																					.LocationUpdateResult
																					.UpdateLocationUnavailable) {
																		showLocationNotFoundDialog();
																	} else {
																		// Any other update result throws on the main thread.
																		throw new RuntimeException(
																				"Unsupported " +
																						"update " +
																						"location " +
																						"status");
																	}
																}
															}
													);
												}
											};
									changeLocationThread.start();
								}
							}
					)
					.show();
		}
	}

	/**
	 * Moves the camera to a specified latitude and longitude with zoom.
	 *
	 * @param latLng       The latitude and longitude to center the map camera on.
	 * @param showRadius   Determines if the search circle should be shown.
	 */
	private void moveCamera(LatLng latLng, boolean showRadius) {
		// The two zoom-15 moves are followed by animateToRadius, which immediately reframes to the
		// 0.5-mile bounds. The final view is therefore set by the bounds. A circle is added only
		// when showRadius is true and is removed only by googleMap.clear in handleSearchResults.
		CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(latLng, 15);
		CameraPosition position =
				new CameraPosition(latLng, 15, 0, 0);
		CameraUpdate camera =
				CameraUpdateFactory.newCameraPosition(position);
		googleMap.moveCamera(zoom);
		googleMap.moveCamera(camera);
		animateToRadius(latLng, 0.5);
		if (showRadius) {
			drawSearchCircle(latLng);
		}
	}

	/**
	 * Moves the camera so that a circle with the specified radius in miles is
	 * clearly visible.
	 *
	 * @param latLng The latitude and longitude of the circle.
	 * @param radius The radius in miles.
	 */
	private void animateToRadius(LatLng latLng, double radius) {
		// 256 dp is converted to pixels for the current display; at a density of 2.0 that is 512.
		// The value is passed as both the width and height of the area the bounds must fit, with
		// zero padding.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				256,
				getResources().getDisplayMetrics()
		);
		// The camera moves at once with moveCamera and is not animated.
		LatLngBounds bounds = buildBounds(latLng, milesToMeters(radius));
		googleMap.moveCamera(
				CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, 0)
		);
	}

	/**
	 * Draws a red circle with the search radius around the specified location.
	 *
	 * @param latLng The center of the circle.
	 */
	private void drawSearchCircle(LatLng latLng) {
		CircleOptions circleOptions = new CircleOptions();
		circleOptions.center(latLng);
		// Alpha 34 of 255 gives a faint fill, while the stroke uses alpha 230.
		circleOptions.fillColor(Color.argb(34, 209, 72, 54));
		circleOptions.strokeColor(Color.argb(230, 217, 83, 79));
		circleOptions.strokeWidth(5.0f);
		// Uses the same 0.5-mile radius that animateToRadius frames, so the drawn circle fits the
		// framed area.
		double radius = milesToMeters(0.5);
		circleOptions.radius(radius);
		circleOptions.visible(true);
		googleMap.addCircle(circleOptions);
	}

	/**
	 * Clears the focus from the search view.
	 */
	private void clearSearchFocus() {
		// searchView is null after onDestroy, so late callers are tolerated.
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	/**
	 * Creates a location request for location updates.
	 *
	 * @return The location request.
	 */
	@NonNull
	private LocationRequest createLocationRequest() {
		// Asks for updates every 10000 ms, that is 10 seconds. Only the first non-empty result is
		// handled before updates are stopped.
		LocationRequest.Builder builder =
				new LocationRequest.Builder(
						100,
						10000
				);
		// 5 seconds fastest rate possible
		builder.setMinUpdateIntervalMillis(5000);
		return builder.build();
	}

	/**
	 * Shows a dialog asking the user to enable the location source (such as GPS).
	 */
	private void showEnableLocationDialog() {
		// Yes moves to ENABLE_LOCATION_SOURCE and advances, which opens the location settings
		// screen. No parks in WAITING_FOR_USER_RESPONSE behind the unavailable dialog. Both
		// buttons clear currentDialog.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_not_enabled_title)
				.setMessage(R.string.location_not_enabled_message)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int which) {
								activityState =
										new ActivityState(
												ActivityState.ENABLE_LOCATION_SOURCE);
								currentDialog = null;
								advanceActivityState();
							}
						}
				)
				.setNegativeButton(
						R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int which) {
								activityState =
										new ActivityState(
												ActivityState
														.WAITING_FOR_USER_RESPONSE);
								currentDialog = null;
								showLocationUnavailableDialog();
							}
						}
				);
		// The shown dialog is tracked so advanceActivityState does not show another while in
		// SHOWING_ENABLE_LOCATION_SOURCE_PROMPT.
		currentDialog = builder.show();
	}

	/**
	 * Displays the permission rationale.
	 */
	private void showPermissionRationale() {
		// The only button moves to REQUEST_LOCATION_PERMISSIONS and advances, which launches the
		// system permission request; the dialog cannot be dismissed otherwise.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_permission_title)
				.setMessage(R.string.location_permission_message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								activityState =
										new ActivityState(
												ActivityState
														.REQUEST_LOCATION_PERMISSIONS);
								currentDialog = null;
								advanceActivityState();
							}
						}
				);
		currentDialog = builder.show();
	}

	/**
	 * Re-evaluates the current activity state.
	 */
	private void reevaluateState() {
		// Posted to the main thread because advanceActivityState touches views and dialogs;
		// skipped once the activity is destroyed.
		ThreadUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}
				advanceActivityState();
			}
		});
	}

	/**
	 * Finds the auto-complete text element.
	 *
	 * @param viewGroup The view group to search for the auto-complete text.
	 * @return The auto-complete text; may be null if it isn't found.
	 */
	@Nullable
	private AutoCompleteTextView findAutoCompleteText(
			@NonNull ViewGroup viewGroup) {
		// Depth-first walk over the children; returns null when nothing matches.
		for (int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
			View child = viewGroup.getChildAt(idx);
			if (child instanceof AutoCompleteTextView) {
				return (AutoCompleteTextView) child;
			}
			if (child instanceof ViewGroup) {
				return findAutoCompleteText((ViewGroup) child);
			}
		}
		return null;
	}

	/**
	 * Asynchronously finds locations nearby specified latitude and longitude.
	 *
	 * @param latitude  The latitude.
	 * @param longitude The longitude.
	 */
	private void findLocationsNearby(
			final double latitude,
			final double longitude) {
		// The search runs on a worker thread that replaces searchThread; the value 2 is passed
		// through to searchNearby unchanged. Results go to handleSearchResults tagged as a
		// location-services search.
		searchThread = new Thread() {
			@Override
			public void run() {
				SharedApplication application =
						SharedApplication.getInstance();
				ArrayList<LocationData> locations =
						new ArrayList<>();
				LocationSearchResult result =
						application.getUserSession()
								.searchNearby(
										latitude,
										longitude,
										2,
										locations
								);
				handleSearchResults(
						result,
						locations,
						new SearchOrigin(SearchOrigin.LOCATION_SERVICES)
				);
			}
		};
		searchThread.setName("Find Locations (Location Services) Thread");
		searchThread.start();
	}

	/**
	 * Asynchronously finds locations matching the specified search term.
	 *
	 * @param searchTerm The search term.
	 */
	private void findLocationsBySearchTerm(@NonNull String searchTerm) {
		// Same as findLocationsNearby but searches by the typed term and tags the results as a
		// search-term search, which selects the retry dialogs on failure.
		searchThread = new Thread() {
			@Override
			public void run() {
				SharedApplication application =
						SharedApplication.getInstance();
				ArrayList<LocationData> locations =
						new ArrayList<>();
				LocationSearchResult result =
						application.getUserSession()
								.searchByTerm(
										searchTerm,
										locations
								);
				handleSearchResults(
						result,
						locations,
						new SearchOrigin(SearchOrigin.SEARCH_TERM)
				);
			}
		};
		searchThread.setName("Find Locations (Search Term) Thread");
		searchThread.start();
	}

	/**
	 * Finds a map marker for a given LocationItem.
	 *
	 * @param item The LocationItem to find the marker for.
	 * @return The map marker; may be null if it wasn't found.
	 */
	@Nullable
	private Marker findMarkerFor(@NonNull LocationItem item) {
		// A linear scan comparing the item with each marker's tag by equals; it returns null
		// before any results exist or when the item's marker was not added.
		for (Marker marker : markers) {
			if (item.equals(marker.getTag())) {
				return marker;
			}
		}
		return null;
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		// Only the first callback configures the map. Scroll gestures are disabled, so the map
		// cannot be panned by hand; the user moves it through searches, Search Here or detection.
		if (this.googleMap == null) {
			// Center of the United States
			CameraUpdate camera =
					CameraUpdateFactory.newLatLng(
							new LatLng(
									39.8097343,
									-98.5556199
							)
					);
			this.googleMap = googleMap;
			this.googleMap.getUiSettings().setCompassEnabled(true);
			this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
			this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
			this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
			this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
			this.googleMap.getUiSettings().setMapToolbarEnabled(false);
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			this.googleMap.moveCamera(camera);
			// Set the adapters for the map
			this.googleMap.setInfoWindowAdapter(this);
			this.googleMap.setOnInfoWindowClickListener(this);
			this.googleMap.setOnInfoWindowCloseListener(this);
			this.googleMap.setOnMarkerClickListener(this);
		}
		ActivityState currentState = activityState;
		// The first map callback during INITIALIZING unlocks the state machine. resumeInBackground
		// then runs the next pass on a later main-thread turn.
		if (currentState.state == ActivityState.INITIALIZING) {
			activityState =
					new ActivityState(ActivityState.MAP_INITIALIZED);
			resumeInBackground();
		} else if (currentState.state != ActivityState.WAITING_FOR_USER_RESPONSE &&
				currentState.state != ActivityState.DETECTING_LOCATION &&
				currentState.state != ActivityState.REFRESHING_LOCATION &&
				currentState.state != ActivityState.REQUESTING_LOCATION_PERMISSIONS) {
			CommonUtils.logError(
					String.format(Locale.US, "onMapReady - Unsupported activity state (%s)", currentState)
			);
		}
	}

	@Override
	@Nullable
	public View getInfoWindow(@NonNull Marker marker) {
		// Returning null keeps the map's default window frame and fills it from getInfoContents.
		return null;
	}

	@NonNull
	@Override
	public View getInfoContents(@NonNull Marker marker) {
		View infoView =
				View.inflate(
						this,
						R.layout.map_info_contents,
						null
				);
		TextView topTextView =
				infoView.findViewById(R.id.top_text_view);
		TextView bottomTextView =
				infoView.findViewById(R.id.bottom_text_view);
		TextView button =
				infoView.findViewById(R.id.select_button_view);
		// Every marker here was built by createMarkerOptions, so its snippet has the "key|flag"
		// form. requireNonNull throws for a marker without one.
		String[] snippetArray =
				Objects.requireNonNull(marker.getSnippet()).split("\\|");
		topTextView.setText(marker.getTitle());
		bottomTextView.setText(snippetArray[0]);
		// The flag '1' means the item was selected when the marker was built and gives the
		// set-default button text; anything else gives the select text.
		if (Integer.parseInt(snippetArray[1]) == 1) {
			button.setText(R.string.button_set_default);
		} else {
			button.setText(R.string.button_select);
		}
		return infoView;
	}

	@Override
	public void onInfoWindowClick(@NonNull Marker mapMarker) {
		// Tapping the info window starts the choose flow for the tagged item; markers without a
		// tag are ignored.
		final LocationItem item = (LocationItem) mapMarker.getTag();
		if (item != null) {
			onLocationChosen(item);
		}
	}

	@Override
	public void onResult(@NonNull LocationItem value) {
		// The item is first shown on the map, with its info window and list highlight, and then
		// goes through the same choose flow as an info window tap.
		selectLocation(value);
		onLocationChosen(value);
	}

	@Override
	public void onInfoWindowClose(@NonNull Marker mapMarker) {
		// Undoes onMarkerClick's changes: the search view reappears, and the icon returns to
		// selected or red according to the item's selected flag, which onMarkerClick itself sets.
		// An IllegalArgumentException from setIcon is recorded and ignored.
		LocationItem item = (LocationItem) mapMarker.getTag();
		searchView.setVisibility(View.VISIBLE);
		try {
			mapMarker.setIcon(
					BitmapDescriptorFactory.fromResource(
							item == null || !item.isSelected() ?
									R.drawable.marker_red :
									R.drawable.marker_selected)
			);
		} catch (IllegalArgumentException e1) {
			FirebaseCrashlytics.getInstance().recordException(e1);
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onMarkerClick(@NonNull Marker mapMarker) {
		LocationItem item = (LocationItem) mapMarker.getTag();
		// Assumes resultsAdapter exists, which holds once handleSearchResults has added markers.
		// Clearing every item's selected flag first leaves only the tapped item highlighted.
		for (int i = 0; i < resultsAdapter.getCount(); ++i) {
			LocationItem locationItem =
					resultsAdapter.getItem(i);
			if (locationItem != null) {
				locationItem.setSelected(false);
			}
		}
		if (item != null) {
			item.setSelected(true);
			// The scroll position is the marker's index in markers, which matches the list
			// position while every item got a marker.
			resultsList.smoothScrollToPosition(
					markers.indexOf(mapMarker)
			);
			searchView.setVisibility(View.GONE);
			mapMarker.setIcon(
					BitmapDescriptorFactory.fromResource(R.drawable.marker_default)
			);
		}
		resultsAdapter.notifyDataSetChanged();
		// Returning false lets the map's default marker behavior run, which shows the info window.
		return false;
	}

	@Override
	public void onClick(@NonNull View view) {
		// Only the Search Here button is registered with this listener.
		int id = view.getId();
		if (id == R.id.search_here_button) {
			onSearchHereClicked();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_location);
		Intent intent = getIntent();
		// The intent extra is read first and is overridden by the saved value when the activity is
		// recreated.
		mustChooseLocation =
				intent.getBooleanExtra("MustChooseLocation", false);
		if (savedInstanceState != null) {
			// A restored state resumes the flow from where it was saved, since onResume calls
			// advanceActivityState.
			activityState =
					new ActivityState(
							savedInstanceState.getInt(
									"ActivityState",
									ActivityState.INITIALIZE
							)
					);
			mustChooseLocation =
					savedInstanceState.getBoolean(
							"MustChooseLocation",
							false
					);
			// Dialogs are not restored after recreation, so a state waiting on one starts over
			// from INITIALIZE. Detection or refresh ended with the old instance, so those do too.
			if (activityState.state ==
					ActivityState.WAITING_FOR_USER_RESPONSE ||
					activityState.state == ActivityState.DETECTING_LOCATION ||
					activityState.state == ActivityState.REFRESHING_LOCATION) {
				activityState =
						new ActivityState(ActivityState.INITIALIZE);
			}
		}
		locationProvider = LocationServices.getFusedLocationProviderClient(this);
		markers = new ArrayList<>();
		mapView = findViewById(R.id.map_view);
		searchView = findViewById(R.id.location_search_view);
		searchHereButton = findViewById(R.id.search_here_button);
		resultsList = findViewById(R.id.results_list);
		loadingLayout = findViewById(R.id.loading_layout);
		emptyStateView = findViewById(R.id.empty_state_view);
		bottomPanel = findViewById(R.id.bottom_panel_layout);
		// All result panels start hidden until a search result, failure or permission denial shows
		// them.
		loadingLayout.setVisibility(View.GONE);
		resultsList.setVisibility(View.GONE);
		emptyStateView.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);
		// The MapView is created here and forwarded the other lifecycle calls below. onMapReady
		// arrives later through getMapAsync.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		searchView.setOnQueryTextListener(this);
		resultsList.setOnItemClickListener(this);
		styleSearchText(searchView);
		// The search view is expanded, then focus and the keyboard are suppressed, and the top
		// layout takes focus, so the screen opens without the keyboard showing.
		searchView.setIconified(false);
		searchView.clearFocus();
		hideKeyboard();
		clearSearchFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		);
		RelativeLayout topLayout = findViewById(R.id.top_layout);
		topLayout.requestFocus();
		searchHereButton.setVisibility(View.GONE);
		searchHereButton.setOnClickListener(this);
		// Both callbacks run on the location looper thread. Each stops updates from a new thread
		// because stopLocationUpdates blocks and joins the looper thread, which cannot join
		// itself.
		locationCallback =
				new SoftLocationCallback(
						new LocationCallback() {
							@Override
							public void onLocationAvailability(
									@NonNull LocationAvailability locationAvailability) {
								// Losing availability ends detection: updates are stopped, and the
								// activity waits behind the unavailable dialog with the empty
								// panel shown.
								if (!locationAvailability.isLocationAvailable()) {
									Thread updateThread = new Thread() {
										@Override
										public void run() {
											stopLocationUpdates();
											ThreadUtils.runOnActivity(
													ChangeLocationActivity.this,
													new Runnable() {
														@Override
														public void run() {
															if (isDestroyed()) {
																return;
															}
															activityState =
																	new ActivityState(
																			ActivityState
																					.WAITING_FOR_USER_RESPONSE);
															dismissProgress();
															loadingLayout.setVisibility(View.VISIBLE);
															resultsList.setVisibility(View.GONE);
															emptyStateView.setVisibility(View.VISIBLE);
															bottomPanel.setVisibility(View.VISIBLE);
															showLocationUnavailableDialog();
														}
													}
											);
										}
									};
									updateThread.setName("Change Location Location Unavailable Thread");
									updateThread.start();
								}
							}

							@Override
							public void onLocationResult(@NonNull LocationResult locationResult) {
								final Location location = locationResult.getLocations().get(0);
								Thread updateThread = new Thread("Change Location Location Result Thread") {
									@Override
									public void run() {
										stopLocationUpdates();
										ThreadUtils.runOnActivity(
												ChangeLocationActivity.this,
												new Runnable() {
													@Override
													public void run() {
														if (isDestroyed()) {
															return;
														}
														dismissProgress();
														// If the map is not ready yet, the flow restarts
														// from INITIALIZE instead of moving the camera.
														if (googleMap == null) {
															activityState =
																	new ActivityState(
																			ActivityState.INITIALIZE);
															advanceActivityState();
															return;
														}
														// A detected position starts a nearby search around
														// it, with the search circle drawn for the results.
														activityState =
																new ActivityState(ActivityState
																		.WAITING_FOR_USER_RESPONSE);
														searchHereButton.setVisibility(View.VISIBLE);
														recenterPending = true;
														moveToLocation(
																new LatLng(
																		location.getLatitude(),
																		location.getLongitude()
																)
														);
													}
												}
										);
									}
								};
								// Only the first non-empty result after startLocationUpdates is
								// handled; foundLocationHandled blocks later deliveries until the
								// next start.
								if (locationResult.getLocations().isEmpty() || foundLocationHandled) {
									return;
								}
								foundLocationHandled = true;
								updateThread.setName("Change Location Location Found Thread");
								updateThread.start();
							}
						}
				);
		gpsSettingsLauncher =
				registerForActivityResult(
						new ActivityResultContracts.StartActivityForResult(),
						new ActivityResultCallback<ActivityResult>() {
							@Override
							public void onActivityResult(@NonNull ActivityResult result) {
								SharedApplication application =
										SharedApplication.getInstance();
								LocationManager locationManager =
										application.getLocationManager();
								// The provider is rechecked whatever the settings screen returned.
								// If GPS is now on, the permission check runs on the next pass;
								// otherwise the unavailable dialog is shown.
								if (locationManager.isProviderEnabled(
										LocationManager.GPS_PROVIDER)) {
									activityState =
											new ActivityState(
													ActivityState.CHECK_LOCATION_PERMISSIONS);
									resumeInBackground();
								} else {
									activityState =
											new ActivityState(
													ActivityState
															.WAITING_FOR_USER_RESPONSE);
									showLocationUnavailableDialog();
								}
							}
						}
				);
		permissionLauncher =
				registerForActivityResult(
						new ActivityResultContracts.RequestPermission(),
						new ActivityResultCallback<Boolean>() {
							@Override
							public void onActivityResult(@NonNull Boolean result) {
								// Granted permission goes straight to choosing between refresh and
								// detection.
								if (result) {
									activityState =
											new ActivityState(
													ActivityState
															.CHECK_DETECT_OR_REFRESH_LOCATION);
									advanceActivityState();
								} else {
									activityState =
											new ActivityState(
													ActivityState
															.WAITING_FOR_USER_RESPONSE);
									// On denial the empty panel is shown and focus goes to the
									// search field. resultsShown is set only when choosing is
									// optional, and it does not change the back behavior when
									// choosing is required.
									if (!mustChooseLocation) {
										resultsShown = true;
									}
									loadingLayout.setVisibility(View.VISIBLE);
									resultsList.setVisibility(View.GONE);
									emptyStateView.setVisibility(View.VISIBLE);
									bottomPanel.setVisibility(View.VISIBLE);
									searchView.requestFocus();
								}
							}
						}
				);
		// When a location must be chosen this never intercepts; otherwise it intercepts exactly
		// while resultsShown is true.
		backHandler = new BackInterceptor() {
			@Override
			public boolean shouldIntercept() {
				if (mustChooseLocation) {
					return false;
				} else {
					return resultsShown;
				}
			}
		};
		setBackInterceptor(backHandler);
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.search_layout),
				(v, insets) -> {
					Insets bars = insets.getInsets(
							WindowInsetsCompat.Type.systemBars() |
									WindowInsetsCompat.Type.ime()
					);
					ViewGroup.MarginLayoutParams mlp =
							(ViewGroup.MarginLayoutParams) v.getLayoutParams();
					// The search layout's top margin grows to the top inset but never shrinks
					// below its layout value.
					if (mlp.topMargin < bars.top) {
						mlp.topMargin = bars.top;
					}
					v.setLayoutParams(mlp);
					return WindowInsetsCompat.CONSUMED;
				}
		);
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.bottom_panel_layout),
				(v, insets) -> {
					Insets bars = insets.getInsets(
							WindowInsetsCompat.Type.systemBars() |
									WindowInsetsCompat.Type.ime()
					);
					ViewGroup.MarginLayoutParams mlp =
							(ViewGroup.MarginLayoutParams) v.getLayoutParams();
					// The bottom inset includes the IME, so the bottom panel's margin follows the
					// keyboard height while it is shown and returns to the system bar height
					// after.
					mlp.bottomMargin = bars.bottom;
					v.setLayoutParams(mlp);
					return WindowInsetsCompat.CONSUMED;
				}
		);
	}

	@Override
	protected void onDestroy() {
		// Listeners and the back interceptor are removed before teardown, so no callback reaches
		// views that are about to be nulled.
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.search_layout),
				null
		);
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.bottom_panel_layout),
				null
		);
		setBackInterceptor(null);
		super.onDestroy();
		markers.clear();
		// A live looper thread means updates may still be active. Removal is requested and the
		// looper is stopped without waiting, because blocking the main thread here is avoided.
		if (looperThread != null) {
			locationProvider.removeLocationUpdates(locationCallback);
			looperThread.stopLooper();
		}
		if (googleMap != null) {
			googleMap.setInfoWindowAdapter(null);
			googleMap.setOnInfoWindowClickListener(null);
			googleMap.setOnInfoWindowCloseListener(null);
			googleMap.setOnMarkerClickListener(null);
		}
		mapView.onDestroy();
		searchView.setOnQueryTextListener(null);
		searchHereButton.setOnClickListener(null);
		resultsList.setOnItemClickListener(null);
		if (resultsAdapter != null) {
			resultsAdapter.clear();
			resultsAdapter.notifyDataSetChanged();
			resultsList.setAdapter(null);
			resultsAdapter = null;
		}
		// Worker-thread runnables check isDestroyed before touching these references after they
		// are nulled here.
		mapView = null;
		searchHereButton = null;
		searchView = null;
		resultsList = null;
		loadingLayout = null;
		emptyStateView = null;
		bottomPanel = null;
		googleMap = null;
		locationProvider = null;
		locationCallback = null;
		markers = null;
		gpsSettingsLauncher = null;
		permissionLauncher = null;
		backHandler = null;
	}

	@Override
	public void onItemClick(
			AdapterView parent, View view, int position, long id) {
		// A list tap only shows the item on the map; confirming the choice happens through the
		// info window.
		LocationItem locationItem =
				resultsAdapter.getItem(position);
		if (locationItem != null) {
			selectLocation(locationItem);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The MapView needs every lifecycle call forwarded.
		mapView.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves text changes to the SearchView's default handling; searching
		// starts only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning true marks the submit as handled. resultsShown stays false until results or a
		// failure dialog arrive.
		hideKeyboard();
		clearSearchFocus();
		showProgress();
		resultsShown = false;
		findLocationsBySearchTerm(s);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Each resume runs a state pass. The first resume shows progress and waits for the map,
		// and a restored or pending state continues from where it was.
		advanceActivityState();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
		// Saved as the raw int; onCreate restores it and resets the states that depended on the
		// old instance.
		outState.putInt("ActivityState", activityState.state);
		outState.putBoolean("MustChooseLocation", mustChooseLocation);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
		// Only the most recent search thread is interrupted; how the search reacts depends on the
		// session code, and its results are still guarded by isDestroyed.
		if (searchThread != null) {
			searchThread.interrupt();
		}
	}

	/**
	 * Every nearby search passes through here. It hides Search Here, records the point, frames it
	 * with the circle, shows progress and starts the worker search.
	 */
	void moveToLocation(@NonNull LatLng latLng) {
		searchHereButton.setVisibility(View.GONE);
		resultsShown = false;
		selectedLatLng = latLng;
		moveCamera(new LatLng(latLng.latitude, latLng.longitude), true);
		showProgress();
		findLocationsNearby(latLng.latitude, latLng.longitude);
	}

	/**
	 * Keeps track of the search's origin.
	 */
	private static class SearchOrigin {
		/**
		 * The search originated with the user using the location services.
		 */
		static final int LOCATION_SERVICES = 0;
		/**
		 * The search originated with the user typing a search term.
		 */
		static final int SEARCH_TERM = 1;
		/**
		 * Stores the actual search's origin.
		 */
		final int origin;

		/**
		 * Creates a new SearchOrigin with the specified origin.
		 *
		 * @param inOrigin The origin of the search.
		 */
		SearchOrigin(int inOrigin) {
			// Holds LOCATION_SERVICES or SEARCH_TERM; handleSearchResults compares it to pick
			// between non-retry and retry dialogs.
			origin = inOrigin;
		}

		/**
		 * Gets a string representation of the origin.
		 *
		 * @return The origin as a string.
		 */
		@NonNull
		@Override
		public String toString() {
			// Unknown origins are rendered as their number.
			switch (origin) {
				case LOCATION_SERVICES:
					return "LOCATION_SERVICES";
				case SEARCH_TERM:
					return "SEARCH_TERM";
			}
			return String.format(Locale.US, "%d", origin);
		}
	}

	/**
	 * Manages which operations should take place while the activity is in this state.
	 */
	private static class ActivityState {
		/**
		 * Initialize.
		 */
		static final int INITIALIZE = 1;
		/**
		 * Initializing.
		 */
		static final int INITIALIZING = 2;
		/**
		 * The map has been initialized and ready to start locating user position.
		 */
		static final int MAP_INITIALIZED = 3;
		/**
		 * Determines the current state of location handling.
		 */
		static final int CHECK_LOCATION_STATE = 4;
		/**
		 * Enables a disabled GPS.
		 */
		static final int ENABLE_LOCATION_SOURCE = 5;
		/**
		 * Enabling a disabled GPS.
		 */
		static final int ENABLING_LOCATION_SOURCE = 6;
		/**
		 * Displays the prompt asking the user to enable GPS.
		 */
		static final int SHOW_ENABLE_LOCATION_SOURCE_PROMPT = 7;
		/**
		 * The prompt for enabling GPS is being displayed.
		 */
		static final int SHOWING_ENABLE_LOCATION_SOURCE_PROMPT = 8;
		/**
		 * Checks to see that the app has permission to use the GPS.
		 */
		static final int CHECK_LOCATION_PERMISSIONS = 9;
		/**
		 * Requests the permission to use the GPS.
		 */
		static final int REQUEST_LOCATION_PERMISSIONS = 10;
		/**
		 * Requesting permission to use the GPS.
		 */
		static final int REQUESTING_LOCATION_PERMISSIONS = 11;
		/**
		 * Displays the permission rationale describing to the user why permission for the
		 * GPS is needed.
		 */
		static final int SHOW_LOCATION_PERMISSION_REQUEST_RATIONALE = 12;
		/**
		 * The permission rationale is being displayed.
		 */
		static final int SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE = 13;
		/**
		 * Should detect or refresh location.
		 */
		static final int CHECK_DETECT_OR_REFRESH_LOCATION = 14;
		/**
		 * Detects the current location.
		 */
		static final int DETECT_LOCATION = 15;
		/**
		 * Detecting the current location.
		 */
		static final int DETECTING_LOCATION = 16;
		/**
		 * Refreshes the current location.
		 */
		static final int REFRESH_LOCATION = 17;
		/**
		 * Refreshing the current location.
		 */
		static final int REFRESHING_LOCATION = 18;
		/**
		 * Waiting for user response to a dialog such as enable GPS or
		 * location not found.
		 */
		static final int WAITING_FOR_USER_RESPONSE = 19;
		/**
		 * Finished with location.
		 */
		static final int FINISHED = 20;

		/**
		 * The current activity state.
		 */
		final int state;

		/**
		 * Creates a new ActivityState with the specified state.
		 *
		 * @param newState The new ActivityState state.
		 */
		ActivityState(int newState) {
			// Instances are never changed; each transition assigns a new ActivityState to
			// activityState.
			state = newState;
		}

		@NonNull
		@Override
		public String toString() {
			// Used by onMapReady's log message; values outside the constants are rendered as their
			// number.
			switch (state) {
				case INITIALIZE:
					return "INITIALIZE";
				case INITIALIZING:
					return "INITIALIZING";
				case MAP_INITIALIZED:
					return "MAP_INITIALIZED";
				case CHECK_LOCATION_STATE:
					return "CHECK_LOCATION_STATE";
				case ENABLE_LOCATION_SOURCE:
					return "ENABLE_LOCATION_SOURCE";
				case ENABLING_LOCATION_SOURCE:
					return "ENABLING_LOCATION_SOURCE";
				case SHOW_ENABLE_LOCATION_SOURCE_PROMPT:
					return "SHOW_ENABLE_LOCATION_SOURCE_PROMPT";
				case SHOWING_ENABLE_LOCATION_SOURCE_PROMPT:
					return "SHOWING_ENABLE_LOCATION_SOURCE_PROMPT";
				case CHECK_LOCATION_PERMISSIONS:
					return "CHECK_LOCATION_PERMISSIONS";
				case REQUEST_LOCATION_PERMISSIONS:
					return "REQUEST_LOCATION_PERMISSIONS";
				case REQUESTING_LOCATION_PERMISSIONS:
					return "REQUESTING_LOCATION_PERMISSIONS";
				case SHOW_LOCATION_PERMISSION_REQUEST_RATIONALE:
					return "SHOW_LOCATION_PERMISSION_REQUEST_RATIONALE";
				case SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE:
					return "SHOWING_LOCATION_PERMISSION_REQUEST_RATIONALE";
				case CHECK_DETECT_OR_REFRESH_LOCATION:
					return "CHECK_DETECT_OR_REFRESH_LOCATION";
				case DETECT_LOCATION:
					return "DETECT_LOCATION";
				case DETECTING_LOCATION:
					return "DETECTING_LOCATION";
				case REFRESH_LOCATION:
					return "REFRESH_LOCATION";
				case REFRESHING_LOCATION:
					return "REFRESHING_LOCATION";
				case WAITING_FOR_USER_RESPONSE:
					return "WAITING_FOR_USER_RESPONSE";
				case FINISHED:
					return "FINISHED";
			}
			return String.format(Locale.US, "%d", state);
		}
	}
}
