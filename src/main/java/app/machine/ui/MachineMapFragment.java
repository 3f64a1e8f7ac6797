/*
 * Shows the user's session position on a small, fixed map. onViewCreated creates a MapView from
 * the layout, asks it for its GoogleMap asynchronously, and each fragment lifecycle call is
 * forwarded to it while it exists. Once onMapReady has the map, it turns off gestures and map
 * controls and calls showCurrentLocation. That method centres the camera on the session position,
 * frames a box half a mile out in each direction and draws one marker rotated to the session
 * bearing. onRefreshUpdate and onViewStateRestored redraw the same way, but only while the map
 * reference is set.
 */
package app.machine.ui;

import app.laundry2.Lifecycle;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

public class MachineMapFragment extends Fragment implements Lifecycle, OnMapReadyCallback {
    /**
     * Set only by onMapReady and cleared in onDestroyView; the drawing methods assume it is
     * non-null.
     */
    private GoogleMap map;
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_machine_map, container, false);
    }

    /**
     * Position and bearing are read from the user session on each call, so a refresh shows the
     * session's current values.
     */
    private void showCurrentLocation() {
        SharedApplication app = SharedApplication.getInstance();

        MarkerOptions markerOptions = new MarkerOptions();

        LatLng location = new LatLng(app.getUserSession().getLatitude(), app.getUserSession().getLongitude());
        moveCamera(location);

        markerOptions.rotation(app.getUserSession().getBearing());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_machine_location));
        markerOptions.position(location);

        // Clearing first removes the previous marker, so repeated refreshes leave a single marker.
        map.clear();
        map.addMarker(markerOptions);
    }

    /**
     * Builds the smallest box holding four points offset by distance metres at headings 0, 90, 180
     * and 270 degrees (north, east, south, west), so it spans about twice the distance each way;
     * 804.672 m gives roughly 1.6 km across.
     */
    private LatLngBounds boundsAround(LatLng center, double distance) {
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(center, distance, 0.0))
                .include(SphericalUtil.computeOffset(center, distance, 90.0))
                .include(SphericalUtil.computeOffset(center, distance, 180.0))
                .include(SphericalUtil.computeOffset(center, distance, 270.0))
                .build();
    }

    /**
     * The first two updates centre on the location at zoom 15 with tilt and bearing 0; each
     * moveCamera applies at once, and the bounds update in zoomToBounds runs last, so it sets the
     * final zoom.
     */
    private void moveCamera(LatLng location) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 15);

        CameraUpdate cam = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(
                        location,
                        15,     //Zoom
                        0,      //Tilt
                        0));    //Bearing

        map.moveCamera(update);
        map.moveCamera(cam);

        zoomToBounds(location, 0.5);
    }

    private void zoomToBounds(LatLng location, double miles) {
        // 256 dp converted to pixels for this screen, for example 512 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, getResources().getDisplayMetrics());
        LatLngBounds bounds = boundsAround(location, milesToMeters(miles));

        // In this four-argument form the two padding values are the width and height in pixels of
        // the area the bounds must fit, and the last argument, 0, is the edge padding.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, 0);
        map.moveCamera(update);
    }

    private double milesToMeters(double miles) {
        // Statute miles to metres: 0.5 miles gives 804.672 m.
        return miles * 1609.344d;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is only set here, so onRefreshUpdate() does nothing until this callback has run.
        map = googleMap;
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        map.getUiSettings().setCompassEnabled(false);
        // Switches off every gesture, including any not disabled one by one above.
        map.getUiSettings().setAllGesturesEnabled(false);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        showCurrentLocation();
    }

    /**
     * Refresh begin and end need no work here; only onRefreshUpdate redraws.
     */
    @Override
    public void onRefreshEnd() {
    }

    @Override
    public void onRefreshBegin() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarded because mapView exists only from onViewCreated until onDestroyView clears it.
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null)
            mapView.onStart();
    }

    public void setMapHeight(int height){
        // Precondition: the view must exist; mapView is null before onViewCreated and after onDestroyView.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        // Changing the params alone does not re-measure the view; requestLayout below schedules
        // the new height.
        params.height = height;
        mapView.requestLayout();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.machine_map);
        // The MapView gets onCreate with the saved state before getMapAsync, which later calls
        // onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onViewStateRestored(Bundle outState) {
        super.onViewStateRestored(outState);

        onRefreshUpdate();
    }

    @Override
    public void onRefreshUpdate() {
        if (map != null) {
            showCurrentLocation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing both references makes the later guarded calls and onRefreshUpdate() skip the map.
        mapView.onDestroy();
        mapView = null;
        map = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null)
            mapView.onLowMemory();
    }
}
