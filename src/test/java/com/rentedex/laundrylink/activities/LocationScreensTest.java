/*
 * Tests choosing a laundry under Robolectric, both from Splash's automatic location step and on
 * the ChangeLocationActivity map screen. Each test grants permissions, logs in, and places a GPS
 * fix with standAt. It then launches a screen and checks which activity starts next and which
 * location id the server saves for the user. setUp enables GPS before every test so that fixes
 * from standAt reach the app. listed, select and markerTitles read and drive the result list and
 * the map markers, so a test can compare the list and the map in the same order.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SearchView;


import com.rentedex.laundrylink.R;

import app.laundry.LocationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.maps.MapRendererStandIn;
import stubs.reader.StandInReader;
import testing.AppTest;
import testing.Backend;
import testing.Dialogs;

/** Choosing the laundry: Splash's auto-location and the map screen, with the host's GPS position. */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest extends AppTest {
    /**
     * Store ids that the tests expect the server to save as the user's location; LAKESIDE goes
     * with the store name asserted in splashChangesToTheOnlyStoreNearby.
     */
    private static final String MAPLE = "1f0c2a10-0000-4000-8000-000000000001";
    private static final String OAK = "1f0c2a10-0000-4000-8000-000000000002";
    private static final String LAKESIDE = "1f0c2a10-0000-4000-8000-000000000003";

    @Before
    public void setUp() throws Exception {
        // Both the hardware feature and the enabled provider are set, so fixes pushed by standAt
        // are delivered through the GPS provider.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix at the given coordinates and delivers it through the shadow
     * LocationManager; tests call it after logIn and before launching a screen, so the fix already
     * exists when the screen asks.
     */
    private void standAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix is stamped with the current time; left unset, its time would be zero.
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf(locationManager()).simulateLocation(here);
    }

    /**
     * Consumes the next intent the app started and gives its target class name.
     */
    private String next() throws Exception {
        return Backend.nextStarted(app).getComponent().getClassName();
    }

    /**
     * Waits for the search results to appear, then returns the row titles in adapter order, so
     * equality checks on the result also check the ordering.
     */
    private static List<String> listed(ChangeLocationActivity screen) throws Exception {
        ListView list = screen.findViewById(R.id.results_list);
        // Results arrive asynchronously; reading before the adapter is set would fail with a
        // NullPointerException on getAdapter().
        Backend.await(() -> list.getAdapter() != null && list.getVisibility() == android.view.View.VISIBLE);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((LocationItem) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** Taps the select button of the result row with this title. */
    private static void select(ChangeLocationActivity screen, String title) {
        ListView list = screen.findViewById(R.id.results_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LocationItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                // Asks the adapter for the row view at position i with no recycled view and clicks
                // its select button; idle then lets the click's follow-up work finish before the
                // caller asserts.
                list.getAdapter().getView(i, null, list).findViewById(R.id.location_select_button).performClick();
                Backend.idle();
                return;
            }
        }
        // Fails with the missing title instead of returning silently, so a wrong list shows up at
        // the select call.
        throw new AssertionError(title + " not listed");
    }

    /**
     * Collects the titles of the markers on the map, in the order MapRendererStandIn.markers()
     * returns them.
     */
    private static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (MapRendererStandIn.MapMarker marker : MapRendererStandIn.markers()) titles.add(marker.options.getTitle());
        return titles;
    }

    @Test
    public void splashChangesToTheOnlyStoreNearby() throws Exception {
        // Only fine location is granted, so the choice rests on GPS alone; at this position Splash
        // finds one store and saves it without asking.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn("carol@example.com", "carol-pass");
        standAt(41.8870, -87.6200);
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(LAKESIDE, backend.server.getUserLocationID("carol@example.com"));
        assertEquals("Lakeside Laundry", app.getUserSession().getLocationName());
    }

    /** Two stores by GPS and Bluetooth on: Splash scans 5 s for card readers and sends their names as beacons. */
    private Intent splashWithReaderNearby(StandInReader nearby) throws Exception {
        // Grants the Bluetooth scan and connect permissions along with location, declares BLE
        // hardware and turns the adapter on, so Splash's reader scan can run; advertise starts
        // before the launch so the reader is visible during the scan.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        nearby.advertise();
        logIn("carol@example.com", "carol-pass");
        // This is the same position as in twoStoresNearbyMeanChoosingOneOnTheMap, where GPS alone
        // leaves two stores, so the reader has to decide.
        standAt(39.7990, -89.6440);
        // The finally closes the reader even when the launch or nextStarted throws, so it stops
        // advertising before the next test.
        try {
            Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
            // Returns the whole intent rather than the class name, so callers can also check its
            // extras.
            return Backend.nextStarted(app);
        } finally {
            nearby.close();
        }
    }

    @Test
    public void splashTakesTheStoreOfTheReaderNearby() throws Exception {
        // The reader is built from the backend data file with this id; Splash must match it to the
        // OAK store and save it with no user step.
        Intent next = splashWithReaderNearby(StandInReader.fromData(Paths.get("stubs/backend-data.json"), "200001"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(OAK, backend.server.getUserLocationID("carol@example.com"));
        assertEquals("Oak Avenue Wash & Dry", app.getUserSession().getLocationName());
    }

    @Test
    public void unknownReaderNearbyLeavesTheChoiceToTheUser() throws Exception {
        // This reader is built by hand, not from the backend data, so Splash cannot match it to a
        // store and opens ChangeLocationActivity with MustChooseLocation set.
        Intent next = splashWithReaderNearby(new StandInReader(400001, "C0:11:22:33:66:01",
                "00112233445566778899AABBCCDDEEFF", new String[10], 2.0, 0, 30, 0, 0));
        assertEquals(ChangeLocationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("MustChooseLocation", false));
    }

    @Test
    public void twoStoresNearbyMeanChoosingOneOnTheMap() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn("carol@example.com", "carol-pass");
        standAt(39.7990, -89.6440);
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        Intent choose = Backend.nextStarted(app);
        assertEquals(ChangeLocationActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("MustChooseLocation", false));

        // The intent Splash started is passed into a real ChangeLocationActivity, so the screen
        // sees the same MustChooseLocation extra.
        ChangeLocationActivity screen = Robolectric.buildActivity(ChangeLocationActivity.class, choose).setup().get();
        // The list and the map markers must both show the two stores, in the same order.
        assertEquals(List.of("Maple Street Laundromat", "Oak Avenue Wash & Dry"), listed(screen));
        assertEquals(List.of("Maple Street Laundromat", "Oak Avenue Wash & Dry"), markerTitles());
        select(screen, "Oak Avenue Wash & Dry");
        // Because the choice is forced, picking a store shows a confirmation dialog; OK saves the
        // choice on the server and restarts at Splash.
        assertEquals(app.getString(R.string.database_change_location_message), Dialogs.message());
        Dialogs.ok();
        assertEquals(SplashActivity.class.getName(), next());
        assertEquals(OAK, backend.server.getUserLocationID("carol@example.com"));

        // A second Splash launch checks that the saved store now leads straight to MainActivity,
        // with its name in the session.
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("Oak Avenue Wash & Dry", app.getUserSession().getLocationName());
    }

    @Test
    public void pickingTheCurrentStoreGoesStraightBack() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn("alice@example.com", "alice-pass");
        standAt(39.7990, -89.6440);
        // Opened without extras, so the choice is not forced; picking the store already saved for
        // this account skips the dialog, starts MainActivity, finishes the screen and leaves the
        // server's location at MAPLE.
        ChangeLocationActivity screen = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
        // Called only to wait for the results before select reads the adapter.
        listed(screen);
        select(screen, "Maple Street Laundromat");
        assertEquals(MainActivity.class.getName(), next());
        assertTrue(screen.isFinishing());
        assertEquals(MAPLE, backend.server.getUserLocationID("alice@example.com"));
    }

    @Test
    public void withoutPermissionASearchTermFindsStoresOrSaysNone() throws Exception {
        logIn("alice@example.com", "alice-pass");
        ChangeLocationActivity screen = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
        // Waits for the screen's own permission request and answers it with a denial under the
        // request code the screen chose, so the test does not depend on that code.
        Backend.await(() -> Shadows.shadowOf(screen).getLastRequestedPermission() != null);
        screen.onRequestPermissionsResult(Shadows.shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Backend.idle();
        // With permission refused there is no position, so no markers are drawn before a search.
        assertTrue(MapRendererStandIn.markers().isEmpty());

        SearchView search = screen.findViewById(R.id.location_search_view);
        // Passing true submits the query at once; a matching term lists one store and places
        // markers for it.
        search.setQuery("lake", true);
        assertEquals(List.of("Lakeside Laundry"), listed(screen));
        assertFalse(markerTitles().isEmpty());

        // A term that matches no store brings up the no-locations dialog instead of a list.
        search.setQuery("no such laundry", true);
        assertEquals(app.getString(R.string.no_locations_found_search_message), Dialogs.message());
    }
}
