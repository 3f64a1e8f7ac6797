// Stands in for play-services-maps' MapView (the served class is left out when its classes are
// extracted): the real one draws through Google Play services and its map server, which can't be
// had, so under the host getMapAsync never calls back. This one hands the callback a real GoogleMap
// over a map that only keeps its markers (and gives CameraUpdateFactory and BitmapDescriptorFactory
// the same kind of service), so the caller's own marker and camera code runs. It draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    /** The markers on the map, in the order added; the map's clear() empties it. */
    public final List<MarkerOptions> markers = new ArrayList<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(service(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(service(zzk.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(service(IGoogleMapDelegate.class))));
    }

    /** A service of the given interface: keeps markers, wraps its arguments where an object is asked for. */
    private <T> T service(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            if (method.getName().equals("clear")) markers.clear();
            Class<?> result = method.getReturnType();
            if (result == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            if (result.isInterface()) return service(result);
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }
}
