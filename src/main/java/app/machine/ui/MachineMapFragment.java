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

import x3.a_2;
import x3.b_2;
import x3.c_2;
import x3.e_2;

import z3.g_2;

public class MachineMapFragment extends Fragment implements Lifecycle, e_2 {
    private c_2 map;
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_machine_map, container, false);
    }

    private void showCurrentLocation() {
        SharedApplication app = SharedApplication.getInstance();

        g_2 markerOptions = new g_2();

        LatLng location = new LatLng(app.getUserSession().getLatitude(), app.getUserSession().getLongitude());
        moveCamera(location);

        markerOptions.F(app.getUserSession().getBearing());
        markerOptions.z(z3.c_2.a(R.drawable.ic_my_machine_location));
        markerOptions.D(location);

        map.c();
        map.b(markerOptions);
    }

    /**
     * The builder keeps the smallest box holding all four points, which are computed from center
     * and distance at 0, 90, 180 and 270.
     */
    private LatLngBounds boundsAround(LatLng center, double distance) {
        return new LatLngBounds.Builder()
                .include(o5.a_2.a(center, distance, 0.0))
                .include(o5.a_2.a(center, distance, 90.0))
                .include(o5.a_2.a(center, distance, 180.0))
                .include(o5.a_2.a(center, distance, 270.0))
                .build();
    }

    /**
     * zoomToBounds runs after the two zoom-15 updates, so the half-mile bounds are applied last.
     */
    private void moveCamera(LatLng location) {
        a_2 update = b_2.d(location, 15);

        a_2 cam = b_2.a(
                new CameraPosition(
                        location,
                        15,     //Zoom
                        0,      //Tilt
                        0));    //Bearing

        map.e(update);
        map.e(cam);

        zoomToBounds(location, 0.5);
    }

    private void zoomToBounds(LatLng location, double miles) {
        // 256dp converted to pixels for the current display density, e.g. 768 px at density 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, N0().getDisplayMetrics());
        // 0.5 miles becomes 804.672 m.
        LatLngBounds bounds = boundsAround(location, milesToMeters(miles));

        a_2 update = b_2.c(bounds, padding, padding, 0);
        map.e(update);
    }

    private double milesToMeters(double miles) {
        // International mile: exactly 1609.344 m.
        return miles * 1609.344d;
    }


    @Override
    public void A(c_2 googleMap) {
        // The map is only set here, so refresh() does nothing until this callback has run.
        map = googleMap;
        map.d().f(false);
        map.d().g(false);
        map.d().e(false);
        map.d().d(false);
        map.d().c(false);

        map.d().b(false);
        map.d().a(false);

        map.g(1);

        showCurrentLocation();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void O1() {
        super.O1();

        // Guarded because mapView exists only from onViewCreated until A1 clears it.
        if (mapView != null)
            mapView.f();
    }

    @Override
    public void P1(Bundle outState) {
        super.P1(outState);

        if (mapView != null)
            mapView.g(outState);
    }

    @Override
    public void Q1() {
        super.Q1();

        if (mapView != null)
            mapView.h();
    }

    public void setMapHeight(int height){
        // Precondition: the view must exist; mapView is null before onViewCreated and after A1.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        params.height = height;
        mapView.requestLayout();
    }

    @Override
    public void R1() {
        super.R1();

        if (mapView != null)
            mapView.i();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.machine_map);
        mapView.b(savedInstanceState);
        mapView.a(this);
    }

    @Override
    public void T1(Bundle outState) {
        super.T1(outState);

        // Redraws after the superclass call; this is a no-op until the map has been delivered.
        refresh();
    }

    @Override
    public void refresh() {
        if (map != null) {
            showCurrentLocation();
        }
    }

    @Override
    public void A1() {
        super.A1();

        // Clearing both references makes the later guarded calls and refresh() skip the map.
        mapView.c();
        mapView = null;
        map = null;
    }

    @Override
    public void J1() {
        super.J1();

        if (mapView != null)
            mapView.e();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null)
            mapView.d();
    }
}
